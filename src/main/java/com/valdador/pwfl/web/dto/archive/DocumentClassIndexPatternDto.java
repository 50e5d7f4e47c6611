/*
 * Lombok generates getters and setters for a pattern, its replacement and an isRegex flag; all
 * three may be null.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DocumentClassIndexPatternDto {

    private String pattern;

    private String replacement;

    private Boolean isRegex;
}
