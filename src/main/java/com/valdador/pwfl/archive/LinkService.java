/*
 * Looks up links by their id.
 */
package com.valdador.pwfl.archive;

public interface LinkService {

    Link getLink(Long id);
}
