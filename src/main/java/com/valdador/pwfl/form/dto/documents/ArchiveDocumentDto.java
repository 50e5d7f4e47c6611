/*
 * Mutable row of archive search results, filled by DocumentsService.searchInArchive. Indexes keep
 * insertion order, so they appear in the order they were added.
 */
package com.valdador.pwfl.form.dto.documents;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/** A document found in the archive: its newest file and its index values by index name. */
@Data
public class ArchiveDocumentDto {

    private Long documentId;

    private Long fileId;

    private String fileName;

    private Integer version;

    private Map<String, Object> indexes = new LinkedHashMap<>();
}
