/*
 * Immutable answer of a data chooser call: one page of rows as string maps, and the total count
 * over all pages.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DataChooserResult {

    private final List<Map<String, String>> data;

    private final int total;
}
