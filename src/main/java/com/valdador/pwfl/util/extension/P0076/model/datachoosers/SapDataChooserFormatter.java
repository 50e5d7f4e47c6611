/*
 * Turns the map of fetched SapData into rows for the chooser in four steps: flatten each SapData
 * into a String map, keep rows where any filterBy field contains the search query ignoring case,
 * order by the sortBy column, then cut out the requested page. The row count is stored in size
 * after sorting and before paging, so the caller reads the total that matched, not the page
 * length. Custom keys come already validated, so sortDirection is "asc" or "desc" and filterBy,
 * when present, is non-blank.
 */
package com.valdador.pwfl.util.extension.P0076.model.datachoosers;

import com.valdador.pwfl.util.extension.P0076.model.rfc.SapData;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jooq.tools.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean with a new instance for each getBean, so size is written on each format call and
 * read right after by the same caller.
 */
@Component
@Scope("prototype")
class SapDataChooserFormatter {

    /**
     * Total rows after filtering and sorting, before paging; it holds a value only once
     * formatSapData has run on this instance.
     */
    public int size;

    /**
     * Splits filterBy into field names; String.split drops trailing empty parts, so
     * "FIELD0,FIELD1," yields two names, and names are not trimmed.
     */
    private final static String paramDelimeter = ",";

    // format data which is fetch from SAP
    List<Map<String, String>> formatSapData(int start, int limit, Map<String, Object> validatedKeys,
            Map<String, Object> validatedCriteria, Map<String, SapData> originalSapData) throws Exception {
        // Row order here follows the iteration order of the passed map, and the map keys are not
        // carried into the rows.
        List<Map<String, String>> preparedSapData = convertSapData(originalSapData);

        // by validatedCriteria try filter result data
        preparedSapData = filterSapData(preparedSapData, validatedCriteria, validatedKeys);

        // by validatedKeys try sort result data
        preparedSapData = sortSapData(preparedSapData, validatedKeys);

        // !!!! set size before paging !!!!
        size = preparedSapData.size();

        // standard paging
        preparedSapData = pagingSapData(preparedSapData, start, limit, size);

        return preparedSapData;

    }

    /**
     * Each SapData becomes one HashMap holding every key from getAllKeys mapped to getValueOf; an
     * empty map gives an empty list.
     */
    private List<Map<String, String>> convertSapData(Map<String, SapData> sapDatas) {

        List<Map<String, String>> multiRaws = new ArrayList<Map<String, String>>();

        for (Map.Entry<String, SapData> sapData : sapDatas.entrySet()) {
            Map<String, String> oneRaw = new HashMap<String, String>();
            Set<String> keys = sapData.getValue().getAllKeys();
            for (String key : keys) {
                oneRaw.put(key, sapData.getValue().getValueOf(key));
            }
            multiRaws.add(oneRaw);
        }

        return multiRaws;

    }

    /**
     * Collects the non-null sortBy values, sorts them with the collator, reverses them for "desc",
     * then for each value takes the first unused row holding that value. Example: rows with values
     * B, A, B sort to A, B, B, and the two B rows each get picked once because a matched row
     * leaves the working copy.
     */
    private List<Map<String, String>> sortSapData(List<Map<String, String>> result, Map<String, Object> validatedKeys)
            throws Exception {

        // Null or empty input returns an immutable empty list, so later steps must not add to it.
        if (CollectionUtils.isEmpty(result)) {
            return Collections.emptyList();
        }

        Object sortBy = validatedKeys.get("sortBy");
        // Without sortBy the rows keep their incoming order.
        if (StringUtils.isBlank((String) sortBy)) {
            return result;
        }
        List<String> sortValue = new ArrayList<String>();
        for (Map<String, String> map : result) {
            if (map.get(sortBy) != null) {
                sortValue.add(map.get(sortBy));
            }
        }

        String sortDirection = (String) validatedKeys.get("sortDirection");

        // values are sorted with Polish collation
        Collections.sort(sortValue, Collator.getInstance(new Locale("pl", "PL")));

        // Only the exact lowercase "desc" reverses; the validator has already turned every other
        // value into "asc".
        if (!StringUtils.isEmpty(sortDirection) && sortDirection.equals("desc"))
            Collections.reverse(sortValue);

        List<Map<String, String>> sortResult = new ArrayList<Map<String, String>>();
        // Removals go to this copy, so the list passed in stays whole.
        List<Map<String, String>> unsorted = new ArrayList<Map<String, String>>(result);
        // Rows whose sortBy value is null are never added.
        for (String name : sortValue) {
            // find the first record with this value
            for (Map<String, String> data : unsorted) {
                String userNameInMap = data.get(sortBy);
                if (userNameInMap != null) {
                    if (userNameInMap.equals(name)) {
                        sortResult.add(data);
                        // Taking the matched row out stops a repeated value from picking the same
                        // row twice; the break moves on to the next value.
                        unsorted.remove(data);
                        break;
                    }
                }
            }
        }

        return sortResult;
    }

    /**
     * Reads the search text from the criteria key below and upper-cases it; with no query, an
     * empty query or a blank filterBy the list comes back unchanged.
     */
    private List<Map<String, String>> filterSapData(List<Map<String, String>> recordsToFilter,
            Map<String, Object> validatedCriteria, Map<String, Object> validatedKeys) throws Exception {

        String query = (String) validatedCriteria.get("GetDataChooserContentServlet_parameter_query");
        // Both the query and the field values are upper-cased, which makes the match ignore case.
        String filterCriteria = query == null ? null : query.toUpperCase();
        if (filterCriteria == null) {
            return recordsToFilter;
        }
        if (filterCriteria.isEmpty()) {
            return recordsToFilter;
        }
        if (StringUtils.isBlank((String) validatedKeys.get("filterBy"))) {
            return recordsToFilter;
        }

        String filterBy = (String) validatedKeys.get("filterBy");
        String[] filterBySplitedValues = filterBy.split(paramDelimeter);

        List<Map<String, String>> result = new ArrayList<Map<String, String>>();

        for (Map<String, String> record : recordsToFilter) {
            // check record data and check if match the criteria
            checkAndAddRecord(record, filterCriteria, filterBySplitedValues, result);
        }

        return result;

    }

    /**
     * Adds the record at most once: the first listed field whose upper-cased value contains the
     * criteria adds it and returns, and missing or blank fields are skipped. Example: query "ab"
     * becomes "AB", and FIELD0 = "xAbc" becomes "XABC", which contains it, so the record is added.
     */
    private void checkAndAddRecord(Map<String, String> record, String filterCriteria, String[] filterBy,
            List<Map<String, String>> targetResult) {

        for (String filterFieldName : filterBy) {
            String valueFormRecordUpper = record.get(filterFieldName);
            if (StringUtils.isBlank(valueFormRecordUpper)) {
                continue;
            }
            valueFormRecordUpper = valueFormRecordUpper.toUpperCase();
            if (valueFormRecordUpper.indexOf(filterCriteria) > -1) {
                targetResult.add(record);
                return;
            }

        }

    }

    /**
     * The end index is start + limit clamped to size; with start 20, limit 10 and size 25 the stop
     * is clamped from 30 to 25, giving subList(20, 25), five rows, returned as a view of the list.
     */
    private List<Map<String, String>> pagingSapData(List<Map<String, String>> result, int start, int limit, int size) {

        int stop = limit + start;
        if (result != null && start < size) {
            stop = stop > size ? size : stop;
            result = result.subList(start, stop);
        }

        return result;
    }

}
