/*
 * Reads and writes the program's tables through Spring JDBC, taking the DataSource from the Spring
 * context on every call. Each query builds a fresh JdbcTemplate, and static row mappers turn the
 * result rows into the table beans. Ids arrive from the screens as strings and are parsed with
 * Long.valueOf before binding, so an id that is null or not a number throws NumberFormatException
 * before any SQL runs. Inserts go through insert, which returns the generated id.
 * AdavanceProcessSearch assembles one parameterised statement step by step, keeping its SQL text
 * and its params list in the same order, then runs a further query per result row for that
 * process's variables.
 */
package com.talrarex.database;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/** JDBC access to the program's database for the screens. */
public class DBManagement {

    private static final Logger log = Logger.getLogger(DBManagement.class);

    /**
     * FastDateFormat instances may be shared between threads, so this one pattern serves every
     * mapper that turns a timestamp into text.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Hands out a pooled connection from the context's DataSource. The caller owns it and is
     * expected to release it through CloseConnection.
     */
    public static Connection ConnectToDB() throws SQLException {
        return SpringContext.getBean(DataSource.class).getConnection();
    }

    /**
     * Closes quietly: a null connection is ignored and a failing close is only logged, so it can
     * sit in a finally block without masking an earlier exception.
     */
    public static void CloseConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * A new template per call only wraps the shared DataSource. Each statement run through it
     * borrows a connection and gives it back when done, so callers never close anything.
     */
    private static JdbcTemplate jdbc() {
        return new JdbcTemplate(SpringContext.getBean(DataSource.class));
    }

    /**
     * Returns the class's indexes in id order, or an empty list when the class has none.
     */
    public ArrayList<IndexTable> GetAllIndecies(String docClassId) {
        return new ArrayList<>(jdbc().query("SELECT id, docclass_id, name, type FROM pm_docclass_indexes WHERE docclass_id = ? ORDER BY id",
                DBManagement::indexTable, Long.valueOf(docClassId)));
    }

    /**
     * The query returns a list and findFirst picks from it, so an unknown id gives null rather
     * than an exception.
     */
    public IndexTable getIndex(String indexId) {
        return jdbc().query("SELECT id, docclass_id, name, type FROM pm_docclass_indexes WHERE id = ?",
                DBManagement::indexTable, Long.valueOf(indexId)).stream().findFirst().orElse(null);
    }

    /**
     * The shared mapper of both index queries. Their column lists must contain these four names.
     */
    private static IndexTable indexTable(ResultSet rs, int row) throws SQLException {
        IndexTable index = new IndexTable();
        index.setId(rs.getLong("id"));
        index.setDocclassId(rs.getLong("docclass_id"));
        index.setIndexName(rs.getString("name"));
        index.setIndexType(rs.getString("type"));
        return index;
    }

    /**
     * The index path is not a column of the table. It is the "index" subfolder of the folder that
     * the archive storage service gives for the class id, so the id has to be set before the path
     * is built. An unknown id gives null.
     */
    public static DocClassTable getDocClass(String docClassId) {
        return jdbc().query("SELECT id, name FROM pm_docclasses WHERE id = ?", (rs, row) -> {
            DocClassTable docClass = new DocClassTable();
            docClass.setId(rs.getLong("id"));
            docClass.setDocClassName(rs.getString("name"));
            docClass.setDocClassIndexPath(new File(ServiceFactory.getArchiveStorageService()
                    .getDocumentClassFolder(docClass.getId()), "index").getPath());
            return docClass;
        }, Long.valueOf(docClassId)).stream().findFirst().orElse(null);
    }

    /** The class's actions run on the event. */
    public ArrayList<ActionTable> GetActionsByType(String docClassId, String eventType) {
        // The source column holds the event type, so only the actions fired by that event are
        // returned, ordered by id.
        return new ArrayList<>(jdbc().query("SELECT * FROM pm_docclass_actions WHERE docclass_id = ? AND source = ? ORDER BY id",
                DBManagement::actionTable, Long.valueOf(docClassId), eventType));
    }

