/*
 * Filled from one row of the documents query. checkoutUser is null when the file is not checked
 * out, since the check-out columns are always cleared together.
 */
package com.valdador.pwfl.form.dto.documents;

import java.util.Date;

import lombok.Data;

/** A document of a process in the documents table of a task form: its newest file. */
@Data
public class TableDocumentDto {

    private Long documentId;

    private Long documentClassId;

    private String documentClassName;

    private Long fileId;

    private String fileName;

    private Integer version;

    private String uploader;

    private Date uploadDate;

    private String checkoutUser;
}
