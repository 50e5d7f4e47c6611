/*
 * Contract for turning one filter into an SQL condition plus named bind values.
 */
package com.valdador.pwfl.archive.search;

import java.util.Map;

/** A condition on the index values of a document, as native SQL over the documents table pm_documents. */
public interface IndexFilter {

    String toSql(Map<String, Object> parameters);
}
