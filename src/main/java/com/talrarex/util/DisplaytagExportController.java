/*
 * Reads an export option from the Shark engine's properties; a missing property or any text other
 * than "true" (in any case) gives false.
 */
package com.talrarex.util;

import org.enhydra.shark.Shark;

/** Export options of the displaytag tables, read from the engine's properties (off unless "true"). */
public class DisplaytagExportController {

    public boolean checkOption(String option) {
        return Boolean.parseBoolean(Shark.getInstance().getProperties().getProperty(option, "false"));
    }
}
