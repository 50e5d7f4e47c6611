/*
 * Chooses the add right a user is checked for: ALL checks add, PROCESS checks add.process.
 */
package com.valdador.pwfl.archive;

/** Where a document is added from: a process's task, or anywhere. */
public enum DocumentUploadSource {
    ALL, PROCESS
}
