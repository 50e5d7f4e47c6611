/*
 * Mutable row of the results screen with Lombok accessors for the class name, score, both text
 * extracts and three link strings; nothing here builds or checks them.
 */
package com.talrarex.util.FullTextSearch;

import lombok.Getter;
import lombok.Setter;

/** A row of the full-text search results screen. */
@Getter
@Setter
public class Results {

    private String class_name;

    private float score;

    private String extract;

    private String extract_original;

    private String tool_tip_link;

    private String action_link;

    private String hidden_document_link;
}
