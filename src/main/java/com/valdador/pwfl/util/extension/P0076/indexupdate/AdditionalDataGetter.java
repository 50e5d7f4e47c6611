package com.valdador.pwfl.util.extension.P0076.indexupdate;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AdditionalDataGetter {

    public final static String SEPARATOR_DB = ",";

    private String tableName;

    public AdditionalDataGetter(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The method finds the {@resultColumnID} in the table {@link tableName} where column defined by {@paramref searchColumnId} contains value {@paramRef value}
     * and column {@paramref typeColumnID} value is {@paramref type}.
     *
     * @return value from column defined by resultColumnId, or an empty string if there is no single non-null match
     */
    public String getSingleClientDataFromDataBaseByType(String searchColumnId, String value, String resultColumnId, String type,
                                                        String typeColumnID) {

        // Stays empty unless exactly one row comes back, so zero rows and ambiguous multiple rows
        // look the same to the caller.
        String returnValue = StringUtils.EMPTY;
        // Column and table names are concatenated into the SQL text; only the two values are bound
        // as parameters.
        String query = new StringBuilder("select distinct ").append(resultColumnId).append(" from ").append(tableName)
                .append(" where ").append(searchColumnId).append(" =:data and ").append(typeColumnID).append(" =:dataType")
                .toString();

        SQLBuilder builder = new SQLBuilder();
        builder.setQuery(query);

        builder.setParameter("data", value);
        builder.setParameter("dataType", type);
        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> dbData = finder.find(builder);
        if (dbData.size() == 1) {
            // String.valueOf turns a SQL NULL into the text "null", which the next check treats as
            // no value; a stored literal "null" is lost the same way.
            String dbValue = String.valueOf(dbData.get(0).get(resultColumnId));
            if (!dbValue.equals("null")) {
                returnValue = dbValue;
            }
        }
        return returnValue;
    }

    /**
     * The method finds the {@resultColumnID} in the table {@link tableName} where column defined by {@paramref searchColumnId} contains value {@paramRef value}
     *
     * @return value from column defined by resultColumnId
     */
    public String getSingleClientDataFromDataBase(String searchColumnId, String value, String resultColumnId) {

        String returnValue = StringUtils.EMPTY;
        // A blank or null search value skips the query entirely and returns the empty string.
        if (!StringUtils.isBlank(value)) {
            String query = new StringBuilder("select ").append(resultColumnId).append(" from ").append(tableName)
                    .append(" where ").append(searchColumnId).append(" =:data").toString();

            SQLBuilder builder = new SQLBuilder();
            builder.setQuery(query);
            builder.setParameter("data", value);
            SQLFinder finder = FinderFactory.getSQLFinder();
            List<Map<String, Object>> dbData = finder.find(builder);
            // More than one matching row is treated as no match rather than picking one.
            if (dbData.size() == 1) {
                String dbValue = String.valueOf(dbData.get(0).get(resultColumnId));
                if (!dbValue.equals("null")) {
                    returnValue = dbValue;
                }
            }
        }
        return returnValue;
    }

    /**
     * The method finds {@resultColumnID} value in the table {@link tableName} where columns
     * defined in the {@link searchData} keys contain values from values of this {@link searchData} map
     *
     * @return value from column defined by resultColumnId
     */
    public String getSingleClientDataFromDataBaseByColumnIDs(Map<String, String> searchData, String resultColumnId) {

        String returnValue = StringUtils.EMPTY;

        // A null or empty search map returns the empty string without querying, which also avoids
        // a where clause with no conditions.
        if (searchData != null && !searchData.isEmpty()) {

            final Set<String> keys = searchData.keySet();
            String conditions = StringUtils.EMPTY;

            SQLBuilder builder = new SQLBuilder();
            SQLFinder finder = FinderFactory.getSQLFinder();

            //bind query parameters and build SQL conditions
            for (String key : keys) {
                builder.setParameter(key, searchData.get(key));
                // Each map key is used both as a column name and as the bind parameter name, so
                // keys must be valid identifiers in both roles.
                conditions += key + "=:" + key + " and ";
            }

            if (conditions.endsWith(" and ")) {
                // Strips the trailing " and " (5 characters): "a=:a and b=:b and " becomes "a=:a
                // and b=:b".
                conditions = conditions.substring(0, conditions.length() - 5);
            }

            String query = new StringBuilder("select ").append(resultColumnId).append(" from ").append(tableName)
                    .append(" where ").append(conditions).toString();

            builder.setQuery(query);
            List<Map<String, Object>> result = finder.find(builder);

            if (result.size() == 1) {
                String dbValue = String.valueOf(result.get(0).get(resultColumnId));
                if (!dbValue.equals("null")) {
                    returnValue = dbValue;
                    return returnValue;
                }
            }

            return returnValue;
        }
        return returnValue;

    }

    /**
     * The method finds {@resultColumnID} values in the table {@link tableName} where columns
     * defined in the {@link searchData} keys contain values from values of this {@link searchData} map
     *
     * @return map of resultColumnIDs to their values, or null if there is no single matching row
     */
    public Map<String, String> getClientDataFromDataBaseByColumnIDs(Map<String, String> searchData, String... resultColumnIDs) {

        if (searchData != null && !searchData.isEmpty()) {

            final Set<String> keys = searchData.keySet();
            String conditions = StringUtils.EMPTY;

            SQLBuilder builder = new SQLBuilder();
            SQLFinder finder = FinderFactory.getSQLFinder();

            //bind query parameters and build SQL conditions
            for (String key : keys) {
                builder.setParameter(key, searchData.get(key));
                conditions += key + "=:" + key + " and ";
            }

            if (conditions.endsWith(" and ")) {
                conditions = conditions.substring(0, conditions.length() - 5);
            }

            // With a single result column this yields "*", so the query then returns every column,
            // and the lookup below still reads only the requested one.
            String resultColumns = getColumnIDs(resultColumnIDs);

            String query = new StringBuilder("select distinct ").append(resultColumns).append(" from ").append(tableName)
                    .append(" where ").append(conditions).toString();

            builder.setQuery(query);
            List<Map<String, Object>> result = finder.find(builder);

            // Null means either an empty search map or a row count other than one; callers cannot
            // tell these apart.
            if (result.size() == 1) {

                Map<String, String> resultMap = new HashMap<>();
                for (String resultColumnId : resultColumnIDs) {

                    String dbValue = String.valueOf(result.get(0).get(resultColumnId));
                    // NULL column values are stored as empty strings, so every requested column is
                    // present in the returned map.
                    if (dbValue.equals("null")) {
                        dbValue = StringUtils.EMPTY;
                    }

                    resultMap.put(resultColumnId, dbValue);
                }

                return resultMap;
            }

            return null;
        }
        return null;
    }


    /**
     * The method creates comma separated string.
     * If more than one column id is passed as a parameter this method builds SQL query with only these columns,
     * otherwise "*" is returned.
     *
     * @return columnIDs string to be used in database query like : "columnID1,columnID2,[...],columnIDn"
     */
    public static String getColumnIDs(String... columnIDs) {
        String result = "*";

        // Only two or more ids produce a list; zero or one id gives "*". For example, ("a","b")
        // gives "a,b".
        if (columnIDs.length > 1) {
            result = StringUtils.EMPTY;
            for (int i = 0; i < columnIDs.length; i++) {
                result += new StringBuilder().append(columnIDs[i]).append(SEPARATOR_DB).toString();
            }

            if (result.endsWith(SEPARATOR_DB)) {
                // Removes the one trailing separator appended after the last id.
                result = result.substring(0, result.length() - 1);
            }
        }

        return result;
    }

}
