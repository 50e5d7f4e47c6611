/*
 * String constants naming the two document events; actions match their source against these exact
 * values.
 */
package com.talrarex.util.documents;

/** Events of a document that a document class's actions (their source) run on. */
public class DocumentEventTypes {

    public static final String ADD_DOCUMENT_TO_PROCESS = "addDocumentToProcess";

    public static final String REMOVE_DOCUMENT_FROM_PROCESS = "removeDocumentFromProcess";
}
