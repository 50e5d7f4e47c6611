/*
 * Mutable bean with a file's name and byte size, sent before the file itself is uploaded.
 */
package com.valdador.pwfl.form.web.controller.internal;

import lombok.Data;

/** Name and size in bytes of a file the user is about to upload. */
@Data
public class FileMetaData {

    private String name;

    private long size;
}
