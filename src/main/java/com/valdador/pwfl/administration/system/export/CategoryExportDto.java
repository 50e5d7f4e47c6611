/*
 * Shapes a configuration category for export as its key plus its parameters, each passed through
 * SystemParameterExportDto.convert; instances compare by key with case ignored, so a sorted export
 * lists categories alphabetically.
 */
package com.valdador.pwfl.administration.system.export;

import com.valdador.pwfl.administration.configuration.Category;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CategoryExportDto implements Comparable<CategoryExportDto> {

    private String key;
    private List<SystemParameterExportDto> parameters;

    public static CategoryExportDto create(Category category) {
        CategoryExportDto categoryDto = new CategoryExportDto();
        categoryDto.setKey(category.getKey());
        categoryDto.setParameters(category.getSystemParameters().stream()
                .map(parameter -> SystemParameterExportDto.convert(parameter))
                .collect(Collectors.toList()));
        return categoryDto;
    }

    @Override
    public int compareTo(CategoryExportDto toCompare) {
        // Case is ignored, so "Mail" and "mail" compare equal; a null key on this side throws
        // NullPointerException.
        return key.compareToIgnoreCase(toCompare.getKey());
    }
}
