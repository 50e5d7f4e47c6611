/*
 * Converts document class indexes between the entity and the API form. The entity keeps its
 * allowed values as one string joined by ";", while the DTO keeps them as a list. The patterns are
 * copied one by one in both directions.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/** An index of a document class as the API reads and writes it; its allowed values are a list. */
@Getter
@Setter
public class DocumentClassIndexDto {

    private static final String VALUES_SEPARATOR = ";";

    private Long id;

    private String name;

    private String description;

    private String type;

    private List<String> values;

    private List<DocumentClassIndexPatternDto> indexPatterns;

    public DocumentClassIndex toEntity() {
        DocumentClassIndex index = new DocumentClassIndex();
        index.setId(id);
        index.setName(name);
        index.setDescription(description);
        index.setType(type);
        // A null or empty list is stored as null, and fromEntity turns that back into an empty
        // list; e.g. [a, b] becomes "a;b".
        index.setValues(values == null || values.isEmpty() ? null : String.join(VALUES_SEPARATOR, values));
        // A null pattern list adds no patterns.
        if (indexPatterns != null) {
            for (DocumentClassIndexPatternDto dto : indexPatterns) {
                IndexPattern pattern = new IndexPattern();
                pattern.setPattern(dto.getPattern());
                pattern.setReplacement(dto.getReplacement());
                pattern.setIsRegex(dto.getIsRegex());
                index.getPatterns().add(pattern);
            }
        }
        return index;
    }

    public static DocumentClassIndexDto fromEntity(DocumentClassIndex index) {
        DocumentClassIndexDto dto = new DocumentClassIndexDto();
        dto.setId(index.getId());
        dto.setName(index.getName());
        dto.setDescription(index.getDescription());
        dto.setType(index.getType());
        // split drops trailing empty strings, so "a;b;" gives [a, b], and a value that itself
        // holds ";" comes back as two items. Arrays.asList is fixed-size, so callers cannot add to
        // the result.
        dto.setValues(index.getValues() == null ? new ArrayList<>() : Arrays.asList(index.getValues().split(VALUES_SEPARATOR)));
        // getPatterns must not be null here, or the stream call fails.
        dto.setIndexPatterns(index.getPatterns().stream().map(pattern -> {
            DocumentClassIndexPatternDto patternDto = new DocumentClassIndexPatternDto();
            patternDto.setPattern(pattern.getPattern());
            patternDto.setReplacement(pattern.getReplacement());
            patternDto.setIsRegex(pattern.getIsRegex());
            return patternDto;
        }).collect(Collectors.toList()));
        return dto;
    }
}
