/*
 * An immutable pair of a document view's id and its process definition id, fixed when it is built.
 */
package com.talrarex.database.documentViews;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A view of the documents of a process definition, as a row of the document views list. */
@Getter
@AllArgsConstructor
public class DocumentViewsTable {

    private final Long id;

    private final String proc_def_id;
}
