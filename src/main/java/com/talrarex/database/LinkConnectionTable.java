/*
 * A mutable bean holding a link connection's id and the id of its link.
 */
package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/** A link connection (pm_link_connections) as a row of the link screens. */
@Getter
@Setter
public class LinkConnectionTable {

    private Long id;

    private Long linkId;
}
