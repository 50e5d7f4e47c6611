/*
 * A mutable bean that holds only a link's id.
 */
package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/** A link (pm_links) as a row of the link screens. */
@Getter
@Setter
public class LinkTable {

    private Long id;
}
