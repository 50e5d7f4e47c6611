/*
 * Builds a correlated exists subquery on pm_document_indexes for one index and registers its bind
 * values in the shared parameter map.
 */
package com.valdador.pwfl.archive.search;

import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.search.FilterOperator;

import java.util.Map;

/** The value of one index compared by the operator (EQ unless given); ISNULL also holds for a missing value. */
public class SimpleIndexFilter implements IndexFilter {

    private final Long indexId;

    private final Object value;

    private final FilterOperator operator;

    public SimpleIndexFilter(Long indexId, Object value) {
        this(indexId, value, FilterOperator.EQ);
    }

    public SimpleIndexFilter(Long indexId, Object value, FilterOperator operator) {
        this.indexId = indexId;
        this.value = value;
        this.operator = operator;
    }

    @Override
    public String toSql(Map<String, Object> parameters) {
        // Names come from the map's current size, so filters that share one growing map get unique
        // names: an empty map yields i0 and v1, and the next filter then takes i2 and v3.
        String index = "i" + parameters.size();
        parameters.put(index, indexId);
        String exists = "exists (select 1 from pm_document_indexes di where di.document_id = pm_documents.id and di.index_id = :" + index;
        if (operator == FilterOperator.ISNULL) {
            // Only the index id is bound, since the negated subquery needs no value.
            return "not " + exists + " and di.value is not null)";
        }
        String param = "v" + parameters.size();
        parameters.put(param, IndexInfo.toText(value));
        // Every operator other than LIKE compares with =.
        return exists + " and di.value " + (operator == FilterOperator.LIKE ? "like" : "=") + " :" + param + ")";
    }
}
