/*
 * Binds an archive search by document class and index values; indexes starts as an empty map
 * rather than null.
 */
package com.valdador.pwfl.form.web.form;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/** Documents of a class whose indexes (indexes[indexId]) have the given values. */
@Data
public class SearchDocumentsInArchiveForm {

    private Long documentClassId;

    private Map<String, String> indexes = new HashMap<>();
}
