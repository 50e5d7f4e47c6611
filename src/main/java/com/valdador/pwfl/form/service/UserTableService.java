/*
 * Loads pages of users from usertable, filtered by case-insensitive substrings of first name, last
 * name and user id, plus the matching total for the pager. load and countAll build the same where
 * clause through filtered, so the count matches the rows that load pages through.
 */
package com.valdador.pwfl.form.service;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.form.dto.user.UserDto;
import com.valdador.pwfl.form.util.object.PagingInfo;
import com.valdador.pwfl.form.util.object.SortInfo;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The users table of a task form: users filtered by names, one page at a time. */
@Service
public class UserTableService {

    /**
     * Maps the table's sort fields to columns. Only these column names can reach the order by
     * text, which is concatenated rather than bound.
     */
    private static final Map<String, String> SORT_COLUMNS = ImmutableMap.of("userName", "userid", "firstName", "firstname",
            "lastName", "lastname", "email", "email");

    @Autowired
    private SQLFinder sqlFinder;

    public List<UserDto> load(String firstName, String lastName, String userName, PagingInfo pagingInfo, SortInfo sortInfo) {
        // An unknown sort field falls back to userid.
        String column = SORT_COLUMNS.getOrDefault(sortInfo.getSort(), "userid");
        // Any direction other than DESC, ignoring case, sorts ascending.
        String direction = "DESC".equalsIgnoreCase(sortInfo.getDir()) ? "desc" : "asc";
        SQLBuilder builder = filtered("select userid, firstname, lastname, email from usertable", firstName, lastName, userName);
        // Paging uses bound values; for example, limit 20 with start 40 returns rows 41 to 60 of
        // the sorted result.
        builder.setQuery(builder.getQuery() + " order by " + column + " " + direction + " limit :limit offset :start");
        builder.setParameter("limit", pagingInfo.getLimit());
        builder.setParameter("start", pagingInfo.getStart());
        return sqlFinder.find(builder).stream().map(row -> new UserDto((String) row.get("userid"), (String) row.get("firstname"),
                (String) row.get("lastname"), (String) row.get("email"))).collect(Collectors.toList());
    }

    public long countAll(String firstName, String lastName, String userName) {
        SQLBuilder builder = filtered("select count(*) as total from usertable", firstName, lastName, userName);
        // The single count row is read through Number, so any numeric type the driver returns for
        // the total works.
        return ((Number) sqlFinder.find(builder).get(0).get("total")).longValue();
    }

    private SQLBuilder filtered(String select, String firstName, String lastName, String userName) {
        // where 1 = 1 lets every filter append with and, whether or not another filter came before
        // it.
        SQLBuilder builder = new SQLBuilder(select + " where 1 = 1");
        like(builder, "firstname", firstName);
        like(builder, "lastname", lastName);
        like(builder, "userid", userName);
        return builder;
    }

    private void like(SQLBuilder builder, String column, String value) {
        // Blank filters add nothing.
        if (StringUtils.isNotBlank(value)) {
            // The parameter is named after its column, so each filter binds its own value.
            // Example: a value of " Kow " becomes %kow%.
            builder.setQuery(builder.getQuery() + " and lower(" + column + ") like :" + column);
            builder.setParameter(column, "%" + value.trim().toLowerCase() + "%");
        }
    }
}