    public ArrayList<ActionTable> GetActions(String docClassId) {
        return new ArrayList<>(jdbc().query("SELECT * FROM pm_docclass_actions WHERE docclass_id = ? ORDER BY id",
                DBManagement::actionTable, Long.valueOf(docClassId)));
    }

    /**
     * Returns null when no action has the id.
     */
    public ActionTable getAction(String actionId) {
        return jdbc().query("SELECT * FROM pm_docclass_actions WHERE id = ?", DBManagement::actionTable, Long.valueOf(actionId))
                .stream().findFirst().orElse(null);
    }

    /**
     * rs.getBoolean turns a SQL NULL into false, so invokeForNewVersion is never null on a loaded
     * action.
     */
    private static ActionTable actionTable(ResultSet rs, int row) throws SQLException {
        ActionTable action = new ActionTable();
        action.setId(rs.getLong("id"));
        action.setDocclassId(rs.getLong("docclass_id"));
        action.setActionName(rs.getString("name"));
        action.setActionSource(rs.getString("source"));
        action.setActionType(rs.getString("type"));
        action.setActionValue(rs.getString("value"));
        action.setActionValue2(rs.getString("value2"));
        action.setInvokeForNewVersion(rs.getBoolean("invoke_for_new_version"));
        return action;
    }

    /**
     * Overwrites every editable column of the row whose id matches the bean. A null
     * invokeForNewVersion is stored as false. An id that matches no row updates nothing and raises
     * no error.
     */
    public void changeAction(ActionTable action) {
        jdbc().update("UPDATE pm_docclass_actions SET name = ?, source = ?, type = ?, value = ?, value2 = ?, invoke_for_new_version = ? WHERE id = ?",
                action.getActionName(), action.getActionSource(), action.getActionType(), action.getActionValue(),
                action.getActionValue2(), Boolean.TRUE.equals(action.getInvokeForNewVersion()), action.getId());
    }

    /**
     * max over an empty table yields NULL, which queryForObject returns as null, so a caller
     * computing the next order from this value must handle null first.
     */
    public Long getMaxOrderDocClass() {
        return jdbc().queryForObject("SELECT max(order_id) FROM pm_docclasses", Long.class);
    }

    /** The document with its newest file and index values, null when the condition (SQL after the keys) hides it. */
    public DocumentData GetDocument(String docClassId, String documentId, String condition) {
        // The join keeps only the file version flagged newest, so a document with no newest
        // version is not found. condition is appended verbatim after the two bound keys and
        // therefore has to start with a connective such as AND; a null condition appends nothing.
        List<DocumentData> documents = jdbc().query("SELECT pm_documents.id, pm_documents.docclass_id, pm_documents.create_date,"
                + " pm_documents.expiration_date, f.id AS file_id FROM pm_documents JOIN pm_file_versions f"
                + " ON f.document_id = pm_documents.id AND f.newest WHERE pm_documents.id = ? AND pm_documents.docclass_id = ? "
                + StringUtils.defaultString(condition), (rs, row) -> {
                    DocumentData document = new DocumentData();
                    document.setLDocumentId(rs.getLong("id"));
                    document.setLDocClassId(rs.getLong("docclass_id"));
                    document.setLFileId(rs.getLong("file_id"));
                    document.setSDocumentDate(DATE_FORMAT.format(rs.getTimestamp("create_date")));
                    // create_date is formatted directly. Only the expiration date may be NULL, and
                    // a NULL expiration becomes an empty string.
                    Timestamp expiration = rs.getTimestamp("expiration_date");
                    document.setSExpiretionDate(expiration == null ? "" : DATE_FORMAT.format(expiration));
                    return document;
                }, Long.valueOf(documentId), Long.valueOf(docClassId));
        // If the join yields several rows, only the first one is used.
        if (documents.isEmpty()) {
            return null;
        }
        DocumentData document = documents.get(0);
        // Index values come from a second query, ordered by index id. The inner join leaves out
        // any index the document has no value for.
        document.setAlIndecies(jdbc().query("SELECT i.id, i.name, di.value FROM pm_docclass_indexes i JOIN pm_document_indexes di"
                + " ON di.index_id = i.id WHERE di.document_id = ? ORDER BY i.id",
                (rs, row) -> new IndexData(rs.getLong("id"), rs.getString("name"), rs.getString("value")), document.getLDocumentId()));
        return document;
    }

