/*
 * Finds archive documents with native SQL that returns document ids in the wanted order. It then
 * loads the entities for those ids in one multi-load and initializes any requested lazy
 * associations. Process and activity lookups order documents by their first attachment.
 * findByIndexes builds one WHERE clause from index filters and runs it twice: once as a count and
 * once for the sorted, paged ids, returning both as a CountedResult. All queries run in the
 * current transaction's session.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.archive.search.SimpleIndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/** Finds documents; the named associations (e.g. "documentClass") of the found documents are loaded. */
@Repository
@Transactional
public class DocumentFinder {

    @Autowired
    private SessionFactory sessionFactory;

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    public WfDocument getDocument(long documentId, long documentClassId) {
        WfDocument document = session().get(WfDocument.class, documentId);
        // Returns null both for an unknown id and for a document of another class, so a document
        // cannot be reached through the wrong class id.
        return document != null && document.getDocumentClassId() == documentClassId ? document : null;
    }

    public List<WfDocument> getDocumentsFromProcess(String processId, String... fetch) {
        // One document may have several attached file versions. Grouping by document gives one row
        // per document, and min(a.id) orders documents by their earliest attachment in the
        // process.
        return load(ids("SELECT f.document_id FROM pm_activity_documents a JOIN pm_file_versions f ON f.id = a.file_id"
                + " WHERE a.process_id = :process GROUP BY f.document_id ORDER BY min(a.id)", Collections.singletonMap("process", processId)), fetch);
    }

    public List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... fetch) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("process", processId);
        parameters.put("activity", activityId);
        // This is the process query narrowed to one activity, with the same grouping and ordering.
        return load(ids("SELECT f.document_id FROM pm_activity_documents a JOIN pm_file_versions f ON f.id = a.file_id"
                + " WHERE a.process_id = :process AND a.activity_id = :activity GROUP BY f.document_id ORDER BY min(a.id)", parameters), fetch);
    }

    /** Documents of the class whose indexes (by id) equal all the given values. */
    public CountedResult<WfDocument> findByIndexes(Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start, Integer limit) {
        // Each map entry becomes an equality filter on the index with that id, and an empty map
        // matches every document of the class. No associations are fetched on this path.
        List<IndexFilter> filters = indexes.entrySet().stream()
                .map(entry -> new SimpleIndexFilter(entry.getKey(), entry.getValue())).collect(Collectors.toList());
        return findByIndexes(documentClassId, filters, sorters, start, limit);
    }

    /** Documents of the class that match all filters; sorters name columns of pm_documents or their positions. */
    public CountedResult<WfDocument> findByIndexes(Long documentClassId, List<IndexFilter> filters, List<Sorter> sorters, Integer start, Integer limit, String... fetch) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("class", documentClassId);
        // This FROM and WHERE text is shared. Each filter appends its condition and puts its
        // parameters into the map, so the count query and the page query bind the same values.
        StringBuilder where = new StringBuilder(" FROM pm_documents WHERE pm_documents.docclass_id = :class");
        for (IndexFilter filter : filters) {
            where.append(" AND ").append(filter.toSql(parameters));
        }
        NativeQuery<?> count = session().createNativeQuery("SELECT count(*)" + where);
        parameters.forEach(count::setParameter);
        // The count ignores start and limit, so total is the number of all matching documents, not
        // just the size of the page.
        long total = ((BigInteger) count.uniqueResult()).longValue();

        List<String> order = new ArrayList<>();
        if (sorters != null) {
            for (Sorter sorter : sorters) {
                // A sort property may contain only letters, digits and underscores. Anything else
                // is rejected with IllegalArgumentException before it is placed into the SQL text.
                if (!sorter.getProperty().matches("\\w+")) {
                    throw new IllegalArgumentException("Niepoprawna kolumna sortowania: " + sorter.getProperty());
                }
                order.add(sorter.getProperty() + (sorter.getDirection() == SortDirection.DESC ? " DESC" : " ASC"));
            }
        }
        // The id is always the last sort key, so rows with equal sort values come in a fixed order
        // from one page to the next.
        order.add("pm_documents.id");
        String sql = "SELECT pm_documents.id" + where + " ORDER BY " + String.join(", ", order);
        // With limit 20 and start 40 the query gets LIMIT 20 OFFSET 40, which is the third page of
        // 20. A null limit or start leaves that clause out.
        if (limit != null) {
            sql += " LIMIT " + limit.intValue();
        }
        if (start != null) {
            sql += " OFFSET " + start.intValue();
        }
        return new CountedResult<>(load(ids(sql, parameters), fetch), total);
    }

    @SuppressWarnings("unchecked")
    private List<Long> ids(String sql, Map<String, Object> parameters) {
        NativeQuery<?> query = session().createNativeQuery(sql);
        parameters.forEach(query::setParameter);
        // The native query may return ids as any Number type, so each one is converted to long.
        return ((List<Number>) query.list()).stream().map(Number::longValue).collect(Collectors.toList());
    }

    private List<WfDocument> load(List<Long> ids, String... fetch) {
        // multiLoad returns the entities in the order of the given ids, which keeps the ordering
        // chosen in SQL.
        List<WfDocument> documents = session().byMultipleIds(WfDocument.class).multiLoad(ids);
        for (WfDocument document : documents) {
            for (String property : fetch) {
                // Only "documentClass" is recognized; any other fetch name does nothing.
                if ("documentClass".equals(property)) {
                    Hibernate.initialize(document.getDocumentClass());
                }
            }
        }
        return documents;
    }
}
