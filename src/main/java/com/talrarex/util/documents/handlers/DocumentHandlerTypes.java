/*
 * String constants for the two action kinds, compared with the action's type value.
 */
package com.talrarex.util.documents.handlers;

/** What a document class's action does on its event. */
public class DocumentHandlerTypes {

    public static final String REWRITE_IDX_FROM_DOC_TO_PROCESS = "rewriteIdxFromDocToProcess";

    public static final String SCRIPT = "script";
}
