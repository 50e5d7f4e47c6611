/*
 * Gives access to stored document file versions by id.
 */
package com.valdador.pwfl.archive;

public interface FileService {

    WfFile getFile(long id);
}
