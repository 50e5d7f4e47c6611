/*
 * Builds and runs a paged archive query in three steps. buildFromDynaForm collects the WHERE text,
 * its named parameters and an optional sort from the form. Callers may then add orders, a new page
 * or a file-id restriction. count and list then rebuild the same FROM and WHERE from the current
 * state and run them through NamedParameterJdbcTemplate, so a restriction applies only to calls
 * made after it was added. list reads one row per file version, then fetches the index values of
 * all found documents in one further query and attaches them to each document.
 */
package com.talrarex.database.files;

import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.struts.action.DynaActionForm;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The archive search over one document class: a row per version of a document's file. The search lines of the
 * form give the class (line 0), the index values looked for (joined as the class's logical connection says, "*"
 * as a wildcard), and the shown columns: indexes by id, then the additional columns by name.
 */
public class DocumentSearch {

    /**
     * This name is the table in the FROM clause and the column prefix in every generated SQL
     * string.
     */
    private static final String TABLE = "pm_documents";

    /**
     * Maps a form column key to its SQL expression and to the message key of its title. Shown
     * columns follow the additionalCols list, not this map's order.
     */
    private static final Map<String, String[]> ADDITIONAL_COLUMNS = new LinkedHashMap<>();

    static {
        ADDITIONAL_COLUMNS.put("date", new String[] {"pm_file_versions.upload_date", "Data_archiwizacji"});
        ADDITIONAL_COLUMNS.put("owner", new String[] {TABLE + ".owner", "Wlasciciel"});
        ADDITIONAL_COLUMNS.put("state", new String[] {"pm_file_versions.state", "Stan"});
        ADDITIONAL_COLUMNS.put("fileVersions.version", new String[] {"pm_file_versions.version", "Wersja"});
        ADDITIONAL_COLUMNS.put("fileVersions.checkout_date", new String[] {"pm_file_versions.checkout_date", "Data_pobrania_do_zmiany"});
        ADDITIONAL_COLUMNS.put("fileVersions.checkout_user", new String[] {"pm_file_versions.checkout_user", "Pobrany_przez"});
        ADDITIONAL_COLUMNS.put("fileVersions.comment", new String[] {"pm_file_versions.comment", "Komentarz"});
    }

    /**
     * buildFromDynaForm starts this with " WHERE "; later restrictions only append " AND ...", so
     * they rely on that start.
     */
    private final StringBuilder where = new StringBuilder();

    /**
     * Named values bound to both count and list.
     */
    private final MapSqlParameterSource parameters = new MapSqlParameterSource();

    /**
     * ORDER BY items kept in the order they were added, so the form's sort column comes before any
     * that callers add later.
     */
    private final List<String> orders = new ArrayList<>();

    private String userName;

    /**
     * Copied onto every listed document.
     */
    private long rights;

    /**
     * A limit of 0 means no LIMIT and no OFFSET.
     */
    private int limit;

    private int offset;

