/*
 * Binds the same class and index search as SearchDocumentsInArchiveForm, plus the process and
 * activity ids; indexes starts empty.
 */
package com.valdador.pwfl.form.web.form;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class SearchDocumentsInArchiveWindowForm {

    private String processId;

    private String activityId;

    private Long documentClassId;

    private Map<String, String> indexes = new HashMap<>();
}
