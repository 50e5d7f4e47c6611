/*
 * Holds one combo value for export: the static convert reads it from a ComboValue and the instance
 * create builds a new ComboValue for a given parameter, the reverse of the names ComboValueDto
 * uses.
 */
package com.valdador.pwfl.administration.system.export;

import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.SystemParameter;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ComboValueExportDto {

    private String value;

    public static ComboValueExportDto convert(ComboValue comboValue) {
        ComboValueExportDto comboValueDto = new ComboValueExportDto();
        comboValueDto.setValue(comboValue.getValue());
        return comboValueDto;
    }

    public ComboValue create(SystemParameter parameter) {
        return new ComboValue(parameter, value);
    }
}
