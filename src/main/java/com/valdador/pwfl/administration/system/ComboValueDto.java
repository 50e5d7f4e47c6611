/*
 * Carries one allowed value of a combo parameter to the view and turns it back into an entity.
 */
package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.SystemParameter;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ComboValueDto {

    private String value;

    public static ComboValueDto create(ComboValue comboValue) {
        ComboValueDto comboValueDto = new ComboValueDto();
        comboValueDto.setValue(comboValue.getValue());
        return comboValueDto;
    }

    /**
     * Builds a new ComboValue from the given parameter and this value, so the caller decides which
     * parameter the value belongs to.
     */
    public ComboValue convert(SystemParameter parameter) {
        return new ComboValue(parameter, value);
    }
}
