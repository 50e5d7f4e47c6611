/*
 * Search hit built by Lombok's constructor in the order class id, document id, score and stored
 * content, as SearchFiles.Search passes them; only getters exist.
 */
package com.talrarex.util.FullTextSearch;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A hit of the full-text search: the document (and its class), its score and the indexed content. */
@Getter
@AllArgsConstructor
public class Dokumenty {

    private String type_id;

    private String document_id;

    private float score;

    private String content;
}
