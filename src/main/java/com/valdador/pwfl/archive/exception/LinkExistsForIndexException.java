/*
 * Unchecked exception whose message and linkNames field both carry the same text, the names of the
 * links that block the change.
 */
package com.valdador.pwfl.archive.exception;

import lombok.Getter;

/** An index cannot change its type while links connect their indexes to it. */
@Getter
public class LinkExistsForIndexException extends RuntimeException {

    private final String linkNames;

    public LinkExistsForIndexException(String linkNames) {
        super(linkNames);
        this.linkNames = linkNames;
    }
}
