/*
 * A JUnit rule that creates a temporary folder before each test. It remembers the Shark instance's
 * SAP_DATA_FOLDER property, points the property at the folder, and writes the commit function
 * description. After the test it puts the old value back before the folder is deleted. Tests
 * describe functions with function() and read the recorded calls of write functions with calls().
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.rules.TemporaryFolder;

/** A temporary data folder of the SAP stand-in, set as SAP_DATA_FOLDER for the test; it defines BAPI_TRANSACTION_COMMIT. */
public class SapFolder extends TemporaryFolder {

    private static final String SETTING = "SAP_DATA_FOLDER";

    /**
     * Held from before to after so the setting the test replaced is put back.
     */
    private String previous;

    @Override
    protected void before() throws Throwable {
        super.before();
        Properties properties = Shark.getInstance().getProperties();
        previous = properties.getProperty(SETTING);
        // Must follow super.before(), because the folder exists only once the parent rule has
        // created it.
        properties.setProperty(SETTING, getRoot().getAbsolutePath());
        function("BAPI_TRANSACTION_COMMIT", "{\"write\": true, \"exports\": {\"RETURN\": {\"TYPE\": \"CHAR\", \"MESSAGE\": \"CHAR\"}}}");
    }

    @Override
    protected void after() {
        Shark.getInstance().getProperties().setProperty(SETTING, previous);
        super.after();
    }

    /**
     * Each function is a file named after it with a .json suffix, and writing the same name again
     * replaces the earlier description.
     */
    public void function(String name, String json) throws IOException {
        Files.write(new File(getRoot(), name + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The recorded calls of a write function, one JSON object a line. */
    public List<String> calls(String name) throws IOException {
        File file = new File(getRoot(), name + ".calls");
        // A function that was never called has no file, which gives an empty list instead of an
        // error.
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.emptyList();
    }
}
