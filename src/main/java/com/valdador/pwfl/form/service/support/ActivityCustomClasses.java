/*
 * Reads from pm_activity_classes the extension classes configured for one activity and one kind,
 * ordered by position, and turns each row into an immutable CustomClass. The array column of
 * parameters is converted to JSON text in the query and parsed into a list of strings here.
 */
package com.valdador.pwfl.form.service.support;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The extension classes configured for an activity (table pm_activity_classes), in their order: validators and
 * setters with their parameters, and the data choosers of form variables with their custom keys ("key=value").
 */
@Repository
public class ActivityCustomClasses {

    /**
     * Values of the kind column, passed as the kind argument of find.
     */
    public static final String VALIDATOR = "VALIDATOR";

    public static final String SETTER = "SETTER";

    public static final String DATACHOOSER = "DATACHOOSER";

    private static final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private SQLFinder sqlFinder;

    public List<CustomClass> find(String processDefId, String activityDefId, String kind) {
        // Ordering by id after position keeps rows with the same position in a stable order, and
        // array_to_json lets the array come back as plain text.
        SQLBuilder builder = new SQLBuilder("select classname, variableid, cast(array_to_json(parameters) as text) as parameters"
                + " from pm_activity_classes where processdefid = :processDefId and activitydefid = :activityDefId"
                + " and kind = :kind order by position, id");
        builder.setParameter("processDefId", processDefId);
        builder.setParameter("activityDefId", activityDefId);
        builder.setParameter("kind", kind);
        List<CustomClass> result = new ArrayList<>();
        for (Map<String, Object> row : sqlFinder.find(builder)) {
            result.add(new CustomClass((String) row.get("classname"), (String) row.get("variableid"),
                    readParameters((String) row.get("parameters"))));
        }
        return result;
    }

    private List<String> readParameters(String json) {
        try {
            // A read failure is rethrown unchecked, so find declares no exception.
            return mapper.readValue(json, new TypeReference<List<String>>() {});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Getter
    @AllArgsConstructor
    public static class CustomClass {

        /**
         * Fully qualified name, which callers instantiate by reflection.
         */
        private final String className;

        /**
         * The variable the class is configured for; FormService's validators and setters do not
         * read it.
         */
        private final String variableId;

        /**
         * Parameter ids in configured order; FormService resolves each one against the variables
         * by name.
         */
        private final List<String> parameters;
    }
}
