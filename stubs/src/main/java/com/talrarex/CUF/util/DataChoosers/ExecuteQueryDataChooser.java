// Stand-in for the component library's stored-query data chooser (com.talrarex.CUF): rows of the pm_querydatachooser query named by the custom key "NameForQuery".
package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Each "?" of the query (and of its count query) takes the value of its entry in the stored parameters: DCKEY is
 * the text searched for, startItem/endItem/limit the page, another name the criterion of that name, else the name
 * itself as a constant; the entry's type (int, double, date, timestamp, else string) converts it.
 */
public class ExecuteQueryDataChooser implements DataChooser {

    private static final String QUERY_CRITERION = "GetDataChooserContentServlet_parameter_query";

    private interface ResultReader {
        void read(ResultSet rs) throws SQLException;
    }

    @Override
    public List<Map<String, String>> getDataChooserResult(int start, int limit, String orderProperty, String orderDir,
            Map<String, String> criteria, Map<String, String> customKeys) {
        List<Map<String, String>> rows = new ArrayList<>();
        execute(false, start, limit, criteria, customKeys, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), StringUtils.defaultString(rs.getString(i)));
                }
                rows.add(row);
            }
        });
        return rows;
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> criteria, Map<String, String> customKeys) {
        int[] size = {0};
        execute(true, 0, 0, criteria, customKeys, rs -> {
            if (rs.next()) {
                size[0] = rs.getInt(1);
            }
        });
        return size[0];
    }

    private void execute(boolean count, int start, int limit, Map<String, String> criteria, Map<String, String> customKeys,
            ResultReader reader) {
        QueryDataChooser definition = QueryDataChooserManager.getQueryDataChooserForName(customKeys.get("NameForQuery")).get(0);
        String sql = count ? definition.getCountQuery() : definition.getQuery();
        String[] parameters = StringUtils.isBlank(definition.getParameters()) ? new String[0] : definition.getParameters().split(",");
        try (Connection connection = connect(definition); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < StringUtils.countMatches(sql, "?"); i++) {
                String[] parameter = parameters[i].trim().split(":");
                String name = parameter[0];
                String value = name.equalsIgnoreCase("DCKEY") ? criteria.get(QUERY_CRITERION)
                        : name.equals("startItem") ? String.valueOf(start)
                        : name.equals("endItem") ? String.valueOf(start + limit)
                        : name.equals("limit") ? String.valueOf(limit)
                        : criteria.containsKey(name) ? criteria.get(name) : name;
                statement.setObject(i + 1, convert(parameter.length > 1 ? parameter[1].toLowerCase() : "string", value));
            }
            try (ResultSet rs = statement.executeQuery()) {
                reader.read(rs);
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new IllegalStateException("Zapytanie " + definition.getName() + " nie powiodło się", e);
        }
    }

    private static Object convert(String type, String value) {
        if (StringUtils.isBlank(value) && !type.equals("string")) {
            return null;
        }
        switch (type) {
            case "int":
            case "int8":
            case "integer":
                return Long.valueOf(value.trim());
            case "float":
            case "float8":
            case "double":
                return Double.valueOf(value.trim());
            case "date":
                return Date.valueOf(value.trim());
            case "timestamp":
                return Timestamp.valueOf(value.trim());
            default:
                return value;
        }
    }

    private static Connection connect(QueryDataChooser definition) throws SQLException, ReflectiveOperationException {
        if (!"TRUE".equalsIgnoreCase(definition.getExternalDB())) {
            return InternalDataBase.connect();
        }
        com.talrarex.CUF.util.form.querydatachooser.QueryDataChooser connector =
                (com.talrarex.CUF.util.form.querydatachooser.QueryDataChooser) Class.forName(definition.getFullClassName())
                        .getDeclaredConstructor().newInstance();
        return connector.GetExternalDBConnection(definition.getExternalDBConfName());
    }
}
