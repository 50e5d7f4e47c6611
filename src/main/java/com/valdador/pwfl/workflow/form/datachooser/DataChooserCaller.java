/*
 * Runs the data chooser of one form variable. It finds the activity's definition ids and picks the
 * chooser configured for the variable. It builds string criteria from the form context and the
 * search text, and parses the configured parameters. It then creates the chooser class by name and
 * asks it for one page and for the total count.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.form.service.support.ActivityCustomClasses;
import com.valdador.pwfl.form.service.support.ActivityCustomClasses.CustomClass;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.component.ComponentQueryData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Calls the data chooser configured for a variable of an activity's form (pm_activity_classes, kind DATACHOOSER):
 * the form's values are its criteria, the text searched for under the key the choosers read, and the configured
 * "key=value" parameters its custom keys.
 */
@Component
@Transactional(readOnly = true)
public class DataChooserCaller {

    private static final String QUERY_CRITERION = "GetDataChooserContentServlet_parameter_query";

    @Autowired
    private ActivityService activityService;

    @Autowired
    private ActivityCustomClasses customClasses;

    public DataChooserResult call(String variableId, String processId, String activityId, ComponentQueryData queryData,
            Map<String, Object> context) throws ReflectiveOperationException {
        Activity activity = activityService.getActivity(processId, activityId, "process", "process.processDefinition");
        List<CustomClass> configured = customClasses.find(activity.getProcess().getProcessDefinition().getProcessDefinitionId(),
                activity.getActivityDefinitionId(), ActivityCustomClasses.DATACHOOSER);
        // The first chooser configured for the variable wins; with none, the call fails with
        // IllegalArgumentException.
        CustomClass chooser = configured.stream().filter(custom -> variableId.equals(custom.getVariableId())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Brak data choosera dla zmiennej " + variableId));

        Map<String, String> criteria = new HashMap<>();
        if (context != null) {
            // Each context value goes in as its string form, and null as an empty string.
            context.forEach((name, value) -> criteria.put(name, value == null ? "" : value.toString()));
        }
        // Put after the context, so it replaces a form variable of the same name; a missing query
        // becomes an empty string.
        criteria.put(QUERY_CRITERION, queryData.getQuery() == null ? "" : queryData.getQuery());
        Map<String, String> customKeys = new HashMap<>();
        for (String parameter : chooser.getParameters()) {
            // Split at the first equals sign only: table=users maps table to users, a=b=c maps a
            // to b=c, and a bare flag maps to an empty string. A later duplicate key replaces an
            // earlier one.
            String[] pair = parameter.split("=", 2);
            customKeys.put(pair[0], pair.length > 1 ? pair[1] : "");
        }

        // A new instance on every call, made through the class's no-argument constructor.
        // Reflection failures reach the caller, and a class that is not a DataChooser fails the
        // cast.
        DataChooser dataChooser = (DataChooser) Class.forName(chooser.getClassName()).getDeclaredConstructor().newInstance();
        Sorter sorter = queryData.getPagination().getSorter();
        List<Map<String, String>> data = dataChooser.getDataChooserResult(queryData.getPagination().getStart(),
                queryData.getPagination().getLimit(), sorter.getProperty(), sorter.getDirection().name(), criteria, customKeys);
        // The total comes from a separate size call with the same criteria, so it counts all
        // matching rows, not just this page.
        return new DataChooserResult(data, dataChooser.getDataChooserResultSize(criteria, customKeys));
    }
}
