/*
 * Runs named queries configured through QueryDataChooserManager and returns their rows as maps
 * from lowercase column name to string value. For each definition whose query and count query are
 * both present, GetDataFromDB first gets a connection. Definitions marked external get it from a
 * class method called through PlusClassLoader, and the rest from InternalDataBase. The method then
 * binds the '?' placeholders of both statements, taking values from the definition's parameters
 * string and the caller's criteria through SetParameterForStatement. It executes both statements,
 * copies the rows and closes everything before moving to the next definition. Rows from all
 * definitions are appended to one list, and any error makes the whole call return null.
 */
package com.valdador.pwfl.tools;

import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.classLoader.PlusClassLoader;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBTools
{
	private static final Logger log = LoggerFactory.getLogger(DBTools.class);
	
    /**
     * Returns an empty list when no definition exists or none is valid, and null as soon as any
     * definition fails, which also drops rows already gathered from earlier definitions. criteria
     * must be non-null whenever a query has placeholders, since it is read with get.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<Map<String, String>> GetDataFromDB(String queryId, Map<String, String> criteria) throws Exception
    {
        List<Map<String, String>> allResults = new ArrayList<Map<String,String>>();
        // results holds the raw rows of the current definition and is replaced for each one, while
        // allResults gathers the copies across all definitions.
        ArrayList<HashMap<String, String>> results = null;
        // DB connection
        Connection conn = null;

        // Query result set
        ResultSet rs = null;
        ResultSet rsCount = null;

        PreparedStatement pstmQuery = null;
        PreparedStatement pstmCountQuery = null;

        try
        {
            // Find queries defined for the given name
            List<QueryDataChooser> listOfQueries = QueryDataChooserManager.getQueryDataChooserForName(queryId);

            // Check if queries were found for query name
            if (listOfQueries != null && listOfQueries.size() > 0)
            {
                HashMap<String, String> row = null;
                // Definitions run in list order, and each opens and closes its own connection, so
                // different definitions may read from different databases.
                for (int queryIndex=0; queryIndex<listOfQueries.size(); queryIndex++)
                {
                    String parameters = (String)listOfQueries.get(queryIndex).getParameters();
                    String query = (String)listOfQueries.get(queryIndex).getQuery();
                    String countQuery = (String)listOfQueries.get(queryIndex).getCountQuery();
                    // A definition runs only when both the query and the count query are present.
                    // Otherwise it is logged as misconfigured and skipped, and later definitions
                    // still run.
                    if (StringUtils.isNotBlank(query) && StringUtils.isNotBlank(countQuery) &&
                            query.compareToIgnoreCase(" ")!=0 && countQuery.compareToIgnoreCase(" ")!=0)
                    {
                        /* ***************** pobieranie polaczenie z baza danych ***************** */
                        String externaldb = (String)listOfQueries.get(queryIndex).getExternalDB();
                        // A definition is external only when externalDB equals TRUE, in any letter
                        // case. Any other value, including null, uses the internal database.
                        if (externaldb != null && externaldb.compareToIgnoreCase("TRUE")==0)
                        {
                            String externalDBConfName = (String)listOfQueries.get(queryIndex).getExternalDBConfName();
                            log.debug("Nazwa konfiguracji polaczenia z zewnetrzna baza danych: " + externalDBConfName);
                            String sClassFullName = (String)listOfQueries.get(queryIndex).getFullClassName();
                            log.debug("Pelna sciezka klasy do obslugi polaczenia z zewnetrzna baza danych: " + sClassFullName);

                            // Reflection is attempted only when both the configuration name and
                            // the class name are non-blank. Otherwise the definition is reported
                            // with its id.
                            if (!StringUtils.isNotBlank(query) || !StringUtils.isNotBlank(externalDBConfName) ||
                                    !StringUtils.isNotBlank(sClassFullName))
                            {
                                throw new CUFException("Brak odpowiednich parametrow do uzyskania polaczenia z zewnetrzna baza danych. Sprawdz definicje: " + queryId + " w tabeli pm_querydatachooser");
                            }

                            log.info("Zapytanie wykonywane na zewnetrznej bazie danych");
                            PlusClassLoader plusClassLoader = new PlusClassLoader();
                            // The loaded class must offer a method GetExternalDBConnection that
                            // takes one String, the configuration name, and returns a
                            // java.sql.Connection.
                            Object[] oMethodArgs = new Object[1];
                            oMethodArgs[0] = externalDBConfName;
                            Class[] cMethodArgs = new Class[1];
                            cMethodArgs[0] = String.class;

                            try
                            {
                                log.info("Proba wywolania funkcji GetExternalDBConnection w celu uzyskania polaczenia z zewnetrzna baza danych");
                                conn = (Connection)plusClassLoader.executeClassMethod(sClassFullName, "GetExternalDBConnection", oMethodArgs, cMethodArgs);
                                if (conn == null || conn.isClosed())
                                {
                                    throw new CUFException("Brak polaczania z zewnetrzna baza danych");
                                }
                            }
                            catch(Exception e)
                            {
                                // Every failure in the block above, including the CUFException for
                                // a null or closed connection, is replaced by this one message.
                                throw new CUFException("Blad w definicji klasy, metody lub brak definicji dla funkcji uzyskiwania polaczenia z zewnetrzna bazy danych");
                            }
                        }
                        else
                        {
                            log.info("Zapytanie wykonywane na wewnetrznej bazie danych. Proba uzyskania polaczenia z wewnetrzna baza danych");
                            conn = InternalDataBase.connect();
                            if (conn == null || conn.isClosed())
                            {
                                throw new CUFException("Brak polaczania z wewnetrzna baza danych");
                            }
                        }
                        /* ***************** pobieranie polaczenie z baza danych KONIEC ***************** */

                        String[] queryTable = query.split("[?]",-1);
                        // A split with limit -1 keeps trailing empty pieces, so the array length
                        // is always the placeholder count plus one, even when the query ends with
                        // '?'. Example: 'a=? and b=?' gives 3 pieces and 2 placeholders.
                        String[] queryCountTable = countQuery.split("[?]",-1);

                        // Create statemenet
                        pstmQuery = conn.prepareStatement(query);
                        pstmCountQuery = conn.prepareStatement(countQuery);

                        // parametry dla zapytan:
                        if (queryTable.length > 1) // jezeli wystepuja jakies wartosci parametryczne spr pod wzgledem ilosci
                        {
                            // When the main query has no placeholders, this whole block is
                            // skipped, parameters is ignored and the count query is bound with
                            // nothing.
                            if (StringUtils.isNotBlank(parameters) && (parameters.compareToIgnoreCase("NULL") != 0))
                            {
                                log.debug("Parameters: " + parameters);
                                // parameters lists one comma-separated entry per placeholder, in
                                // order, each written as name or name:type. Example:
                                // 'DCKEY:string,status,5:int' gives three entries.
                                String[] parametersTableWithTypes = parameters.split(",");

                                // Sprawdzenie czy wszystkie parametryczne ?-obejmowane pola dostaja przydzielone wartosci
                                if (queryTable.length-1 != parametersTableWithTypes.length)
                                {
                                    // Only the main query's placeholder count is checked against
                                    // the entries. The count query's placeholders are handled by
                                    // the k <= queryCountTable.length tests below.
                                    throw new CUFException("Niezgodnosc ilosci podanych parametrow z iloscia parametrow w zapytaniu lub blad w zapytaniu liczenia rezultatow");
                                }
                                else
                                {
                                    // Ustawia parametry:
                                    int indexForCountQuery = 1;
                                    // indexForCountQuery rises together with k, so both statements
                                    // get the same index. Example: a count query with one '?' has
                                    // queryCountTable.length 2, so k=1 and k=2 are both passed to
                                    // it. The exception for index 2 is caught and logged inside
                                    // SetParameterForStatement.
                                    for (int k=1; k<queryTable.length; k++)
                                    {
                                        // An entry without ':' splits into one piece and is bound
                                        // as a string. An entry with two or more ':' splits into
                                        // more than two pieces and is also bound as a string,
                                        // using only its name.
                                        String[] parametersTable = parametersTableWithTypes[k-1].split(":");

                                        // data chooser query key parameter
                                        if (parametersTable[0].compareToIgnoreCase("DCKEY") == 0)
                                        {
                                            log.debug("Parametr " + k + ": query key");
                                            // The value is taken from this criteria entry whatever
                                            // it holds, including null, which is then bound as a
                                            // null string.
                                            String text = criteria.get("GetDataChooserContentServlet_parameter_query"); // DCKey
                                            if (parametersTable.length == 2)
                                            {
                                                pstmQuery = SetParameterForStatement(pstmQuery, k, parametersTable[1], text);
                                                if (k <= queryCountTable.length) // the count query may hold fewer placeholders than the main query
                                                    pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, parametersTable[1], text);
                                            }
                                            else // domyslnie traktuj jako string
                                            {
                                                pstmQuery = SetParameterForStatement(pstmQuery, k, "string", text);
                                                if (k <= queryCountTable.length)
                                                    pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, "string", text);
                                            }
                                        }
                                        else // wszelkie zdefiniowane parametry
                                        {
                                            // Any other name is looked up in criteria first. A
                                            // present value, even an empty one, takes precedence
                                            // over the fallbacks below.
                                            String text = criteria.get(parametersTable[0]);
                                            if (text != null) // definicja z formularza
                                            {
                                                log.debug("Parametr " + k + ": FormCriteria");
                                                if (parametersTable.length == 2)
                                                {
                                                    pstmQuery = SetParameterForStatement(pstmQuery, k, parametersTable[1], text);
                                                    if (k <= queryCountTable.length)
                                                        pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, parametersTable[1], text);
                                                }
                                                else // domyslnie traktuj jako string
                                                {
                                                    pstmQuery = SetParameterForStatement(pstmQuery, k, "string", text);
                                                    if (k <= queryCountTable.length)
                                                        pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, "string", text);
                                                }
                                            }
                                            else // text == null -> szukanie odpowiadajacej definicji
                                            {
                                                // startItem, endItem and limit without a criteria
                                                // value are only logged here, and their placeholders
                                                // are left unbound by this method.
                                                if (parametersTable[0].equals("startItem"))
                                                {
                                                    log.debug("Parametr " + k + ": startItem");
                                                }
                                                else if (parametersTable[0].equals("endItem"))
                                                {
                                                    log.debug("Parametr " + k + ": endItem");
                                                }
                                                else if (parametersTable[0].equals("limit"))
                                                {
                                                    log.debug("Parametr " + k + ": limit");
                                                }
                                                else // definicja jako wartosc stala
                                                {
                                                    // Otherwise the name itself is the literal value.
                                                    // Example: the entry 5:int binds the integer 5, and
                                                    // the entry open binds the string open.
                                                    log.debug("Parametr " + k + ": stala wartosc");
                                                    if (parametersTable.length == 2)
                                                    {
                                                        pstmQuery = SetParameterForStatement(pstmQuery, k, parametersTable[1], parametersTable[0]);
                                                        if (k <= queryCountTable.length)
                                                            pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, parametersTable[1], parametersTable[0]);
                                                    }
                                                    else // domyslnie traktuj jako string
                                                    {
                                                        pstmQuery = SetParameterForStatement(pstmQuery, k, "string", parametersTable[0]);
                                                        if (k <= queryCountTable.length)
                                                            pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, "string", parametersTable[0]);
                                                    }
                                                }
                                            }
                                        }
                                        // Advances for every entry, bound or not, so the
                                        // count-query index stays equal to k.
                                        indexForCountQuery++;
                                    }
                                }
                            }
                            else
                            {
                                throw new CUFException("Nie podano parameters w tabeli pm_querydatachooser");
                            }
                        }// end of parametry dla zapytan

                        log.debug("Query: " + query);
                        log.debug("CountQuery: " + countQuery);
                        // A fresh list per definition keeps rows of one definition from being
                        // copied again for the next.
                        results = new ArrayList<HashMap<String, String>>();

                        rs = pstmQuery.executeQuery();
                        ResultSetMetaData rsmd = rs.getMetaData();
                        int numColumns = rsmd.getColumnCount();
                        while (rs.next())
                        {
                            HashMap<String, String> oneRow = new HashMap<String, String>();
                            for (int i=1; i<numColumns+1; i++)
                            {
                                String columnName = rsmd.getColumnName(i);
                                // Values are read by column name, and SQL NULL is stored as an
                                // empty string. Keys are lowercased only after the read, so
                                // callers always look columns up in lower case.
                                String oneValue = rs.getString(columnName);
                                columnName = columnName.toLowerCase();
                                if (oneValue == null) oneValue = "";
                                oneRow.put(columnName, oneValue);
                            }

                            results.add(oneRow);
                        }

                        rsCount = pstmCountQuery.executeQuery();

                        if (results != null && results.size() > 0)
                        {
                            // Find mappings in first one result
                            Iterator<String> mappings = results.get(0).keySet().iterator();
                            // The first row's keys serve as the column list for every row. All
                            // rows come from one result set with the same columns, so each copy
                            // holds the same keys as its source row.
                            String[] mappingsTable = new String[results.get(0).size()];

                            int nrOfMappings = 0;
                            while (mappings.hasNext())
                            {
                                String oneMapping = mappings.next();
                                log.debug("Mapping: " + oneMapping);
                                mappingsTable[nrOfMappings] = oneMapping;
                                nrOfMappings++;
                            }

                            // Map results to map: key - name, value - value
                            for (int j=0; j<results.size(); j++)
                            {
                                row = new HashMap<String, String>();
                                for (int i=0; i<nrOfMappings; i++)
                                {
                                    row.put(mappingsTable[i], results.get(j).get(mappingsTable[i]));
                                }
                                allResults.add(row);
                            }
                        }
                        else
                        {
                            log.info("Brak wynikow zapytania");
                        }

                        // Closing here and setting the variables to null keeps the finally block
                        // from closing the same objects again after a later definition fails.
                        rsCount.close();
                        rsCount = null;
                        rs.close();
                        rs = null;
                        pstmCountQuery.close();
                        pstmCountQuery = null;
                        pstmQuery.close();
                        pstmQuery = null;
                        conn.close();
                        conn = null;
                    } // endif query not blank
                    else
                    {
                        log.warn("Niepoprawnie zdefiniowane zapytania dla identyfikatora " + queryId);
                    }
                }// endfor
            }
            else
            {
                log.warn("Brak zapytan dla identyfikatora " + queryId);
            }
        }
        catch (CUFException e)
        {
            // CUFException stands for configuration and connection problems. Only its message is
            // logged, without a stack trace, while other exceptions below are logged with one.
            log.error(e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            return null;
        }
        finally
        {
            // Closes what an early exit left open. A failure while closing is only logged and does
            // not change the value already returned.
            try
            {
                if (rsCount != null)
                {
                    rsCount.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
                if (conn != null && !conn.isClosed())
                {
                    conn.close();
                }
            }
            catch (SQLException e)
            {
                log.error(e.getMessage(), e);
            }
        }

        return allResults;
    }

    /**
     * Binds sValue at index as the type named in sType, compared case-insensitively. A blank
     * numeric value binds 0, and a blank timestamp or date binds epoch zero. An unknown type name
     * binds nothing. Any exception is caught and logged at debug level only, and the same
     * statement object always comes back, so the callers' reassignment keeps the original.
     */
    private static PreparedStatement SetParameterForStatement(PreparedStatement pstm, int index, String sType, String sValue) throws SQLException
    {
        log.debug("************ SetParameterForStatement(index=" + index + ", sType=" + sType + ", sValue=" + sValue + ") ************");
        try
        {
            if (sType.compareToIgnoreCase("string")==0)
            {
                // The value is bound as it stands, including null or an empty string.
                pstm.setString(index, sValue);
            }
            else if (sType.compareToIgnoreCase("int")==0 || sType.compareToIgnoreCase("int8")==0 || sType.compareToIgnoreCase("integer")==0)
            {
                // Integer.valueOf accepts only an optional sign and decimal digits, so 12.5 or 1e3
                // throws and leaves the placeholder unset.
                if (StringUtils.isNotBlank(sValue))
                    pstm.setInt(index, Integer.valueOf(sValue));
                else
                    pstm.setInt(index, 0);
            }
            else if (sType.compareToIgnoreCase("float")==0 || sType.compareToIgnoreCase("float8")==0)
            {
                if (StringUtils.isNotBlank(sValue))
                    pstm.setFloat(index, Float.valueOf(sValue));
                else
                    pstm.setFloat(index, 0.0F);
            }
            else if (sType.compareToIgnoreCase("double")==0 || sType.compareToIgnoreCase("double8")==0)
            {
                // The long literal 0l widens to 0.0 for setDouble.
                if (StringUtils.isNotBlank(sValue))
                    pstm.setDouble(index, Double.valueOf(sValue));
                else
                    pstm.setDouble(index, 0l);
            }
            else if (sType.compareToIgnoreCase("timestamp")==0)
            {
                // Timestamp.valueOf requires the form yyyy-[m]m-[d]d hh:mm:ss[.f...]. A date-only
                // string throws and leaves the placeholder unset.
                if (StringUtils.isNotBlank(sValue))
                    pstm.setTimestamp(index, Timestamp.valueOf(sValue));
                else
                    pstm.setTimestamp(index, new Timestamp(0l));
            }
            else if (sType.compareToIgnoreCase("date")==0)
            {
                // Date.valueOf requires the form yyyy-[m]m-[d]d. A string with a time part throws
                // and leaves the placeholder unset.
                if (StringUtils.isNotBlank(sValue))
                    pstm.setDate(index, Date.valueOf(sValue));
                else
                    pstm.setDate(index, new Date(0l));
            }
        }
        catch (Exception e )
        {
            // Binding errors never reach the caller and show only at debug level. The placeholder
            // keeps whatever was set before, if anything.
            log.debug(e.getMessage(), e);
        }
        return pstm;
    }
}
