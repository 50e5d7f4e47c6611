/*
 * Pushes a set of values into the context of running workflow processes and their open activities,
 * chosen by search criteria. The handler parses the criteria and the typed data from JSON. It
 * builds a native query over the process engine tables, joined with the per-process-type index
 * table. Then, inside one SharkTransactionTemplate execution, it writes the same data map to every
 * matched activity context and process context. Criteria keys and the process type are pasted into
 * the SQL as identifiers, so they pass through checkIdentifier first.
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.faktur;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ProcessSynchronizationController {
    
    private static Logger log = LoggerFactory.getLogger(ProcessSynchronizationController.class);
    
    @Autowired
    private SQLFinder sqlFinder;
    @Autowired
    private ActivityService activityService;
    
    @Autowired
    private ProcessService processService;
    
    private ObjectMapper mapper = new ObjectMapper();

    @RequestMapping("/client/procesSync")
    @ResponseBody
    public void test(@RequestParam String activityType, @RequestParam String processType, @RequestParam("criteria") String criteriaJson,
            @RequestParam("data") String dataJson, @RequestParam("dataType") String typeJson) throws JsonParseException, JsonMappingException, IOException {
        // 1. Odebranie parametrow wejsciowych:
        Map<String, Object> criteria = getCriteria(criteriaJson);
        // Values are converted by the dataType map before anything is queried, so a value that
        // fails to convert aborts the request before any process is touched.
        Map<String, Object> data = getData(dataJson, typeJson);
        
        log.debug("Kryteria wyszukiwania procesu: {}", criteria);
        // 2. Znalezienie procesow ktore spelniaja warunki:
        final SQLBuilder query = buildQuery(criteria, processType, activityType);
        // The query runs outside the transaction below, so the list of matches is fixed before any
        // context is written.
        final List<Map<String, Object>> result = sqlFinder.find(query);
        log.debug("Liczba znalezionych procesow: {}", result.size());
        
        // 3. Synchronizacja danych:
        SharkTransactionTemplate transaction = new SharkTransactionTemplate();
        transaction.execute(new TransactionCallbackWithoutResult() {

            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                for (Map<String, Object> map: result) {
                    String processId = (String) map.get("processid");
                    String activityId = (String) map.get("activityid");
                    log.debug("Synchronizacja procesu o ID: {} i zadaniu ID: {}", processId, activityId);
                    // The activity and its process both receive the same data map. A process with
                    // several matching open activities gets its process context set once for each
                    // of them.
                    activityService.setActivityContext(processId, activityId, data);
                    processService.setProcessContext(processId, data);
                }
            }            
        });
    }

    private SQLBuilder buildQuery(Map<String, Object> criteria, String processType, String activityType) {
        SQLBuilder builder = new SQLBuilder();
        final String oid = NativeDatabase.getSharkObjectIdColumnName();
        // For example, processType abc selects the index table pm_idx_abc, which must have a
        // processid column for the join.
        final String indexTable = "pm_idx_" + processType;
        checkIdentifier(indexTable);
        // Only activities whose state key starts with "open." count. activityType must equal the
        // activity definition id, and processType the process definition id.
        String query = "select a.id as activityId, p.id as processId from activities a "
                + "join activitystates s on (a.state = s." + oid + ") join processes p "
                + "on (a.process = p." + oid + ") join processdefinitions pd on (p.processdefinition = pd." + oid + ") "
                + "join " + indexTable + " tbl on (a.processid = tbl.processid) where s.keyvalue like 'open.%' and "
                + "activitydefinitionid = :activityid and pd.processdefinitionid = :processid";
        // Criteria are normalised first, so the bound parameters take the converted forms:
        // booleans become "true" or "false", and timestamps are cut to a date.
        criteria = typeConvert(criteria);
        for (Entry<String, Object> crit : criteria.entrySet()) {
            checkIdentifier(crit.getKey());
            // Each criterion adds an unqualified equality, so the key status adds " and status =
            // :status". The name is resolved against the joined tables.
            query += " and " + crit .getKey() + " = :" + crit.getKey();
            builder.setParameter(crit.getKey(), crit.getValue());
        }
        // The text is set only after the loop, because each criterion extends it. processid and
        // activityid are bound last.
        builder.setQuery(query);
        builder.setParameter("processid", processType);
        builder.setParameter("activityid", activityType);
        return builder;
    }

    // Nazwy tabel i kolumn sa wklejane do zapytania, wiec dopuszczamy tylko proste identyfikatory
    private static void checkIdentifier(String identifier) {
        // The pattern needs at least one character, so an empty name is rejected as well. The
        // exception ends the request before any query runs.
        if (!identifier.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Niepoprawny identyfikator: " + identifier);
        }
    }

    private Map<String, Object> getCriteria(String criteriaJson) throws IOException {
        TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
            };
        return mapper.readValue(criteriaJson, typeRef);
    }

    private Map<String, Object> getData(String dataJson, String typeJson) throws IOException {
        TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
            };
        Map<String, Object> data = mapper.readValue(dataJson, typeRef);
        // Each key of the type map names a data key. Its value is a type word, matched
        // case-insensitively: string, double, date, int or bool.
        Map<String, String> types = (Map) mapper.readValue(typeJson, typeRef);
        // put only replaces values of keys already present, which is not a structural change to a
        // HashMap, so editing during this loop does not throw.
        for (Entry<String, Object> record : data.entrySet()) {
            String type = types.get(record.getKey());
            if (StringUtils.isNotBlank(type)) {
                String key = record.getKey();
                Object val = record.getValue();
                // A recognised word converts the value and moves to the next entry. An unknown or
                // blank word falls through to the default handling below.
                type = type.toLowerCase();
                if (type.equals("string")) {
                    data.put(key, val.toString());
                    continue;
                }
                else if (type.equals("double")) {
                    data.put(key, Double.valueOf(val.toString()));
                    continue;
                }
                else if (type.equals("date")) {
                    // A date value that does not fit yyyy-MM-dd'T'HH:mm:ss becomes null rather
                    // than failing.
                    data.put(key, parseDate(val));
                    continue;
                }
                else if (type.equals("int")) {
                    // "int" produces a Long, not an Integer, so "7" becomes 7L.
                    data.put(key, Long.valueOf(val.toString()));
                    continue;
                }
                else if (type.equals("bool")) {
                    data.put(key, Boolean.parseBoolean(val.toString()));
                    continue;
                }
            }
            // Untyped integers widen to Long, the same type that "int" yields. Untyped strings
            // that parse as timestamps are cut to their date.
            if (record.getValue() instanceof Integer) {
                data.put(record.getKey(), ((Integer)record.getValue()).longValue());
            }
            if (record.getValue() instanceof String) {
                String tmp = parseDate(record.getValue());
                if (tmp != null) {
                    data.put(record.getKey(), tmp);
                }
            }
        }
        return data;
    }

    private Map<String, Object> typeConvert(Map<String, Object> data) {
        // This follows the same in-place rule as getData: the caller's map is changed and also
        // returned.
        for (Entry<String, Object> record : data.entrySet()) {
            if (record.getValue() instanceof Boolean) {
                data.put(record.getKey(), record.getValue().toString());
            }
            if (record.getValue() instanceof String) {
                String date = parseDate(record.getValue());
                if (date != null) {
                    data.put(record.getKey(), date);
                }
            }
        }
        return data;
    }

    private String parseDate(Object value) {
        if (value instanceof String) {
            // parse reads from the start of the text and ignores anything after it, so a timestamp
            // with a zone suffix or fractional seconds still yields its date part. A plain date
            // without the T and time gives null.
            SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss");
            SimpleDateFormat target = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = source.parse(value.toString());
                return target.format(date);
            }
            catch (ParseException e) {
                return null;
            }
        }
        // Non-strings, including null, also give null, which callers treat as leaving the value
        // unchanged.
        return null;
    }
}
