/*
 * An immutable pair of a comment's id and its deletion flag, both fixed when it is built.
 */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A comment of a process as a row of its comments; the user may delete his own. */
@Getter
@AllArgsConstructor
public class CommentsTable {

    private final Long id;

    private final boolean bCanDelete;
}
