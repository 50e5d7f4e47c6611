// Stand-in for the component library's user data chooser (com.valdador.cuf): the program's active users, filtered, sorted and paged.
package com.valdador.cuf.form.datachooser;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows: userName, firstName, lastName, fullName, email. Custom keys: "roles" (a role id "package:process:participant")
 * keeps the users holding that role; "filterBy" (comma-separated row keys, default userName and fullName) names
 * the values that must contain the text searched for (ignoring case).
 */
public class UserChooser implements DataChooser {

    private static final String QUERY_CRITERION = "GetDataChooserContentServlet_parameter_query";

    @Override
    public List<Map<String, String>> getDataChooserResult(int start, int limit, String orderProperty, String orderDir,
            Map<String, String> criteria, Map<String, String> customKeys) {
        List<Map<String, String>> rows = rows(criteria, customKeys);
        String property = StringUtils.defaultIfBlank(orderProperty, "userName");
        Comparator<Map<String, String>> order = Comparator.comparing(row -> StringUtils.defaultString(row.get(property)).toLowerCase());
        rows.sort("DESC".equalsIgnoreCase(orderDir) ? order.reversed() : order);
        int from = Math.min(Math.max(start, 0), rows.size());
        return new ArrayList<>(rows.subList(from, limit > 0 ? Math.min(from + limit, rows.size()) : rows.size()));
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> criteria, Map<String, String> customKeys) {
        return rows(criteria, customKeys).size();
    }

    private List<Map<String, String>> rows(Map<String, String> criteria, Map<String, String> customKeys) {
        List<User> users;
        String roleId = customKeys == null ? null : customKeys.get("roles");
        if (StringUtils.isBlank(roleId)) {
            users = FinderFactory.getUserFinder().getAll();
        } else {
            String[] parts = roleId.split(":", 3);
            Role role = parts.length < 3 ? null : ServiceFactory.getRoleService().getRole(parts[0], parts[1], parts[2]);
            users = role == null ? Collections.emptyList() : FinderFactory.getUserFinder().findByRoleId(role.getId());
        }
        String text = StringUtils.trimToEmpty(criteria == null ? null : criteria.get(QUERY_CRITERION)).toLowerCase();
        String[] filterBy = StringUtils.defaultIfBlank(customKeys == null ? null : customKeys.get("filterBy"), "userName,fullName").split(",");
        return users.stream().filter(User::isActive).map(UserChooser::row).filter(row -> {
            for (String key : filterBy) {
                if (StringUtils.defaultString(row.get(key.trim())).toLowerCase().contains(text)) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
    }

    private static Map<String, String> row(User user) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("userName", user.getUserName());
        row.put("firstName", StringUtils.defaultString(user.getFirstName()));
        row.put("lastName", StringUtils.defaultString(user.getLastName()));
        row.put("fullName", user.getFullName());
        row.put("email", StringUtils.defaultString(user.getEmail()));
        return row;
    }
}
