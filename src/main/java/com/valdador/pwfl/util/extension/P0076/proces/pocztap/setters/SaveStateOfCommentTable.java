/*
 * Saves the comment table of a process form to pm_st_komentarze and then empties that table in the
 * process context. set reads the receiver logins and the comment rows from context columns,
 * converts the rows of the current activity into database rows, and appends one row that records
 * the chosen action. It then deletes earlier rows for the same process and activity and inserts
 * the new rows one statement each, and last it blanks the comment columns in the context. Rows
 * with action id "10" are skipped when converting and kept by the delete, so they are neither lost
 * nor written twice.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.cuf.sql.query.DMLQuery;
import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.type.SqlType;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Setter(description = "Setter zapisuje aktualny stan dynamicznej tabeli komentarzy w bazie danych.", parameters = {})
public class SaveStateOfCommentTable implements VariablesSetter {
    private final Logger log = LoggerFactory.getLogger(SaveStateOfCommentTable.class);
    private static final String FORWARD_BUTTON = "przekaz";
    private static final String FORWARD_REALIZATION_BUTTON = "przekaz_do_realizacji";
    private static final String REALIZATION_BUTTON = "realizuj";
    private static final String GO_BACK_BUTTON = "odeslij";
    private static final String ACCEPT_BUTTON = "potwierdz_odbior_korespondencji";
    private static final String SEND_BUTTON = "przeslij";
    private static final String CANCEL_BUTTON = "anuluj_rejestracje";
    private final String SEPARATOR_DB = ",";
    private static final String SEPARATOR_LOGIN = ";";
    private final String TABLE_NAME = "pm_st_komentarze";
    private static final String SEARCH_VALUE = "Adresaci"; //wartość, która jest przekształcana na wszystkich adresatów (wskazanych w zmiennej receivers_table)
    // Column names of pm_st_komentarze. Every row map built here uses them as keys, and the insert
    // binds each key as a named parameter of the same name.
    private static String[] pm_st_komentarze_columns_db = {"processid", "activityid", "creator", "action", "recipient", "date", "comments"};
    // Parallel to the column array by index: getColumnTypeByName finds a column's position there
    // and reads the type at the same position, so both arrays must keep the same length and order.
    private static String[] pm_st_komentarze_columns_db_types = {"string", "string", "string", "integer", "string", "string", "string"};
    // Context columns of the comment table, read by index: 0 activity id, 1 author login, 4 action
    // id, 5 recipient login, 6 recipient as shown, 7 date, 8 comment text.
    public static String[] pm_st_v_komentarze_columns = {"tk_activityid", "tk_autor_login", "tk_autor", "tk_akcja", "tk_akcja_id", "tk_adresat_login", "tk_adresat", "tk_data", "tk_komentarz"};
    public static String[] receivers_table_columns = {"nazwisko_i_imie", "nazwisko_i_imie_login", "status_wyslania"};
    // Secondary comment columns; set only blanks them at the end.
    private static String[] pm_st_v_komentarze_s_columns = {"tks_activityid", "tks_autor_login", "tks_autor", "tks_akcja", "tks_akcja_id", "tks_adresat_login", "tks_adresat", "tks_data", "tks_komentarz"};

    @Override
    public Map<String, Object> set(AcceptanceActivityForm form, CustomParameter... parameters) {
        log.trace("*** SaveStateOfCommentTable ***");
        String actionName = form.getActionName();
        //ID aktywności
        String activityId = form.getActivityId();
        //ID procesu
        String processId = form.getProcessId();
        //nazwa użytkownika
        String userName = form.getUserId();
        //kontekst procesu
        Map<String, Object> contextMap = form.getProcessContext();
        // Only the login column of the receivers table is read; each entry becomes one string in
        // users.
        List<String> users = DynamicTableFunctions.convertFromColumnsToRows(contextMap, new String[]{receivers_table_columns[1]});
        // TreeSet drops repeated logins and keeps them sorted, so the "Adresaci" expansion yields
        // at most one row per login, in login order.
        Set<String> usersLoginsSet = new TreeSet<>();
        for (String user : users) {
            //gdyby login był pusty to nie pobierać/don't get it if user name is blank
            if (!StringUtils.isBlank(user) && !StringUtils.equals(user, userName)) {
                usersLoginsSet.add(user);
            }
        }
        //wyjmuje z kontekstu wartości mapy ze zmienną komentarze (bez adresatów)
        List<Map<String, String>> rows = DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, pm_st_v_komentarze_columns);
        //robi tablicę obiektów, która potem jest wrzucana do tablicy do wstawienia do bazy danych
        List<Map<String, Object>> dataToInsert = convertMapTableDataToDBTableData(rows, activityId, processId, usersLoginsSet, "10");
        // Appends the action entry to the same list, so it is inserted in the same pass as the
        // converted comments.
        addCommentByActionType(actionName, dataToInsert, processId, activityId, userName, contextMap);
        //usuwam potencjalne duplikaty
        removeDuplicateComments(processId, activityId, "10");
        saveCommentTableIntoDB(dataToInsert);
        // Columns are set to empty strings rather than removed, so later reads of the context find
        // empty values instead of the rows just saved.
        clearTableFromContext(contextMap, pm_st_v_komentarze_columns);
        //czyszczę mapy drugorzędne z kontekstu
        clearTableFromContext(contextMap, pm_st_v_komentarze_s_columns);
        return contextMap;
    }

    // Inserts each row with its own DMLQuery and executeUpdate call. If one row throws, the
    // earlier rows are already written and the later ones are not.
    private boolean saveCommentTableIntoDB(List<Map<String, Object>> dataToInsert) {

        boolean isInserted = false;
        String SEPARATOR_TAB_VALUES = ":";
        String separatedColumnIds = "";
        String separatedColumnIdsForValues = "";
        // Builds both lists in one pass, for example processid,activityid,... and
        // :processid,:activityid,..., each with a trailing comma that the checks below cut off.
        for (String columnId : pm_st_komentarze_columns_db) {
            separatedColumnIds += columnId + SEPARATOR_DB;
            separatedColumnIdsForValues += SEPARATOR_TAB_VALUES + columnId + SEPARATOR_DB;
        }
        if (separatedColumnIds.endsWith(SEPARATOR_DB)) {
            separatedColumnIds = separatedColumnIds.substring(0, (separatedColumnIds.length() - 1));
        }
        if (separatedColumnIdsForValues.endsWith(SEPARATOR_DB)) {
            separatedColumnIdsForValues = separatedColumnIdsForValues.substring(0, (separatedColumnIdsForValues.length() - 1));
        }
        //dokładam jeszcze weryfikację (sprawdzenie czy różne od pustego ciągu)
        if ((separatedColumnIds != "")&&(separatedColumnIdsForValues != "")) {
            // The statement names every column in pm_st_komentarze_columns_db, so each row map
            // must hold all seven keys; every map built in this class puts all seven.
            String insertQuery = "insert into " + TABLE_NAME + " (" + separatedColumnIds + ") values (" + separatedColumnIdsForValues + ")";
            for (Map<String, Object> rowToInsert : dataToInsert) {
                QueryExecutor executor = CufComponentFactory.getQueryExecutor();
                DMLQuery query = new DMLQuery();
                query.setQuery(insertQuery);
                // Each value is converted by its column's type. For action, a string such as "2"
                // becomes Integer 2, and non-numeric text throws NumberFormatException.
                for (String columnKey : rowToInsert.keySet()) {
                    String type = getColumnTypeByName(columnKey);
                    Object value = getValueConvertedToType(type, rowToInsert.get(columnKey));
                    query.addParameter(new ParamValue(columnKey, value, getSqlType(type)));
                }
                executor.executeUpdate(query);
            }
        }
        return isInserted;
    }

    // Linear search for the column's position. currentIndex advances only on a mismatch, so
    // "action" stops it at 3 and returns "integer". An unknown key leaves -1, and the array access
    // then throws ArrayIndexOutOfBoundsException.
    private String getColumnTypeByName(String columnKey) {
        int columnIndex = -1, currentIndex = 0;
        for (String columnId : pm_st_komentarze_columns_db) {
            if (StringUtils.equals(columnId, columnKey)) {
                columnIndex = currentIndex;
            } else {
                currentIndex++;
            }
        }
        return pm_st_komentarze_columns_db_types[columnIndex];
    }

    // Adds the entry that records who performed the action and toward whom. lista_odbiorcow must
    // be present, since endsWith is called on it directly; one trailing semicolon is cut off.
    private void addCommentByActionType(String action, List<Map<String, Object>> dataToInsert, String processId, String activityId, String userName, Map<String, Object> contextMap) {
        String goBackLogin = (String) contextMap.get("przeslane_przez_login");
        String receiversLogins = ((String) contextMap.get("lista_odbiorcow"));
        if (receiversLogins.endsWith(SEPARATOR_LOGIN)) {
            receiversLogins = receiversLogins.substring(0, (receiversLogins.length() - 1));
        }
        //jeśli jest to wysłanie korespondencji to dodaję komentarze

        if (StringUtils.equals(action, SEND_BUTTON) || StringUtils.equals(action, FORWARD_BUTTON) || StringUtils.equals(action, FORWARD_REALIZATION_BUTTON)) {
           // StringUtils.split skips empty tokens, so "a;;b" gives two rows, for a and b, each
           // with an empty comment and the current time.
           String[] rLogins = StringUtils.split(receiversLogins,SEPARATOR_LOGIN);
           for(String rLogin:rLogins){
           Map<String, Object> newMap = new HashMap<>();
           newMap.put(pm_st_komentarze_columns_db[0], processId);
           newMap.put(pm_st_komentarze_columns_db[1], activityId);
           //tworzę komentarz, kto jest autorem przekazania
           newMap.put(pm_st_komentarze_columns_db[2], userName);
           newMap.put(pm_st_komentarze_columns_db[3], getActionID(action));
           newMap.put(pm_st_komentarze_columns_db[4], rLogin);
           newMap.put(pm_st_komentarze_columns_db[5], getTimeStamp(new Date()));
           newMap.put(pm_st_komentarze_columns_db[6], "");
           dataToInsert.add(newMap);
           }
        } else if (StringUtils.equals(action, REALIZATION_BUTTON)) {
            Map<String, Object> newMap = new HashMap<>();
            newMap.put(pm_st_komentarze_columns_db[0], processId);
            newMap.put(pm_st_komentarze_columns_db[1], activityId);
            newMap.put(pm_st_komentarze_columns_db[2], userName);
            newMap.put(pm_st_komentarze_columns_db[3], getActionID(action));
            newMap.put(pm_st_komentarze_columns_db[4], userName);
            newMap.put(pm_st_komentarze_columns_db[5], getTimeStamp(new Date()));
            newMap.put(pm_st_komentarze_columns_db[6], "");
            dataToInsert.add(newMap);
        } else if (StringUtils.equals(action, GO_BACK_BUTTON)) {
            Map<String, Object> newMap = new HashMap<>();
            newMap.put(pm_st_komentarze_columns_db[0], processId);
            newMap.put(pm_st_komentarze_columns_db[1], activityId);
            newMap.put(pm_st_komentarze_columns_db[2], userName);
            newMap.put(pm_st_komentarze_columns_db[3], getActionID(action));
            newMap.put(pm_st_komentarze_columns_db[4], goBackLogin);
            newMap.put(pm_st_komentarze_columns_db[5], getTimeStamp(new Date()));
            newMap.put(pm_st_komentarze_columns_db[6], "");
            dataToInsert.add(newMap);
        } else {
            Map<String, Object> newMap = new HashMap<>();
            newMap.put(pm_st_komentarze_columns_db[0], processId);
            newMap.put(pm_st_komentarze_columns_db[1], activityId);
            newMap.put(pm_st_komentarze_columns_db[2], userName);
            newMap.put(pm_st_komentarze_columns_db[3], getActionID(action));
            newMap.put(pm_st_komentarze_columns_db[4], "");
            newMap.put(pm_st_komentarze_columns_db[5], getTimeStamp(new Date()));
            newMap.put(pm_st_komentarze_columns_db[6], "");
            dataToInsert.add(newMap);
        }

    }

    // Creates a new formatter on each call and formats in the JVM's default time zone. The output
    // always has the fixed 19-character form yyyy-MM-dd HH:mm:ss and goes to the string date
    // column.
    private String getTimeStamp(Date date) {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStamp = dt.format(date);
        return timeStamp;
    }

    // Maps each button to a numeric action id held as a string, which the insert later parses to
    // an Integer. An action not listed keeps the plain Object created first, and a null action
    // throws NullPointerException at the switch.
    private Object getActionID(String action) {
        Object id = new Object();
        switch (action) {
            case (FORWARD_BUTTON):
                id = "2";
                break;
            /*ustawiam jak przy REALIZUJ*/
            case (FORWARD_REALIZATION_BUTTON):
                id = "8";
                break;
            case (REALIZATION_BUTTON):
                id = "8";
                break;
            /*ustawiam jak przy FORWARD_BUTTON*/
            case (SEND_BUTTON):
                id = "2";
                break;
            case (GO_BACK_BUTTON):
                id = "1";
                break;
            case (ACCEPT_BUTTON):
                id = "6";
                break;
            case (CANCEL_BUTTON):
                id = "7";
                break;
        }
        return id;
    }

    // Keeps a row only if its activity id equals the current one and its action id differs from
    // protectedActionId. tk_akcja_id must not be null, since equals is called on it.
    private List<Map<String, Object>> convertMapTableDataToDBTableData(List<Map<String, String>> rows, String activityId, String processId, Set<String> usersLoginsSet, String protectedActionId) {
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        for (Map<String, String> row : rows) {
            String commentActivityId = row.get(pm_st_v_komentarze_columns[0]);
            //sprawdzam jednocześnie czy adresat jest pusty lub tożsamy z wartością, która prowadzi do wszytskich adresatów/check if receiver is blank or equals to searched value
            String receivers = row.get(pm_st_v_komentarze_columns[6]);
            //*dodaję sprawdzenie, czy aktualizuję komentarze tylko tych rekordów, których akcja to nie PROTECTED_ACTION
            String actionId = row.get(pm_st_v_komentarze_columns[4]);
            if (StringUtils.equals(activityId, commentActivityId) && !(actionId.equals(protectedActionId))) {
                /*przypadek dodawania komentarza kiedy odbiorca to wszyscy*/
                if (StringUtils.equals(receivers, SEARCH_VALUE)) {
                    for (String login : usersLoginsSet) {
                        Map<String, Object> newMap = new HashMap<String, Object>();
                        newMap.put(pm_st_komentarze_columns_db[0], processId);
                        newMap.put(pm_st_komentarze_columns_db[1], activityId);
                        newMap.put(pm_st_komentarze_columns_db[2], row.get(pm_st_v_komentarze_columns[1]));
                        newMap.put(pm_st_komentarze_columns_db[3], row.get(pm_st_v_komentarze_columns[4]));
                        newMap.put(pm_st_komentarze_columns_db[4], login);
                        newMap.put(pm_st_komentarze_columns_db[5], row.get(pm_st_v_komentarze_columns[7]));
                        newMap.put(pm_st_komentarze_columns_db[6], row.get(pm_st_v_komentarze_columns[8]));
                        resultList.add(newMap);
                    }
                } /*przypadek z konkretnym adresatem */
                else if (!StringUtils.isBlank(receivers)) {
                    String recepientLogin = row.get(pm_st_v_komentarze_columns[5]);
                    Map<String, Object> newMap = new HashMap<String, Object>();
                    newMap.put(pm_st_komentarze_columns_db[0], processId);
                    newMap.put(pm_st_komentarze_columns_db[1], activityId);
                    newMap.put(pm_st_komentarze_columns_db[2], row.get(pm_st_v_komentarze_columns[1]));
                    newMap.put(pm_st_komentarze_columns_db[3], row.get(pm_st_v_komentarze_columns[4]));
                    newMap.put(pm_st_komentarze_columns_db[4], recepientLogin);
                    newMap.put(pm_st_komentarze_columns_db[5], row.get(pm_st_v_komentarze_columns[7]));
                    newMap.put(pm_st_komentarze_columns_db[6], row.get(pm_st_v_komentarze_columns[8]));
                    resultList.add(newMap);
                } /*przypadek bez adresatów, więc ogólny komentarz bez wskazania konkretnego odbiorcy */
                else {
                    Map<String, Object> newMap = new HashMap<String, Object>();
                    newMap.put(pm_st_komentarze_columns_db[0], processId);
                    newMap.put(pm_st_komentarze_columns_db[1], activityId);
                    newMap.put(pm_st_komentarze_columns_db[2], row.get(pm_st_v_komentarze_columns[1]));
                    newMap.put(pm_st_komentarze_columns_db[3], row.get(pm_st_v_komentarze_columns[4]));
                    newMap.put(pm_st_komentarze_columns_db[4], "");
                    newMap.put(pm_st_komentarze_columns_db[5], row.get(pm_st_v_komentarze_columns[7]));
                    newMap.put(pm_st_komentarze_columns_db[6], row.get(pm_st_v_komentarze_columns[8]));
                    resultList.add(newMap);
                }
            }
        }
        return resultList;
    }

    // Blanks each column key rather than removing it, so the keys stay in the returned context.
    private static void clearTableFromContext(Map<String, Object> contextMap, String... columns) {
        String emptyColumn = "";
        for (String column : columns) {
            contextMap.put(column, emptyColumn);
        }
    }

    // Deletes every row of this process and activity whose action differs from the protected id,
    // which is bound as a Long. With "10", rows with action 10 survive and all other old rows are
    // replaced by the insert that follows.
    private void removeDuplicateComments(String processId, String activityId, String protectedActionId) {
        String query = "delete from pm_st_komentarze where processid=:processid and activityid=:activityid and action<>:action";
        QueryExecutor executor = CufComponentFactory.getQueryExecutor();
        DMLQuery delete = new DMLQuery();
        delete.setQuery(query);
        delete.addParameter(new ParamValue("processid", processId, SqlTypes.STRING));
        delete.addParameter(new ParamValue("activityid", activityId, SqlTypes.STRING));
        delete.addParameter(new ParamValue("action", Long.valueOf(protectedActionId), SqlTypes.LONG));
        executor.executeUpdate(delete);
    }

    // Values arrive as strings from the row maps. Numeric types are parsed with valueOf, which
    // throws NumberFormatException on non-numeric text.
    private Object getValueConvertedToType(String type, Object value) {
        switch (type) {
            case "string":
                return (String) value;
            case "integer":
                return Integer.valueOf((String) value);
            case "double":
                return Double.valueOf((String) value);
            case "date":
                return new DateTime(value).toDate();
            case "long":
                return Long.valueOf((String) value);
            //zwracam jako string
            default:
                return (String) value;
        }
    }

    // Mirrors getValueConvertedToType, so the bound value and its declared SQL type agree; unknown
    // type names fall back to STRING in both.
    private SqlType getSqlType(String type) {
        switch (type) {
            case "string":
                return SqlTypes.STRING;
            case "integer":
                return SqlTypes.INTEGER;
            case "double":
                return SqlTypes.DOUBLE;
            case "date":
                return SqlTypes.DATE;
            case "long":
                return SqlTypes.LONG;
            default:
                return SqlTypes.STRING;
        }
    }


}
