// Stand-in for the project-management bridge: hands out its services, which keep projects and tasks in the program's pm_mpp_* tables.
package com.valdador.plusprojectbridge;

import com.valdador.pwfl.util.SpringContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class PlusProjectBridge {

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> type) {
        return type.cast(services.computeIfAbsent(type, PlusProjectBridge::create));
    }

    /** JDBC over the program's database; it joins the transaction of the ServiceProvider's template. */
    public static JdbcTemplate getJdbcTemplate() {
        return new JdbcTemplate(SpringContext.getBean(DataSource.class));
    }

    private static Object create(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No bridge service " + type.getName(), e);
        }
    }
}
