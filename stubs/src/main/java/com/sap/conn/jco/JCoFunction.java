// Stand-in for SAP JCo's JCoFunction: a function of the SAP stand-in, defined and answered by its data file; calls of a "write" function are recorded beside it.
package com.sap.conn.jco;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class JCoFunction {

    private final String name;

    private final File folder;

    private final boolean write;

    private final List<Map<String, Object>> answers;

    private final JCoParameterList imports;

    private final JCoParameterList exports;

    private final JCoParameterList tables;

    JCoFunction(String name, File folder, Map<String, Object> definition) {
        this.name = name;
        this.folder = folder;
        write = Boolean.TRUE.equals(definition.get("write"));
        answers = (List<Map<String, Object>>) definition.getOrDefault("answers", Collections.emptyList());
        imports = JCoParameterList.of(definition.get("imports"), false);
        exports = JCoParameterList.of(definition.get("exports"), false);
        tables = JCoParameterList.of(definition.get("tables"), true);
    }

    public JCoParameterList getImportParameterList() {
        return imports;
    }

    public JCoParameterList getExportParameterList() {
        return exports;
    }

    public JCoParameterList getTableParameterList() {
        return tables;
    }

    /** Answers with the first answer of the data file whose import values all equal this call's. */
    public void execute(JCoDestination destination) throws JCoException {
        // execute here never makes a remote call. A write function's call is first appended as one
        // JSON line to <name>.calls, and then the first matching answer of the data file is copied
        // into the exports and tables. When no answer matches, nothing changes and no error is
        // raised.
        destination.ping();
        if (write) {
            record();
        }
        for (Map<String, Object> answer : answers) {
            Map<String, Object> expected = (Map<String, Object>) answer.get("imports");
            if (expected == null || imports != null && imports.matches(expected)) {
                fill(exports, answer.get("exports"));
                fill(tables, answer.get("tables"));
                return;
            }
        }
    }

    private void fill(JCoParameterList parameters, Object values) throws JCoException {
        if (values == null) {
            return;
        }
        if (parameters == null) {
            throw new JCoException("Function " + name + " answers parameters that it does not define");
        }
        ((Map<String, Object>) values).forEach(parameters::setValue);
    }

    private void record() throws JCoException {
        Map<String, Object> call = new LinkedHashMap<>();
        if (imports != null) {
            call.put("imports", imports.toData());
        }
        if (tables != null) {
            call.put("tables", tables.toData());
        }
        try {
            Files.write(new File(folder, name + ".calls").toPath(),
                    (JCoRepository.JSON.writeValueAsString(call) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new JCoException("Call of " + name + " cannot be recorded: " + e.getMessage());
        }
    }
}
