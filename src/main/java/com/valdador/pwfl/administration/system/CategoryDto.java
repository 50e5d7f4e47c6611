/*
 * Turns a configuration category into a view object holding its key and its parameters as DTOs,
 * and lets such objects be sorted by key with case ignored.
 */
package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.Category;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class CategoryDto implements Comparable<CategoryDto> {

    private String key;

    private List<SystemParameterDto> systemParameters;

    public static CategoryDto create(Category category) {
        CategoryDto categoryDto = new CategoryDto();
        categoryDto.setKey(category.getKey());
        // Each parameter goes through SystemParameterDto.create, and the list keeps the order the
        // category returns.
        categoryDto.setSystemParameters(category.getSystemParameters().stream()
                .map(parameter -> SystemParameterDto.create(parameter)).collect(Collectors.toList()));
        return categoryDto;
    }

    @Override
    public int compareTo(CategoryDto toCompare) {
        // Case is ignored, so "alpha" sorts before "Beta"; a null key on this side throws
        // NullPointerException.
        return key.compareToIgnoreCase(toCompare.getKey());
    }
}
