// Stand-in for SAP JCo's JCoRepository: function definitions of the SAP stand-in, one data file <FUNCTION>.json per function.
package com.sap.conn.jco;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class JCoRepository {

    static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    private final File folder;

    JCoRepository(File folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public JCoFunction getFunction(String functionName) throws JCoException {
        // Rereads and parses the data file on every call here, while JCo fetches function metadata
        // from the SAP system and caches it.
        File file = new File(folder, functionName + ".json");
        if (!file.isFile()) {
            return null;
        }
        try {
            return new JCoFunction(functionName, folder, JSON.readValue(file, Map.class));
        } catch (IOException e) {
            throw new JCoException("Function " + functionName + " cannot be read from " + file + ": " + e.getMessage());
        }
    }
}