    /**
     * Each user and group holding a right: name, whether a group, and whether one of the rights named is among its
     * rights.
     */
    public List<Object[]> GetRightHolders(String... rightNames) {
        // Builds one lower(?) placeholder per right name, so n names bind n parameters; for
        // example, two names give "lower(?), lower(?)".
        String names = Arrays.stream(rightNames).map(name -> "lower(?)").collect(Collectors.joining(", "));
        // For each holder, bool_or over its rows is true when any of its right names matches a
        // given name, ignoring case. Users come before groups because false sorts before true,
        // then holders are ordered by id.
        return jdbc().query("SELECT user_id, is_group, bool_or(lower(right_name) IN (" + names + ")) AS own FROM pm_rights"
                + " GROUP BY user_id, is_group ORDER BY is_group, user_id",
                (rs, row) -> new Object[] {rs.getString("user_id"), rs.getBoolean("is_group"), rs.getBoolean("own")},
                (Object[]) rightNames);
    }

    /** A setting of the process definition, or of one of its activities; null when it is not set. */
    public String GetProcessData(String processDefId, String activityDefId, String name) {
        // An empty activity id stands for the process level, so a null activityDefId reads the
        // definition's own setting. When several rows match, the first is returned.
        return jdbc().queryForList("SELECT value FROM pm_processsettings WHERE processdefid = ? AND activitydefid = ? AND name = ?",
                String.class, processDefId, StringUtils.defaultString(activityDefId), name).stream().findFirst().orElse(null);
    }

    /**
     * Returns null when no view has the id.
     */
    public UserSearchViewTable getUserSearchView(String viewId) {
        return jdbc().query("SELECT * FROM pm_usersearchviews WHERE id = ?", (rs, row) -> {
            UserSearchViewTable view = new UserSearchViewTable();
            view.setId(rs.getLong("id"));
            view.setViewName(rs.getString("viewname"));
            view.setViewDescr(rs.getString("viewdescr"));
            view.setUserName(rs.getString("username"));
            view.setShowFormOnResult(rs.getString("showformonresult"));
            view.setShowSearchResultOnResult(rs.getString("showsearchresultonresult"));
            view.setSqlQuery(rs.getString("sqlquery"));
            return view;
        }, Long.valueOf(viewId)).stream().findFirst().orElse(null);
    }

    /**
     * Returns the generated id. The bean's id field is neither read nor set.
     */
    public long addUserSearchView(UserSearchViewTable view) {
        return insert("INSERT INTO pm_usersearchviews (viewname, viewdescr, username, showformonresult, showsearchresultonresult,"
                + " sqlquery) VALUES (?, ?, ?, ?, ?, ?)", view.getViewName(), view.getViewDescr(), view.getUserName(),
                view.getShowFormOnResult(), view.getShowSearchResultOnResult(), view.getSqlQuery());
    }

    /**
     * Returns the rows in id order, or an empty list when the view has none. The variable's id
     * column is not copied into the bean.
     */
    public List<AdvanceSearchVariableTable> getUserSearchViewVariables(String viewId) {
        return jdbc().query("SELECT * FROM pm_usersearchview_variables WHERE viewid = ? ORDER BY id", (rs, row) -> {
            AdvanceSearchVariableTable variable = new AdvanceSearchVariableTable();
            variable.setName(rs.getString("name"));
            variable.setValue(rs.getString("value"));
            variable.setValue2(rs.getString("value2"));
            variable.setSortType(rs.getString("sorttype"));
            variable.setPosition(rs.getString("position"));
            variable.setActive(rs.getString("active"));
            variable.setUppercase(rs.getString("uppercase"));
            return variable;
        }, Long.valueOf(viewId));
    }