    public static DocumentSearch buildFromDynaForm(DynaActionForm form, String userName, long rights, int sortOrderType,
            int sortColumnNr, int pageSize, int offset, boolean export, List<String[]> additionalCols) {
        DocumentSearch search = new DocumentSearch();
        search.userName = userName;
        search.rights = rights;
        // An export reads every row, so the limit and offset are reset to 0.
        search.limit = export ? 0 : pageSize;
        search.offset = export ? 0 : offset;

        VariableListForm[] lines = (VariableListForm[]) form.get("lines");
        long docClassId = Long.parseLong(lines[0].VarValue);
        search.where.append(" WHERE ").append(TABLE).append(".docclass_id = :docClassId");
        search.parameters.addValue("docClassId", docClassId);

        // The class's logical connection decides how the index conditions are joined: OR in any
        // case gives OR, and anything else, null included, gives AND. queryForObject throws when
        // no class has the id.
        String connection = new NamedParameterJdbcTemplate(dataSource()).queryForObject(
                "SELECT logical_connection FROM pm_docclasses WHERE id = :docClassId", search.parameters, String.class);
        String junction = LogicOperator.OR.toString().equalsIgnoreCase(connection) ? " OR " : " AND ";
        List<String> conditions = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        // The scan stops at the first line without a name, so any lines after it are ignored.
        for (int i = 1; i < lines.length && lines[i].VarName != null; i++) {
            VariableListForm line = lines[i];
            boolean shown = "on".equalsIgnoreCase(line.VarShow);
            // Numeric names are index ids. Other names may be keys of the additional columns.
            if (StringUtils.isNumeric(line.VarName)) {
                long indexId = Long.parseLong(line.VarName);
                String value = StringUtils.trimToEmpty(line.VarValue);
                if (!value.isEmpty()) {
                    String param = "v" + i;
                    // Both sides are lowercased, so case is ignored. With "*" the comparison
                    // becomes LIKE, so "inv*" finds "Invoice-1"; without it the test is equality.
                    boolean like = value.contains("*");
                    search.parameters.addValue(param, like ? value.replace("*", "%") : value);
                    // indexId was parsed as a long, so it is written into the text while the value
                    // itself is bound.
                    conditions.add("EXISTS (SELECT 1 FROM pm_document_indexes di WHERE di.document_id = " + TABLE + ".id AND di.index_id = "
                            + indexId + " AND lower(di.value) " + (like ? "LIKE" : "=") + " lower(:" + param + "))");
                }
                // A shown index adds a subquery column even without a search value, and its place
                // counts for sortColumnNr.
                if (shown) {
                    columns.add("(SELECT di.value FROM pm_document_indexes di WHERE di.document_id = " + TABLE + ".id AND di.index_id = " + indexId + ")");
                }
            } else if (shown && ADDITIONAL_COLUMNS.containsKey(line.VarName)) {
                String[] column = ADDITIONAL_COLUMNS.get(line.VarName);
                additionalCols.add(new String[] {line.VarName, MessageHelper.getMessage(column[1])});
            }
        }
        // Every entry of additionalCols, including any the caller passed in, must be a key of
        // ADDITIONAL_COLUMNS, because get(...)[0] throws on an unknown key.
        for (String[] additional : additionalCols) {
            columns.add(ADDITIONAL_COLUMNS.get(additional[0])[0]);
        }
        // The parentheses keep an OR junction from escaping the class restriction. With no
        // conditions, every document of the class is listed.
        if (!conditions.isEmpty()) {
            search.where.append(" AND (").append(String.join(junction, conditions)).append(")");
        }
        // Appends the protection SQL text from Authorization after the class and index conditions.
        search.where.append(Authorization.GetDocClassConditionProtection(" ", userName, String.valueOf(docClassId)));
        // sortColumnNr counts the shown columns from 1, index columns first. For example, two
        // shown indexes and one additional column make 3 sort by the additional column. A value of
        // 0 or one out of range adds no order.
        if (sortColumnNr > 0 && sortColumnNr <= columns.size()) {
            search.addOrder(sortOrderType, columns.get(sortColumnNr - 1));
        }
        return search;
    }

    private static DataSource dataSource() {
        return SpringContext.getBean(DataSource.class);
    }

    public String getIndexesTableName() {
        return TABLE;
    }

    /** Orders by the SQL expression, descending when the order type is 1. */
    public void addOrder(int orderType, String expression) {
        // The expression is SQL text added to ORDER BY as given.
        orders.add(expression + (orderType == 1 ? " DESC" : " ASC"));
    }

    /** A limit of 0 returns all rows. */
    public void addLimitOffset(int limit, int offset) {
        // Replaces the page set by buildFromDynaForm, even for an export.
        this.limit = limit;
        this.offset = offset;
    }

    public void addFileIdInRestriction(Collection<Long> fileIds) {
        // An empty collection becomes AND FALSE because an empty IN list is not valid SQL.
        // Otherwise NamedParameterJdbcTemplate expands the collection into one placeholder per id.
        if (fileIds.isEmpty()) {
            where.append(" AND FALSE");
        } else {
            where.append(" AND pm_file_versions.id IN (:fileIds)");
            parameters.addValue("fileIds", fileIds);
        }
    }

