/*
 * Checks a query by running it wrapped so that it returns no rows, reads its column labels, and
 * returns a View of the trimmed query.
 */
package com.talrarex.util.reports.view;

import com.talrarex.database.DBManagement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/** Makes views from SQL queries; a query that does not run gives an SQLException whose message is ";"-joined message keys. */
public class ViewFactory {

    public View make(String userName, String sqlQuery) throws SQLException {
        // Blank input fails before any connection is opened.
        if (StringUtils.isBlank(sqlQuery)) {
            throw new SQLException("Prosze_wprowadzic_zapytanie");
        }
        // Trailing semicolons are cut so the query can be wrapped; "select 1;;" becomes "select
        // 1".
        String query = sqlQuery.trim().replaceAll(";+$", "");
        List<String> columns = new ArrayList<>();
        Connection connection = DBManagement.ConnectToDB();
        try (Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("select * from (" + query + ") q where 1 = 0")) {
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columns.add(metaData.getColumnLabel(i));
            }
        } catch (SQLException e) {
            // The message is the key, then ";", then the database's own message.
            throw new SQLException("Zapytanie_zawiera_bledy;" + e.getMessage(), e);
        } finally {
            // Runs on success and on failure; the statement and result set are already closed by
            // then.
            DBManagement.CloseConnection(connection);
        }
        return new View(userName, query, columns);
    }
}
