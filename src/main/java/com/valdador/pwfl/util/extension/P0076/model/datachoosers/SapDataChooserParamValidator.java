package com.valdador.pwfl.util.extension.P0076.model.datachoosers;

import com.valdador.pwfl.util.extension.P0076.model.finders.SapDataFinder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.NullArgumentException;
import org.jooq.tools.StringUtils;
import org.mozilla.javascript.ClassDefinitionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds no per-call state, only the logger and constants, so one instance can serve every call.
 */
@Component
public class SapDataChooserParamValidator {

    private static final Logger log = LoggerFactory.getLogger(SapDataChooserParamValidator.class);
    /**
     * Either of these two values, matched ignoring case, selects StandardListFinder; the
     * WITH_PARAM value also needs at least one import parameter.
     */
    private static final String standardClassFinder = "STANDARD_CLASS";
    private static final String standardClassWithImportParametersFinder = "STANDARD_CLASS_WITH_PARAM";

    /**
     * mCustomKeys must be non-null with a non-blank sapDataFinderClass, or NullArgumentException
     * is thrown before anything is stored; the result is a new HashMap.
     */
    protected Map<String, Object> validateAndSetDefaultCustomKeys(Map<String, String> mCustomKeys)
            throws NullArgumentException, IllegalArgumentException, ClassNotFoundException, ClassDefinitionException {

        // jest taki parametr ?
        if (mCustomKeys == null) {
            throw new NullArgumentException("SapDataChooser -> sapDataFinderClass ");
        }
        String finderClass = mCustomKeys.get("sapDataFinderClass");
        if (StringUtils.isBlank(finderClass)) {
            throw new NullArgumentException("SapDataChooser -> sapDataFinderClass ");
        }

        // dopisuj do mapy domyślne wartosci, jesli nie przysłano
        // custom key
        Map<String, Object> validatedParameters = new HashMap<String, Object>();

        // Function and table are required and stored only for the two standard finder values; with
        // a custom finder class they are absent, so the finder is later called with null for both.
        if (finderClass.equalsIgnoreCase(standardClassFinder)
                || finderClass.equalsIgnoreCase(standardClassWithImportParametersFinder)) {
            validateParam("sapBapiFunction", mCustomKeys, validatedParameters);
            validateParam("sapBapiTable", mCustomKeys, validatedParameters);
        }

        // key: importParam value: variableName
        validateImportParameters("sapBapiImportParameter", mCustomKeys, validatedParameters);

        // key: field name value: variableName
        validateOfParamJoinBy("joinBy", mCustomKeys, validatedParameters);

        // Must follow the import-parameter and joinBy steps, because it reads the joinByValue and
        // sapBapiImportParameter entries they store.
        validateIfIncludedTheSamePWVariable(validatedParameters);

        validateAndSetDefaultOfParamFinderClass("sapDataFinderClass", mCustomKeys, validatedParameters);

        validateAndSetDefaultOfParamSortDirection("sortDirection", mCustomKeys, validatedParameters);

        validateOfParamSortBy("sortBy", mCustomKeys, validatedParameters);

        validateAndFormatOfParamFilterBy("filterBy", mCustomKeys, validatedParameters);

        return validatedParameters;

    }

