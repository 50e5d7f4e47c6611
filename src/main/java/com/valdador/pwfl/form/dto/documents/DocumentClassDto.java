/*
 * Document class data for the forms; maxFileSize is in bytes, and null means no limit.
 */
package com.valdador.pwfl.form.dto.documents;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DocumentClassDto {

    private Long id;

    private String name;

    private String description;

    private Long maxFileSize;
}