    /** Whether the view is the user's or shared with the user, everybody ("*") or one of the user's groups. */
    public boolean isUserSearchViewAvailable(String viewId, String userName) {
        // A single boolean query. The owner check compares names ignoring case, while a user share
        // must match the name exactly or the "*" entry. A group share matches when the user is a
        // member of a group with that group id. The view id is bound twice and the user name three
        // times, in the order the placeholders appear.
        return jdbc().queryForObject("SELECT EXISTS (SELECT 1 FROM pm_usersearchviews WHERE id = ? AND lower(username) = lower(?))"
                + " OR EXISTS (SELECT 1 FROM pm_usersearchview_protections s WHERE s.viewid = ? AND (NOT s.isgroup AND s.userid IN (?, '*')"
                + " OR s.isgroup AND s.userid IN (SELECT g.groupid FROM grouptable g JOIN groupuser gu ON gu.groupid = g.objectid"
                + " JOIN usertable u ON u.objectid = gu.userid WHERE u.userid = ?)))", Boolean.class,
                Long.valueOf(viewId), userName, Long.valueOf(viewId), userName, userName);
    }

    /**
     * Runs the same search over all process definitions by passing null for processDefId.
     */
    public List<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, int count, int offset,
            int sortOrderType, String sortColumnName, Vector columnNames, boolean checkProcessesRight, boolean filterSearch,
            VariableListForm[] filterVariables, boolean onlyRunning, boolean onlyUserTasks, boolean newestFirst) {
        return AdavanceProcessSearch(variables, userName, count, offset, sortOrderType, sortColumnName, columnNames,
                checkProcessesRight, filterSearch, filterVariables, onlyRunning, onlyUserTasks, newestFirst, null);
    }

    /**
     * The processes whose variables meet the conditions of the variables with a value ("*" stands for any characters,
     * a second value makes a range, upperCase "on" ignores case) and, with filterSearch, of the filter lines; only of the
     * definitions the user may view when checkProcessesRight, and of processDefId when given. The shown variables
     * (active "on") are added to columnNames in their positions' order and give each row's values. The rows are sorted by
     * sortColumnName (descending when sortOrderType is 1), else by the variables' sortType ("asc", "desc"), then by their
     * start; count (when above 0) rows from offset.
     */
    @SuppressWarnings("unchecked")
    public List<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, int count, int offset,
            int sortOrderType, String sortColumnName, Vector columnNames, boolean checkProcessesRight, boolean filterSearch,
            VariableListForm[] filterVariables, boolean onlyRunning, boolean onlyUserTasks, boolean newestFirst, String processDefId) {
        // This subquery finds the user's open activities in the current row's process p. It serves
        // both to pick the activity a row links to and, with onlyUserTasks, as a filter, and each
        // use binds userName once.
        String userActivity = "SELECT a.id FROM activities a JOIN assignmentstable s ON s.activity = a.oid JOIN activitystates st"
                + " ON st.oid = a.state WHERE a.processid = p.id AND st.keyvalue LIKE 'open%' AND s.resourceid = ?";
        // activityid is the earliest activated open activity assigned to the user, or NULL. Its
        // placeholder is the first in the statement, which is why params starts with the user
        // name.
        StringBuilder sql = new StringBuilder("SELECT p.id, p.name, (" + userActivity + " ORDER BY a.activated LIMIT 1) AS activityid"
                + " FROM processes p JOIN processdefinitions d ON d.oid = p.processdefinition JOIN processstates ps ON ps.oid = p.state"
                + " WHERE 1 = 1");
        // Every later step appends its placeholders to sql and their values to params in the same
        // order. Breaking this order shifts all the bindings.
        List<Object> params = new ArrayList<>(Collections.singletonList(userName));
        // Drops null or nameless entries and orders the rest by position. A missing or non-numeric
        // position sorts last through Integer.MAX_VALUE. This order drives both the ORDER BY and
        // the shown columns.
        List<AdvanceVariableForm> searchVariables = Arrays.stream(variables)
                .filter(v -> v != null && StringUtils.isNotBlank(v.getName()))
                .sorted(Comparator.comparingInt(v -> NumberUtils.toInt(v.getPosition(), Integer.MAX_VALUE)))
                .collect(Collectors.toList());
        for (AdvanceVariableForm variable : searchVariables) {
            // Only variables with a value restrict the result. The others may still sort the rows
            // or be shown.
            if (StringUtils.isNotBlank(variable.getValue())) {
                addVariableCondition(sql, params, variable.getName(), variable.getValue(), variable.getValue2(), isOn(variable.getUpperCase()));
            }
        }
        // Filter lines are matched case-sensitively, with "*" as a wildcard and never as a range.
        if (filterSearch && filterVariables != null) {
            for (VariableListForm line : filterVariables) {
                if (line != null && StringUtils.isNotBlank(line.getVarID()) && StringUtils.isNotBlank(line.getVarValue())) {
                    addVariableCondition(sql, params, line.getVarID(), line.getVarValue(), null, false);
                }
            }
        }
        if (checkProcessesRight) {
            // Checks the view right of every distinct definition id in Java, making one
            // Authorization call per definition. A CheckRight result of 0 counts as allowed.
            List<String> allowed = jdbc().queryForList("SELECT DISTINCT processdefinitionid FROM processdefinitions", String.class)
                    .stream().filter(id -> Authorization.CheckRight("System.Workflow.Processes.view." + id, userName, false) == 0)
                    .collect(Collectors.toList());
            // With no allowed definition, 1 = 0 returns no rows, because an empty IN list would
            // not be valid SQL. Otherwise there is one placeholder per allowed id.
            sql.append(allowed.isEmpty() ? " AND 1 = 0" : " AND d.processdefinitionid IN ("
                    + allowed.stream().map(id -> "?").collect(Collectors.joining(", ")) + ")");
            params.addAll(allowed);
        }
        if (processDefId != null) {
            sql.append(" AND d.processdefinitionid = ?");
            params.add(processDefId);
        }
        if (onlyRunning) {
            sql.append(" AND ps.keyvalue LIKE 'open%'");
        }
        if (onlyUserTasks) {
            sql.append(" AND EXISTS (" + userActivity + ")");
            params.add(userName);
        }
        // Every ordering ends with the process creation time, so rows with equal sort values still
        // come in a fixed order.
        sql.append(" ORDER BY ");
        // A correlated subquery giving one named variable's value. The name is bound at every use.
        String variableValue = "(SELECT v.vvalue FROM processdata v WHERE v.processid = p.id AND v.name = ?)";
        if (StringUtils.isNotBlank(sortColumnName)) {
            // A sortOrderType of 1 sorts descending; any other number sorts ascending. A given
            // sortColumnName replaces the variables' own sort types.
            sql.append(variableValue + (sortOrderType == 1 ? " DESC, " : ", "));
            params.add(sortColumnName);
        } else {
            for (AdvanceVariableForm variable : searchVariables) {
                // A sortType enters the SQL only after it has matched asc or desc, so any other
                // value adds nothing.
                if ("asc".equalsIgnoreCase(variable.getSortType()) || "desc".equalsIgnoreCase(variable.getSortType())) {
                    sql.append(variableValue + " " + variable.getSortType().toUpperCase() + ", ");
                    params.add(variable.getName());
                }
            }
        }
        sql.append(newestFirst ? "p.created DESC" : "p.created");
        // A count of 0 or below returns every row, and an offset of 0 or below starts at the first
        // row.
        if (count > 0) {
            sql.append(" LIMIT ?");
            params.add(count);
        }
        if (offset > 0) {
            sql.append(" OFFSET ?");
            params.add(offset);
        }
        // The shown columns are the variables whose active flag is "on" or "true", in position
        // order. They are appended to the caller's columnNames, which keeps any names it already
        // held.
        List<String> shown = searchVariables.stream().filter(v -> isOn(v.getActive())).map(AdvanceVariableForm::getName)
                .collect(Collectors.toList());
        columnNames.addAll(shown);
        // Each result row runs another query for all of its process's variables, so a page of n
        // rows costs n + 1 statements.
        return jdbc().query(sql.toString(), (rs, row) -> {
            String processId = rs.getString("id");
            String activityId = rs.getString("activityid");
            // The name is HTML-escaped because it is placed inside the link markup.
            String name = StringEscapeUtils.escapeHtml4(rs.getString("name"));
            Map<String, String> values = new LinkedHashMap<>();
            Map<String, String> context = new LinkedHashMap<>();
            jdbc().query("SELECT name, vclass, vvalue FROM processdata WHERE processid = ?", rsv -> {
                String value = rsv.getString("vvalue");
                // A variable whose class is java.util.Date holds epoch milliseconds as text and is
                // shown in the shared format. Long.parseLong throws if such a value is not a
                // number.
                context.put(rsv.getString("name"), value != null && Date.class.getName().equals(rsv.getString("vclass"))
                        ? DATE_FORMAT.format(Long.parseLong(value)) : value);
            }, processId);
            // Every shown column gets a key in the same order, and a variable the process lacks
            // maps to null.
            shown.forEach(variable -> values.put(variable, context.get(variable)));
            // A row with an open activity of the user links to that activity, and any other row
            // links to the process history.
            String link = activityId != null ? "<a href=\"ProcesActivity.do?activityId=" + activityId + "&processKey=" + processId + "\">"
                    : "<a href=\"ShowProcessHistory.do?ProcessId=" + processId + "\">";
            return new AdvanceSearchResult(processId, activityId, link + name + "</a>", values);
        }, params.toArray());
    }

    /**
     * Adds one EXISTS subquery per condition. It binds the variable name first and then one or two
     * values, so the values follow the placeholders in order.
     */
    private static void addVariableCondition(StringBuilder sql, List<Object> params, String name, String value, String value2,
            boolean ignoreCase) {
        String column = ignoreCase ? "upper(v.vvalue)" : "v.vvalue";
        String param = ignoreCase ? "upper(?)" : "?";
        sql.append(" AND EXISTS (SELECT 1 FROM processdata v WHERE v.processid = p.id AND v.name = ? AND " + column);
        params.add(name);
        // A non-blank second value makes an inclusive range; for example, bounds A and C match B.
        // The "*" wildcard is not applied to range bounds.
        if (StringUtils.isNotBlank(value2)) {
            sql.append(" BETWEEN " + param + " AND " + param + ")");
            params.add(value);
            params.add(value2);
        } else {
            sql.append(" LIKE " + param + ")");
            // "*" becomes the SQL wildcard, so "ab*" matches "abc". A value without "*" is
            // compared through LIKE, so any "%" or "_" in it still act as wildcards.
            params.add(value.replace('*', '%'));
        }
    }

    private static boolean isOn(String flag) {
        // Checkbox values arrive as "on", and "true" is accepted too. null and every other value
        // count as off.
        return "on".equalsIgnoreCase(flag) || "true".equalsIgnoreCase(flag);
    }

    /** The user's reports of the access type. */
    public ArrayList<ReportsTable> GetAllReportsForUserWithType(String userName, String reportAccess) {
        // Returns only the user's own reports of that access type, sorted by report name.
        return new ArrayList<>(jdbc().query("SELECT * FROM pm_reports WHERE username = ? AND reportaccess = ? ORDER BY reportname",
                DBManagement::reportsTable, userName, reportAccess));
    }

    public ReportsTable getReport(String reportId) {
        return jdbc().query("SELECT * FROM pm_reports WHERE id = ?", DBManagement::reportsTable, Long.valueOf(reportId))
                .stream().findFirst().orElse(null);
    }

    /**
     * viewid is read with getObject so that a NULL stays null instead of becoming 0. The cast
     * expects the driver to return a Long for that column.
     */
    private static ReportsTable reportsTable(ResultSet rs, int row) throws SQLException {
        ReportsTable report = new ReportsTable((Long) rs.getObject("viewid"), rs.getString("reportname"), rs.getString("reportdescr"),
                rs.getString("reportaccess"), rs.getString("username"), rs.getString("showformonresult"), rs.getString("canfilterresult"));
        report.setId(rs.getLong("id"));
        report.setReportType(rs.getString("reporttype"));
        report.setReportDefinitionPath(rs.getString("reportdefinitionpath"));
        return report;
    }

    /**
     * Returns the generated id of the new report. The bean's id is not set.
     */
    public long addReport(ReportsTable report) {
        return insert("INSERT INTO pm_reports (viewid, reportname, reportdescr, reportaccess, username, showformonresult,"
                + " canfilterresult, reporttype, reportdefinitionpath) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", report.getViewId(),
                report.getReportName(), report.getReportDescr(), report.getReportAccess(), report.getUserName(),
                report.getShowFormOnResult(), report.getCanFilterResult(), report.getReportType(), report.getReportDefinitionPath());
    }

    /**
     * username is not in the SET list, so a report's owner never changes here. The row is matched
     * by the bean's id.
     */
    public void changeReport(ReportsTable report) {
        jdbc().update("UPDATE pm_reports SET viewid = ?, reportname = ?, reportdescr = ?, reportaccess = ?, showformonresult = ?,"
                + " canfilterresult = ?, reporttype = ?, reportdefinitionpath = ? WHERE id = ?", report.getViewId(),
                report.getReportName(), report.getReportDescr(), report.getReportAccess(), report.getShowFormOnResult(),
                report.getCanFilterResult(), report.getReportType(), report.getReportDefinitionPath(), report.getId());
    }

    /**
     * Removes every variable row of the report. A report without variables is left unchanged.
     */
    public void deleteReportVariables(String reportId) {
        jdbc().update("DELETE FROM pm_report_variables WHERE reportid = ?", Long.valueOf(reportId));
    }

    /** The new variable's id, or -1 when it could not be saved. */
    public long addReportVariable(ReportVariableTable variable) {
        // The report id is parsed inside the try, so a non-numeric id, like a failing insert, is
        // logged and gives -1.
        try {
            return insert("INSERT INTO pm_report_variables (reportid, name, viewname, sorttype, position, active, grouped, sumvalue,"
                    + " avgvalue, minvalue, maxvalue, countvalue) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    Long.valueOf(variable.getReportId()), variable.getName(), variable.getViewname(), variable.getSortType(),
                    variable.getPosition(), variable.getActive(), variable.getGrouped(), variable.getSum(), variable.getAvg(),
                    variable.getMin(), variable.getMax(), variable.getCount());
        } catch (DataAccessException | NumberFormatException e) {
            log.error(e.getMessage(), e);
            return -1;
        }
    }

    public void addReportListVariableValue(ReportListVariableValueTable value) {
        // Inserts the row without reading any generated key.
        jdbc().update("INSERT INTO pm_report_list_values (reportvariableid, valueid, valuedisplay) VALUES (?, ?, ?)",
                value.getReportVariableId(), value.getValueId(), value.getValueDisplay());
    }

    /**
     * Binds the values with setObject as positional parameters in the order given, and asks the
     * driver to return the generated "id" column. That key becomes the result, so the insert must
     * produce one.
     */
    private static long insert(String sql, Object... values) {
        KeyHolder keys = new GeneratedKeyHolder();
        jdbc().update(connection -> {
            PreparedStatement statement = connection.prepareStatement(sql, new String[] {"id"});
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            return statement;
        }, keys);
        return keys.getKey().longValue();
    }
}
