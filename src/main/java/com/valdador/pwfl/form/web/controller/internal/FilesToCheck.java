/*
 * Groups FileMetaData entries with the document class they would be uploaded into.
 */
package com.valdador.pwfl.form.web.controller.internal;

import java.util.List;

import lombok.Data;

@Data
public class FilesToCheck {

    private Long documentClassId;

    private List<FileMetaData> files;
}
