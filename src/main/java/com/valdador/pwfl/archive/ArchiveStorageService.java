/*
 * Looks up archive directories and works out where a document class keeps its files on disk.
 */
package com.valdador.pwfl.archive;

import java.io.File;

public interface ArchiveStorageService {

    Directory getDirectory(Long id);

    /** The folder of the class's files and full-text index: its directory on its device, under the home folder. */
    File getDocumentClassFolder(Long documentClassId);
}