    /**
     * Rejects a setup where the joinBy variable is also the variable of any import parameter.
     * Example: joinBy "AUFNR=APPL__X" with an import parameter "ORDER=APPL__X" throws
     * IllegalArgumentException.
     */
    private void validateIfIncludedTheSamePWVariable(Map<String, Object> validatedParameters)
            throws IllegalArgumentException {
        if (validatedParameters == null) {
            return;
        }
        Object joinPWVariable = validatedParameters.get("joinByValue");
        if (joinPWVariable == null) {
            return;
        }

        Object importParameters = validatedParameters.get("sapBapiImportParameter");
        if (importParameters == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> importParametersMap = (Map<String, Object>) importParameters;

        for (Map.Entry<String, Object> entry : importParametersMap.entrySet()) {
            // Values are never null here, since validateImportParameter stores only non-blank
            // variable names.
            if (entry.getValue().equals(joinPWVariable)) {
                throw new IllegalArgumentException(
                        "SapDataChooser -> 'joinBy' and 'sapBapiImportParameter' musn't refer to the same PWvariable ["
                                + joinPWVariable + "]");
            }
        }
    }

    /**
     * A standard finder value is replaced by StandardListFinder's full class name; any other value
     * must name a loadable class implementing SapDataFinder and is stored as given.
     */
    private void validateAndSetDefaultOfParamFinderClass(String paramName, Map<String, String> mCustomKeys,
            Map<String, Object> validatedParameters)
            throws ClassNotFoundException, NullArgumentException, ClassDefinitionException {
        String paramValue = mCustomKeys.get(paramName);

        // zwroc błąd, gdy puste
        if (StringUtils.isBlank(paramValue)) {
            throw new NullArgumentException("SapDataChooser -> " + paramName);
        }

        // obsłuz wartosc domyslna
        if (paramValue.equalsIgnoreCase(standardClassFinder)
                || paramValue.equalsIgnoreCase(standardClassWithImportParametersFinder)) {
            validatedParameters.put(paramName, "com.valdador.pwfl.util.extension.P0076.model.finders.StandardListFinder");
            return;
        }

        // zwroc błąd, gdy dostaniesz nazwe klasy, które nie istnieje w systemie
        Class<?> finderClasss;
        try {
            // Loading here surfaces a bad name during validation; the chooser loads the class
            // again by this name to create the finder.
            finderClasss = Class.forName(paramValue);
            if (!SapDataFinder.class.isAssignableFrom(finderClasss)) {
                throw new ClassDefinitionException(
                        "Class [" + finderClasss.getSimpleName() + "] doesn't implement SapDataFinder interfejs.");
            }
            validatedParameters.put(paramName, paramValue);
            return;
        } catch (ClassNotFoundException cnfe) {
            // Replaced with a message naming both the custom key and the class it points to.
            throw new ClassNotFoundException("Class [" + paramValue + "] from SapDataChooser parameter [" + paramName
                    + "] doesn't exists in the system.");
        }

    }

    /**
     * Only the exact value "desc" gives descending; blank, "asc", "DESC" or anything else gives
     * "asc".
     */
    private void validateAndSetDefaultOfParamSortDirection(String paramName, Map<String, String> mCustomKeys,
            Map<String, Object> validatedParameters) {
        String sortDirection = mCustomKeys.get(paramName);
        if (StringUtils.isBlank(sortDirection)) {
            validatedParameters.put(paramName, "asc");
            return;
        }

        if (sortDirection.equals("desc")) {
            validatedParameters.put(paramName, "desc");
            return;
        }

        validatedParameters.put(paramName, "asc");

    }

    /**
     * A null or empty value throws; an all-space value is stored as given, since only null or
     * empty is rejected.
     */
    private void validateParam(String paramName, Map<String, String> mCustomKeys,
            Map<String, Object> validatedParameters) throws NullArgumentException {
        String paramValue = mCustomKeys.get(paramName);
        if (StringUtils.isEmpty(paramValue)) {
            throw new NullArgumentException("SapDataChooser -> " + paramName);
        } else {
            validatedParameters.put(paramName, paramValue);
        }
    }

    /**
     * Optional; when absent no sortBy entry is stored and the formatter keeps the incoming row
     * order.
     */
    private void validateOfParamSortBy(String paramName, Map<String, String> mCustomKeys,
            Map<String, Object> validatedParameters) throws NullArgumentException {

        String paramValue = mCustomKeys.get(paramName);
        if (StringUtils.isEmpty(paramValue)) {
            log.debug("Optional SapDataChooser parameter [{}] is not set up.", paramName);
            return;
        } else {
            validatedParameters.put(paramName, paramValue);
        }

    }

    /**
     * Splits on the first "=" only: "AUFNR=APPL__MaterialNumber" stores joinByKey AUFNR and
     * joinByValue APPL__MaterialNumber, while "A=B=C" gives key A and value "B=C". A value with no
     * "=" or a blank side throws.
     */
    private void validateOfParamJoinBy(String paramName, Map<String, String> mCustomKeys,
            Map<String, Object> validatedParameters) throws IllegalArgumentException {

        String paramValue = mCustomKeys.get(paramName);
        if (StringUtils.isEmpty(paramValue)) {
            log.debug("Optional SapDataChooser parameter [{}] is not set up.", paramName);
            return;
        } else {
            String[] joiner = paramValue.split("=", 2);
            if (joiner.length != 2) {
                throw new IllegalArgumentException("Optional SapDataChooser parameter [" + paramName
                        + "] is not relevant. Correct or remove parameter.");
            }
            String joinerFieldName = joiner[0];
            String joinerPWVarieableId = joiner[1];
            if (StringUtils.isBlank(joinerFieldName) || StringUtils.isBlank(joinerPWVarieableId)) {
                throw new IllegalArgumentException("Optional SapDataChooser parameter [" + paramName
                        + "] is not relevant. Correct or remove parameter.");
            } else {
                validatedParameters.put(paramName + "Key", joinerFieldName);
                validatedParameters.put(paramName + "Value", joinerPWVarieableId);
            }
        }

    }

    /**
     * Stored unsplit; the formatter splits it on commas when filtering.
     */
    private void validateAndFormatOfParamFilterBy(String paramName, Map<String, String> mCustomKeys,
            Map<String, Object> validatedParameters) {
        String paramValue = mCustomKeys.get(paramName);
        if (StringUtils.isBlank(paramValue)) {
            log.debug("SapDataChooser parameter [{}] is not set up.", paramName);
            return;
        }
        validatedParameters.put(paramName, paramValue);

    }

    /**
     * With no joinBy and no import parameters the criteria are copied as they are. Otherwise each
     * referenced variable must be present as a key in mCriteria, though a blank value passes here.
     * The result is a new HashMap, or the shared immutable empty map when mCriteria is null.
     */
    protected Map<String, Object> validateCriterias(Map<String, String> mCriteria, Map<String, Object> validatedKeys)
            throws NullArgumentException {
        // ubierz criteria paramaters

        Map<String, Object> validatedCriterias = new HashMap<String, Object>();

        String joinerFieldName = (String) validatedKeys.get("joinByKey");
        String joinerPWVarieableId = (String) validatedKeys.get("joinByValue");

        Map<String, Object> importParameters = new HashMap<String, Object>();
        // This entry is always a map once validateAndSetDefaultCustomKeys has run, but it may be
        // empty, which is why the check below tests isEmpty as well as null.
        importParameters = (Map<String, Object>) validatedKeys.get("sapBapiImportParameter");

        if ((StringUtils.isBlank(joinerFieldName) || StringUtils.isBlank(joinerPWVarieableId))
                && (importParameters == null || importParameters.isEmpty())) {
            if (mCriteria == null) {
                return MapUtils.EMPTY_MAP;
            }
            validatedCriterias.putAll(mCriteria);
            return validatedCriterias;
        }

        // joinByKey and joinByValue are stored together, so testing the field name alone shows
        // whether joinBy is set.
        if (!StringUtils.isBlank(joinerFieldName)
                && (mCriteria == null || !mCriteria.containsKey(joinerPWVarieableId))) {
            throw new NullArgumentException("Necessary SapDataChooser criterium [" + joinerPWVarieableId
                    + "] is not setup. Criterium is necessary due to 'joinBy' custom Key setting ["
                    + joinerFieldName + "=" + joinerPWVarieableId + "].");
        }

        if (importParameters != null) {
            for (String importKey : importParameters.keySet()) {
                // Each import parameter's variable name must appear as a criteria key, or
                // NullArgumentException names both the import name and the variable.
                if (mCriteria == null || !mCriteria.containsKey(importParameters.get(importKey))) {
                    throw new NullArgumentException("Necessary SapDataChooser criterium ["
                            + importParameters.get(importKey)
                            + "] is not setup. Criterium is necessary due to 'sapBapiImportParameter' custom Key setting ["
                            + importKey + "=" + importParameters.get(importKey) + "].");
                }
            }
        }

        if (mCriteria == null) {
            return MapUtils.EMPTY_MAP;
        }
        validatedCriterias.putAll(mCriteria);

        return validatedCriterias;
    }

    /**
     * Gathers every custom key that starts with the prefix, such as sapBapiImportParameter1 and
     * sapBapiImportParameter2, each holding "NAME=VAR", into one map. If two keys give the same
     * NAME, the one met later in the key iteration wins. The map is always stored, possibly empty,
     * and for the WITH_PARAM finder an empty map throws NullArgumentException.
     */
    private void validateImportParameters(String paramName, Map<String, String> mCustomKeys,
            Map<String, Object> validatedParameters) throws IllegalArgumentException {

        // The caller has already rejected null keys, so this guard only matters for other callers.
        if (mCustomKeys == null) {
            return;
        }

        Map<String, Object> validatedImportParameters = new HashMap<String, Object>();
        for (String key : mCustomKeys.keySet()) {
            if (key.startsWith(paramName)) {
                String paramValue = mCustomKeys.get(key);
                // An empty value adds nothing; a value without "=" or with a blank side throws.
                validatedImportParameters.putAll(validateImportParameter(key, paramValue));
            }
        }

        String finderClass = mCustomKeys.get("sapDataFinderClass");
        // finderClass is non-null here because the caller checked it is not blank before this
        // step.
        if (finderClass.equals(standardClassWithImportParametersFinder)) {
            if (validatedImportParameters == null || validatedImportParameters.isEmpty()) {
                throw new NullArgumentException("SapDataChooser -> " + paramName);
            }
        }

        if (validatedImportParameters != null) {
            validatedParameters.put(paramName, validatedImportParameters);
        }

    }

    /**
     * "ORDER=APPL__X" returns a new map {ORDER: APPL__X}; an empty value returns the shared
     * immutable empty map.
     */
    private Map<String, Object> validateImportParameter(String key, String paramValue)
            throws IllegalArgumentException {

        if (StringUtils.isEmpty(paramValue)) {
            log.debug("Obligatory SapDataChooser parameter [{}] is not set up.", key);
            return MapUtils.EMPTY_MAP;
        } else {

            String[] importer = paramValue.split("=", 2);
            if (importer.length != 2) {
                throw new IllegalArgumentException("Obligatory SapDataChooser parameter [" + key
                        + "] is not relevant. Correct or remove parameter.");
            }
            String joinerFieldName = importer[0];
            String joinerPWVarieableId = importer[1];
            if (StringUtils.isBlank(joinerFieldName) || StringUtils.isBlank(joinerPWVarieableId)) {
                throw new IllegalArgumentException("Obligatory SapDataChooser parameter [" + key
                        + "] is not relevant. Correct or remove parameter.");
            } else {
                Map<String, Object> validatedImportParameters = new HashMap<String, Object>();
                validatedImportParameters.put(joinerFieldName, joinerPWVarieableId);
                return validatedImportParameters;
            }
        }
    }

}
