/*
 * Converts system parameters into a string-based export form, and back into new SystemParameter
 * objects on import. The static convert renders the value through getStringValue and copies the
 * combo values. The instance convert rebuilds a parameter under a given category. compareTo orders
 * entries by key, ignoring case.
 */
package com.valdador.pwfl.administration.system.export;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class SystemParameterExportDto implements Comparable<SystemParameterExportDto> {

    private String key;
    private String value;
    private boolean removable;
    private String type;
    private List<ComboValueExportDto> comboValues;

    public static SystemParameterExportDto convert(SystemParameter parameter) {
        List<ComboValueExportDto> comboValuesDto = parameter.getComboValues().stream()
                .map(comboValue -> ComboValueExportDto.convert(comboValue))
                .collect(Collectors.toList());
        parameter.getValue();
        return SystemParameterExportDto.builder()
                .key(parameter.getKey())
                .value(getStringValue(parameter))
                .removable(parameter.isRemovable())
                .type(parameter.getParameterType().toString())
                .comboValues(comboValuesDto)
                .build();
    }

    /**
     * Yields null for a null value; otherwise the text depends on the parameter type.
     */
    private static String getStringValue(SystemParameter parameter) {
        Object value = parameter.getValue();
        if (value != null) {
            switch (parameter.getParameterType()) {
                // Password parameters export the result of getValueString rather than the value
                // object.
                case PASSWORD:
                    return parameter.getValueString();
                // DOUBLE values always use '.' as the decimal separator whatever the locale, drop
                // trailing zeros and keep up to 20 fraction digits: 3.0 becomes "3" and 1.25 stays
                // "1.25".
                case DOUBLE:
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    DecimalFormat format = new DecimalFormat("#.#", symbols);
                    format.setMaximumFractionDigits(20);
                    format.setMaximumIntegerDigits(20);
                    return format.format(value);
                default:
                    return value.toString();
            }
        }
        return null;
    }

    public SystemParameter convert(CategoryExportDto categoryDto) {
        // ParameterType.valueOf throws IllegalArgumentException when type is not a constant name,
        // and the category is built anew from the DTO key alone.
        SystemParameter parameter = new SystemParameter(new Category(categoryDto.getKey()), ParameterType.valueOf(this.type), this.key);
        parameter.setRemovable(this.removable);
        if (this.comboValues != null) {
            List<ComboValue> combos = new LinkedList<ComboValue>();
            for (ComboValueExportDto valueDto : this.comboValues) {
                // Each combo value points back to the new parameter it belongs to.
                ComboValue comboValue = new ComboValue(parameter, valueDto.getValue());
                combos.add(comboValue);
            }
            parameter.setComboValues(combos);
        }
        // A null value leaves the new parameter's value unset; passwords go through
        // setValueString, the counterpart of the export path.
        if (this.value != null) {
            if (ParameterType.valueOf(this.type) == ParameterType.PASSWORD) {
                parameter.setValueString(this.value);
            } else
                parameter.setValue(value);
        }

        return parameter;
    }

    @Override
    public int compareTo(SystemParameterExportDto toCompare) {
        String key = this.key;
        String key2 = toCompare.getKey();
        // A null key on either side throws NullPointerException.
        return key.compareToIgnoreCase(key2);
    }
}
