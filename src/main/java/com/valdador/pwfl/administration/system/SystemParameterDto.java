/*
 * Converts SystemParameter entities into editable DTOs and back. create reads the parameter's
 * value (formatting doubles specially), looks up a server-scope translation for its description,
 * copies its combo values and records whether the key also appears in the Shark engine properties.
 * validate checks category, key, type and combo values, and convert then builds a new
 * SystemParameter from the DTO fields. compareTo orders DTOs by key, ignoring case.
 */
package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.exception.DecryptingException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.TranslationSupport;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.Translators;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor
@Data
@ToString
public class SystemParameterDto implements Comparable<SystemParameterDto> {

    private static final Logger log = LoggerFactory.getLogger(SystemParameterDto.class);

    private Long id;

    private String parameterKey;

    private String parameterDescription;

    private String parameterType;

    private String categoryKey;

    private List<ComboValueDto> comboValues;

    private String value;

    /**
     * Defaults to true for DTOs built with the no-argument constructor; create overwrites it from
     * the entity.
     */
    private boolean removable = true;

    private boolean hidden = false;

    private boolean inConfFile = false;

    private String errorMessage;

    public static SystemParameterDto create(SystemParameter parameter) {
        String key = parameter.getKey();
        // True when the key is also defined in the Shark engine properties, whatever value the
        // database holds.
        boolean isInConfFile = Shark.getInstance().getProperties().containsKey(key);
        String stringValue = "";
        String errorMessage = "";
        try {
            // A DecryptingException leaves the value as "" and stores a localized message naming
            // the key, so the DTO is still built and returned.
            stringValue = getStringValue(parameter);
        } catch (DecryptingException ex) {
            log.error(ex.getMessage(), ex);
            errorMessage = MessageHelper.getMessage("Problem_z_pobraniem_hasla", new Object[]{key});
        }

        List<Translator> translators = Translators.getAll(TranslatorScope.SERVER);
        String paramDescription = TranslationSupport.getMessage(key, translators);

        // A translation equal to the key itself is treated as no description and blanked.
        if (paramDescription.equals(key)) {
            paramDescription = "";
        }

        // Each entity combo value becomes its own ComboValueDto, keeping the entity's list order.
        List<ComboValueDto> comboValuesDto = parameter.getComboValues().stream()
                .map(comboValue -> ComboValueDto.create(comboValue)).collect(Collectors.toList());

        SystemParameterDto parameterDto = new SystemParameterDto();

        parameterDto.setId(parameter.getId());
        parameterDto.setParameterKey(key);
        parameterDto.setParameterDescription(paramDescription);
        parameterDto.setValue(stringValue);
        parameterDto.setErrorMessage(errorMessage);
        parameterDto.setComboValues(comboValuesDto);
        parameterDto.setParameterType(parameter.getParameterType().toString());
        parameterDto.setCategoryKey(parameter.getCategory().getKey());
        parameterDto.setRemovable(parameter.isRemovable());
        parameterDto.setHidden(parameter.isHidden());
        parameterDto.setInConfFile(isInConfFile);

        return parameterDto;
    }

    private static String getStringValue(SystemParameter parameter) {
        Object value = parameter.getValue();
        if (value != null) {
            // DOUBLE values always use '.' as the decimal separator, whatever the default locale,
            // and have no grouping or trailing zeros; for example 1234.50 gives "1234.5" and 3.0
            // gives "3", with up to 20 fraction digits kept.
            if (parameter.getParameterType() == ParameterType.DOUBLE) {
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                DecimalFormat format = new DecimalFormat("#.#", symbols);
                format.setMaximumFractionDigits(20);
                format.setMaximumIntegerDigits(20);
                return format.format(value);
            } else {
                return value.toString();
            }
        } else {
            // A null value becomes an empty string, not null.
            return "";
        }
    }

    /**
     * Checks run in order and the first failure throws IllegalArgumentException with a localized
     * message, so convert should only follow a successful call.
     */
    public void validate() {
        if (StringUtils.isEmpty(categoryKey)) {
            throw new IllegalArgumentException(MessageHelper.getMessage("Kategoria_nie_moze_byc_pusta"));
        } else if (StringUtils.isEmpty(parameterKey)) {
            throw new IllegalArgumentException(MessageHelper.getMessage("Klucz_parametru_nie_moze_byc_pusty"));
        }

        // Enum valueOf throws IllegalArgumentException for a name that is not a ParameterType
        // constant.
        ParameterType type = ParameterType.valueOf(parameterType);
        if (type == null) {
            throw new IllegalArgumentException(MessageHelper.getMessage("Nieznany_typ_parametru"));
        } else if (type == ParameterType.COMBOBOX && this.comboValues.isEmpty()) {
            throw new IllegalArgumentException(MessageHelper.getMessage("Brak_dodanych_wartosci"));
        }
    }

    public SystemParameter convert() {
        // Only category, type, key, removable, combo values and value are carried over; id, hidden
        // and description are not.
        SystemParameter parameter = new SystemParameter(new Category(categoryKey), ParameterType.valueOf(parameterType),
                parameterKey);

        parameter.setRemovable(removable);
        if (this.comboValues != null) {
            // Each new ComboValue points back to the freshly built parameter.
            List<ComboValue> combos = this.comboValues.stream()
                    .map(comboValue -> new ComboValue(parameter, comboValue.getValue())).collect(Collectors.toList());
            parameter.setComboValues(combos);
        }
        // A null value leaves whatever value the new SystemParameter starts with.
        if (this.value != null) {
            parameter.setValue(value);
        }

        return parameter;
    }

    @Override
    public int compareTo(SystemParameterDto toCompare) {
        String key1 = getParameterKey();
        String key2 = toCompare.getParameterKey();
        // Keys differing only in case, such as "Mail" and "mail", compare as equal.
        return key1.compareToIgnoreCase(key2);
    }

}
