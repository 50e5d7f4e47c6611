/*
 * Checked exception that DocumentsService throws when storing a file fails, keeping the
 * IOException as its cause.
 */
package com.valdador.pwfl.form.exception;

/** A document of a task could not be stored. */
public class UploadDocumentException extends Exception {

    public UploadDocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