    private String from() {
        // Every file version of a document is joined, so a document with three versions gives
        // three rows unless the WHERE narrows them.
        return " FROM " + TABLE + " JOIN pm_file_versions ON pm_file_versions.document_id = " + TABLE + ".id" + where;
    }

    public int count() {
        // Counts the same rows that list reads, without order, limit or offset, and so gives the
        // total behind a paged result.
        return new NamedParameterJdbcTemplate(dataSource()).queryForObject("SELECT count(*)" + from(), parameters, Integer.class);
    }

    public List<ExtendedDocumentData> list() {
        NamedParameterJdbcTemplate jdbc = new NamedParameterJdbcTemplate(dataSource());
        // The limit and offset are ints written into the text. Without a limit, the offset is
        // dropped as well.
        String sql = "SELECT " + TABLE + ".id, " + TABLE + ".docclass_id, " + TABLE + ".owner, " + TABLE + ".expiration_date,"
                + " pm_file_versions.id AS file_id, pm_file_versions.upload_date, pm_file_versions.version, pm_file_versions.newest,"
                + " pm_file_versions.state, pm_file_versions.checkout_date, pm_file_versions.checkout_user, pm_file_versions.comment"
                + from() + (orders.isEmpty() ? "" : " ORDER BY " + String.join(", ", orders))
                + (limit > 0 ? " LIMIT " + limit + " OFFSET " + offset : "");
        List<ExtendedDocumentData> documents = jdbc.query(sql, parameters, (rs, row) -> {
            ExtendedDocumentData document = new ExtendedDocumentData();
            document.setLDocumentId(rs.getLong("id"));
            document.setLDocClassId(rs.getLong("docclass_id"));
            document.setLFileId(rs.getLong("file_id"));
            document.setLDocumentRights(rights);
            document.setCurrentUser(userName);
            document.setOwner(rs.getString("owner"));
            document.setDate(rs.getTimestamp("upload_date"));
            // The document's date is its version's upload date, kept both as a timestamp and as
            // formatted text.
            document.setSDocumentDate(DateFormatUtils.format(document.getDate(), "yyyy-MM-dd HH:mm:ss"));
            document.setSExpiretionDate(rs.getTimestamp("expiration_date") == null ? ""
                    : DateFormatUtils.format(rs.getTimestamp("expiration_date"), "yyyy-MM-dd HH:mm:ss"));
            // newest marks the row that is the document's current version.
            document.setNewest(rs.getBoolean("newest"));
            document.setState(rs.getString("state"));
            FileVersions versions = new FileVersions();
            versions.setVersion(rs.getInt("version"));
            // The state is set both on the document and on its version object.
            versions.setState(rs.getString("state"));
            versions.setCheckout_date(rs.getTimestamp("checkout_date"));
            versions.setCheckout_user(rs.getString("checkout_user"));
            versions.setComment(rs.getString("comment"));
            document.setFileVersions(versions);
            return document;
        });
        // Skipped for an empty result, because an empty IN list is not valid SQL.
        if (!documents.isEmpty()) {
            Map<Long, List<IndexData>> indexes = new HashMap<>();
            List<Long> ids = new ArrayList<>();
            // A document listed once per version adds its id several times; duplicate ids in the
            // IN list do not change the result.
            documents.forEach(document -> ids.add(document.getLDocumentId()));
            // One query covers all the documents instead of one per row. The values are grouped by
            // document id, each group in index id order.
            jdbc.query("SELECT di.document_id, i.id, i.name, di.value FROM pm_document_indexes di JOIN pm_docclass_indexes i"
                    + " ON i.id = di.index_id WHERE di.document_id IN (:ids) ORDER BY i.id", new MapSqlParameterSource("ids", ids), rs -> {
                        indexes.computeIfAbsent(rs.getLong("document_id"), id -> new ArrayList<>())
                                .add(new IndexData(rs.getLong("id"), rs.getString("name"), rs.getString("value")));
                    });
            // A document without index values gets an empty list, never null. Rows of the same
            // document share one list instance, so changing it on one row changes it on all of
            // them.
            documents.forEach(document -> document.setAlIndecies(indexes.getOrDefault(document.getLDocumentId(), new ArrayList<>())));
        }
        return documents;
    }
}
