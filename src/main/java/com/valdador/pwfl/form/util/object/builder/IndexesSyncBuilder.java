/*
 * Spring component turning one index mapping string into an IndexSync.
 */
package com.valdador.pwfl.form.util.object.builder;

import com.valdador.pwfl.form.util.object.IndexSync;

import org.springframework.stereotype.Component;

@Component
public class IndexesSyncBuilder {

    /** Reads one "indexId=variableId" pair of an action's value2. */
    public IndexSync build(String syncConfig) {
        // The limit of 2 keeps any further '=' in the variable id, so "a=b=c" gives a and "b=c",
        // while "a" gives a and an empty variable id.
        String[] pair = syncConfig.split("=", 2);
        return new IndexSync(pair[0], pair.length > 1 ? pair[1] : "");
    }
}
