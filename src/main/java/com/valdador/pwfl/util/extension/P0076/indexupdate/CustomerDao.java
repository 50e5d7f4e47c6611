/*
 * Loads customer records for a set of customer numbers from pm_st_klient in one query and returns
 * them keyed by customer number. findCustomers builds the query text with buildQueryBody and binds
 * the type and the id collection. It then passes the rows to convertToCustomersMap, which makes
 * one Customer per row through setCustomer.
 */
package com.valdador.pwfl.util.extension.P0076.indexupdate;

import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.SelectQuery;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.CufComponentFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CustomerDao {

    private static final Object CUSTOMER_TYPE = "O";
    private static final String CUSTOMER_TABLE = "pm_st_klient";
    private static final String[] CUSTOMER_TABLE_COLUMNS = { "nrsap", "nazwa", "nip", "kodpocztowy", "miasto", "ulica",
            "kraj", "typ"};

    private QueryExecutor queryExecutor = CufComponentFactory.getQueryExecutor();

    public Map<String, Customer> findCustomers(Set<String> customerIds) {
        // An empty set returns an empty immutable map without querying, which also avoids running
        // an IN clause with no values; a null set throws NullPointerException here.
        if (customerIds.isEmpty()) {
            return Collections.emptyMap();
        }
        SelectQuery query = new SelectQuery();
        query.setQuery(buildQueryBody());
        query.addScalar(CUSTOMER_TABLE_COLUMNS[0], SqlTypes.STRING);
        query.addScalar(CUSTOMER_TABLE_COLUMNS[1], SqlTypes.STRING);
        query.addScalar(CUSTOMER_TABLE_COLUMNS[2], SqlTypes.STRING);
        query.addScalar(CUSTOMER_TABLE_COLUMNS[3], SqlTypes.STRING);
        query.addScalar(CUSTOMER_TABLE_COLUMNS[4], SqlTypes.STRING);
        query.addScalar(CUSTOMER_TABLE_COLUMNS[5], SqlTypes.STRING);
        query.addScalar(CUSTOMER_TABLE_COLUMNS[6], SqlTypes.STRING);
        query.addScalar(CUSTOMER_TABLE_COLUMNS[7], SqlTypes.STRING);
        // The parameter names are the column names typ and nrsap, which match the placeholders
        // built by buildQueryBody, so only rows carrying the CUSTOMER_TYPE value are returned.
        query.addParameter(new ParamValue(CUSTOMER_TABLE_COLUMNS[7], CUSTOMER_TYPE, SqlTypes.STRING));
        query.addParameter(new ParamValue(CUSTOMER_TABLE_COLUMNS[0], customerIds, SqlTypes.COLLECTION));

        List<Map<String, Object>> queryResult = queryExecutor.list(query);
        return convertToCustomersMap(queryResult);
    }

    private String buildQueryBody() {
        String joinedColumnNames = StringUtils.join(CUSTOMER_TABLE_COLUMNS, ",");
        // The digits are minimum widths, not argument positions, and each column name is at least
        // as long as its width (typ for 1 and 2, nrsap for 3 and 4), so nothing is padded and the
        // result is typ=:typ and nrsap IN ( :nrsap ).
        String joinedConditions = String.format("%1s=:%2s and %3s IN ( :%4s )",
                CUSTOMER_TABLE_COLUMNS[7], CUSTOMER_TABLE_COLUMNS[7], CUSTOMER_TABLE_COLUMNS[0], CUSTOMER_TABLE_COLUMNS[0]);

        return new StringBuilder()
                .append("select ")
                .append(joinedColumnNames)
                .append(" from ")
                .append(CUSTOMER_TABLE)
                .append(" where ")
                .append(joinedConditions)
                .toString();

    }

    private Map<String, Customer> convertToCustomersMap(List<Map<String, Object>> customers) {
        Map<String, Customer> customerRegister = new HashMap<>();
        for (Map<String, Object> customerRow : customers) {
            Customer customer = setCustomer(customerRow);
            // Rows are keyed by nrsap, so a later row with the same number replaces an earlier
            // one, and requested ids without a matching row are simply absent from the map.
            customerRegister.put((String) customerRow.get(CUSTOMER_TABLE_COLUMNS[0]), customer);
        }
        return customerRegister;
    }

    private Customer setCustomer(Map<String, Object> resultsRow) {
        Customer customer = new Customer();
        // The typ column is read by the query but is not copied onto the Customer.
        customer.setId((String) resultsRow.get(CUSTOMER_TABLE_COLUMNS[0]));
        customer.setName((String) resultsRow.get(CUSTOMER_TABLE_COLUMNS[1]));
        customer.setNip((String) resultsRow.get(CUSTOMER_TABLE_COLUMNS[2]));
        customer.setZipcode((String) resultsRow.get(CUSTOMER_TABLE_COLUMNS[3]));
        customer.setTown((String) resultsRow.get(CUSTOMER_TABLE_COLUMNS[4]));
        customer.setStreet((String) resultsRow.get(CUSTOMER_TABLE_COLUMNS[5]));
        customer.setCountry((String) resultsRow.get(CUSTOMER_TABLE_COLUMNS[6]));
        return customer;
    }
}
