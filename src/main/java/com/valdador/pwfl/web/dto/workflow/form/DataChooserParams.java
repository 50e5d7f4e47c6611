/*
 * Paging and sorting part of a data chooser request.
 */
package com.valdador.pwfl.web.dto.workflow.form;

import java.util.Map;

import lombok.Data;

/** A data chooser request: the chooser (class name or a form component in the custom keys), criteria, page and order. */
@Data
public class DataChooserParams {

    private String className;

    /**
     * start and limit are 0 when the request leaves them out.
     */
    private int start;

    private int limit;

    private String orderProperty;

    /**
     * The sort direction stays ASC when the request gives none.
     */
    private String order = "ASC";

    private Map<String, String> criteria;

    private Map<String, String> customKeys;

    private Map<String, Object> context;
}
