/*
 * Request body that pairs an auto update with the form's variable values, keyed by variable name.
 */
package com.valdador.pwfl.web.dto.workflow.form;

import com.valdador.pwfl.workflow.form.AutoUpdate;

import java.util.Map;

import lombok.Data;

/** An auto update to run, with the form's current variable values. */
@Data
public class AutoUpdateDto {

    private AutoUpdate autoUpdate;

    private Map<String, Object> variables;
}
