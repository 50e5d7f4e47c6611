/*
 * A mutable bean holding a link index's id and the id of its link.
 */
package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/** A link index (pm_link_indexes) as a row of the link screens. */
@Getter
@Setter
public class LinkIndexTable {

    private Long id;

    private Long linkId;
}
