/*
 * Extends the dynamic-table lookup so that rows can also be matched on exact numeric values. The
 * inherited search runs the string conditions first, and its map result is turned into a list of
 * row maps. A private filter then keeps only the rows that meet every numeric condition.
 * findRecordsAllConditions2 returns that list, while the deprecated overload converts it back to
 * the map form. When nothing matches, the result is null rather than an empty collection.
 */
package com.valdador.pwfl.util.extension.P0076.tools;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.util.extension.P0076.Tools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicTableFunctionsExtension extends DynamicTableFunctions {
    
    public static List<Map<String, String>> findRecordsAllConditions2(Map<String, Object> contextMap, String[] colIDs, Map<String, String> stringConditions, Map<String, BigDecimal> numberConditions) {
        List<Map<String, String>> result = null;
        Map<String, Object> findResult = DynamicTableFunctions.findRecordsAllConditions(contextMap, colIDs, stringConditions);
        // A null or empty result from the string search returns null straight away, and the
        // numeric filter never runs.
        if (findResult == null || findResult.isEmpty()) {
            //Stop, result is empty
        } else {
            List<Map<String, String>> sourceDatalist = convertFromMapToListOfMaps(findResult, colIDs);
            result = findRecordsAllNumberConditions(sourceDatalist, colIDs, numberConditions);     
        }
        return result; 
    }
    
    @Deprecated
    public static Map<String, Object> findRecordsAllConditions(Map<String, Object> contextMap, String[] colIDs, Map<String, String> stringConditions, Map<String, BigDecimal> numberConditions) {
        Map<String, Object> findResult = DynamicTableFunctions.findRecordsAllConditions(contextMap, colIDs, stringConditions);
        List<Map<String, String>> sourceDatalist = convertFromMapToListOfMaps(findResult, colIDs);        
        List<Map<String, String>> result = findRecordsAllNumberConditions(sourceDatalist, colIDs, numberConditions);        
        return convertFromListOfMapsToMap(result, colIDs);
    }
        
    private static List<Map<String, String>> findRecordsAllNumberConditions(List<Map<String, String>> sourceData, String[] colIDs, Map<String, BigDecimal> numberConditions) {
        List<Map<String, String>> filteredResult = new ArrayList<>();
        for (Map<String, String> row : sourceData) {
            if (isMeetAllConditions(row, numberConditions)) {
                filteredResult.add(row);
            }
        }
        // An empty filter result is turned into null, so callers get the same null for "no row
        // passed the numbers" as for an empty string search.
        if (filteredResult != null && !filteredResult.isEmpty()) {
            return filteredResult;
        } else {
            return null;
        }
    }
    
    /**
     * A row passes only if, for every condition, the expected value is non-null, the row holds a
     * non-null string under that key, the string parses, and compareTo returns 0. Because
     * compareTo ignores scale, 2.50 matches 2.5. A single null expected value rejects every row,
     * and an empty conditions map accepts every row.
     */
    private static boolean isMeetAllConditions(Map<String, String> sorceRow, Map<String, BigDecimal> numberConditions) {
        for (Map.Entry<String, BigDecimal> nCondition : numberConditions.entrySet()) {
            if (nCondition.getValue() != null && sorceRow.get(nCondition.getKey()) != null) {
                BigDecimal num;
                try {
                    num = Tools.convertStringToBigDecimal(sorceRow.get(nCondition.getKey()));
                } catch (NumberFormatException e) {
                    return false;
                }

                if (num.compareTo(nCondition.getValue()) !=0) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }
}
