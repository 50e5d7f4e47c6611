/*
 * Id and name of a document template, listed in the add-from-template form.
 */
package com.valdador.pwfl.form.dto.documents;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DocumentTemplateDto {

    private Long id;

    private String name;
}
