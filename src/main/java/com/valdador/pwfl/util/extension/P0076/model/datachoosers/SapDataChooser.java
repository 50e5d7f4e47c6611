package com.valdador.pwfl.util.extension.P0076.model.datachoosers;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.form.datachooser.StandardDataChooser;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.P0076.model.finders.SapDataFinder;
import com.valdador.pwfl.util.extension.P0076.model.rfc.SapData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.NullArgumentException;
import org.jooq.tools.StringUtils;
import org.mozilla.javascript.ClassDefinitionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *         DataChooser showing data fetched from SAP
 *
 *         DataChooser parameters (custom keys)
 *
 *         - sortBy - by what column should sort data
 *
 *         - sortDirection - in which direction should sort data (asc/desc)
 *
 *         - sapDataFinderClass - name of concrete class where SAP is load From
 *         (SapDataFinder), if has value "STANDARD_CLASS" or
 *         "STANDARD_CLASS_WITH_PARAM" then class StandardListFinder is assigned
 *
 *         - sapBapiFunction - bapi function to export data from SAP
 *
 *         - sapBapiTable - name of bapi table to export data from SAP
 *
 *         - filterBy - format for parameter filterBy is list - fields split by
 *         coma, for example FIELD0,FIELD1, - by what columns should data be
 *         filter (implemented in SapDataChooserFormatter)
 *
 *         - joinBy - format for parameter joinBy is <Field name>=<name of
 *         PWvariable> for example AUFNR=APPL__MaterialNumber - select only
 *         records whose field has the value of the PWvariable
 *
 *         - sapBapiImportParameter - every custom key starting with
 *         sapBapiImportParameter has format <name>=<value> - used to prepare
 *         import parameter while SAP (BAPI) function is invoked, String in
 *         parameter (right(value)) refer to PWvariable name, key(left) contains
 *         BAPI's import parameter
 *
 */
@StandardDataChooser(conf = SapDataChooserDef.class)
public class SapDataChooser implements DataChooser {

