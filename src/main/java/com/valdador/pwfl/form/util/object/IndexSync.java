/*
 * Holds one index id and variable id pair, built by IndexesSyncBuilder from an
 * "indexId=variableId" string.
 */
package com.valdador.pwfl.form.util.object;

import lombok.AllArgsConstructor;
import lombok.Data;

/** One pair of a document class action's index mapping: a document index and the process variable it takes. */
@Data
@AllArgsConstructor
public class IndexSync {

    private String indexId;

    private String variableId;
}