    private static final Logger log = LoggerFactory.getLogger(SapDataChooser.class);
    /**
     * Kept per thread; holds the count from the most recent getDataChooserResult call on the
     * calling thread, so getDataChooserResultSize matches the rows it is paired with when both
     * calls run on the same thread.
     */
    private static final ThreadLocal<Integer> size = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };


    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        // size of the last result, counted before paging
        return size.get();
    }

    @Override
    public List<Map<String, String>> getDataChooserResult(int start, int limit, String orderProperty, String orderDir,
                                                          Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        // Any failure yields an empty list instead of propagating, so the chooser shows no rows
        // rather than an error.
        try {
            return executeSapDataChooser(start, limit, mCriteria, mCustomKeys);
        } catch (NullArgumentException nae) {
            // Missing required keys or criteria are logged at debug only, as configuration
            // problems, not as errors.
            log.debug("SapDataChooser settings are not relevant : {}", nae.getMessage());
            return Collections.emptyList();
        } catch (IllegalArgumentException iae) {
            log.debug("SapDataChooser settings are not relevant : {}", iae.getMessage());
            return Collections.emptyList();
        } catch (Exception e) {
            // Anything else, such as a failed SAP call or a finder class that cannot be built, is
            // logged as an error.
            log.error("Sap Data Chooser can't show data : ", e);
            return Collections.emptyList();
        }

    }

    /**
     * Order matters: custom keys are validated first because criteria validation reads the joinBy
     * and import-parameter entries the key validation produced.
     */
    private List<Map<String, String>> executeSapDataChooser(int start, int limit, Map<String, String> mCriteria,
                                                            Map<String, String> mCustomKeys)
            throws NullArgumentException, IllegalArgumentException, ClassNotFoundException, ClassDefinitionException,
            Exception {

        // validate custom keys
        SapDataChooserParamValidator paramValidator = SpringContext.getBean(SapDataChooserParamValidator.class);
        Map<String, Object> validatedKeys = paramValidator.validateAndSetDefaultCustomKeys(mCustomKeys);

        // validate custom criterias
        Map<String, Object> validatedCriteria = paramValidator.validateCriterias(mCriteria, validatedKeys);

        // invoke SAP methods and fetch imported data
        Map<String, SapData> importedSapData = findSapData(start, limit, validatedKeys, validatedCriteria);

        // format imported data
        SapDataChooserFormatter formatter = SpringContext.getBean(SapDataChooserFormatter.class);
        List<Map<String, String>> formattedSapData = formatter.formatSapData(start, limit, validatedKeys,
                validatedCriteria, importedSapData);

        // The formatter's size is taken after filtering and before paging, so it is the total
        // match count and not the page length.
        setDataChooserResultSize(formatter.size);

        return formattedSapData;

    }

    /**
     * Import parameters are resolved against criteria before the finder runs; the joinBy selection
     * is applied to the finder's output afterwards.
     */
    private Map<String, SapData> findSapData(int start, int limit, Map<String, Object> validatedKeys,
                                             Map<String, Object> validatedCriteria) throws Exception {
        // build import parameters of the SAP function from the criteria

        Map<String, Object> importParameters = buildImportParameters(validatedKeys, validatedCriteria);

        // select class from which SAP data are fetch
        // (fresh instance is created on every call)
        SapDataFinder finder = createFinderRelevantInstance((String) validatedKeys.get("sapDataFinderClass"));

        // invoke SAP methods and fetch data
        Map<String, SapData> sapDatas = finder.getSapData((String) validatedKeys.get("sapBapiFunction"),
                (String) validatedKeys.get("sapBapiTable"), importParameters);

        // from fetched data find only these one using 'joinBy'
        return selectNecessarySapData(sapDatas, validatedCriteria, validatedKeys);

    }

    /**
     * Replaces each import parameter's variable name with that variable's criterion value. For
     * example {AUFNR=APPL__Order} with criteria {APPL__Order=123} becomes {AUFNR=123}.
     */
    private Map<String, Object> buildImportParameters(Map<String, Object> validatedKeys,
                                                      Map<String, Object> validatedCriteria) {

        if (validatedKeys == null) {
            return MapUtils.EMPTY_MAP;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> importParameters = (Map<String, Object>) validatedKeys.get("sapBapiImportParameter");

        if (importParameters == null) {
            return MapUtils.EMPTY_MAP;
        }

        for (Map.Entry<String, Object> entry : importParameters.entrySet()) {
            // Writes into the map held in validatedKeys, so after this call that map holds values
            // instead of variable names.
            entry.setValue(validatedCriteria.get(entry.getValue()));
        }

        return importParameters;

    }

    /**
     * With no joinBy configured, all fetched records are returned unchanged.
     */
    private Map<String, SapData> selectNecessarySapData(Map<String, SapData> sapData,
                                                        Map<String, Object> validatedCriteria, Map<String, Object> validatedKeys) {

        String joinerFieldName = (String) validatedKeys.get("joinByKey");
        String joinerPWVarieableId = (String) validatedKeys.get("joinByValue");

        if (StringUtils.isBlank(joinerFieldName) || StringUtils.isBlank(joinerPWVarieableId)) {
            return sapData;
        }

        final String joinerPWVarieableValue = (String) validatedCriteria.get(joinerPWVarieableId);
        // Only a blank value is rejected here; validateCriterias checks just that the key exists.
        if (StringUtils.isBlank(joinerPWVarieableValue)) {
            throw new NullArgumentException("Necessary SapDataChooser criterium [" + joinerPWVarieableId
                    + "] is not setup. Criterium is necessary due to 'joinBy' custom Key setting ["
                    + joinerFieldName + "=" + joinerPWVarieableId + "].");
        }

        // sprawdz czy to pole pojawia się w sap data
        for (String key : sapData.keySet()) {// po pierwszy
            // Only the first record is checked for the join field; later records are assumed to
            // share its fields.
            if (!sapData.get(key).getData().containsKey(joinerFieldName)) {
                throw new IllegalArgumentException("Field [{" + joinerFieldName
                        + "}] from SapDataChooser Custom Key  'joinBy' parameter, doesn't exists in SapData.");
            }
            break;
        }

        // stwórz predicate wybieraj dane

        Predicate<SapData> selector = new Predicate<SapData>() {
            @Override
            public boolean apply(SapData oneData) {
                // getValueOf must return non-null for every record, or the comparison throws.
                return oneData.getValueOf(joinerFieldName).equals(joinerPWVarieableValue);
            }
        };

        // Returns a live filtered view over the finder's map, not a copy.
        return Maps.filterValues(sapData, selector);

    }

    /**
     * The class name has already been checked by the validator to exist and implement
     * SapDataFinder; the standard keywords were mapped to a concrete class name there.
     */
    private SapDataFinder createFinderRelevantInstance(String sapDataFinderClass)
            throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        Class<?> finderClass;
        finderClass = Class.forName(sapDataFinderClass);
        // Needs a public no-argument constructor.
        SapDataFinder finder = (SapDataFinder) finderClass.newInstance();
        return finder;
    }

    /**
     * Writes the per-thread value, so it affects every instance on the calling thread.
     */
    public void setDataChooserResultSize(int sizeToSet) {
        size.set(sizeToSet);
    }

}
