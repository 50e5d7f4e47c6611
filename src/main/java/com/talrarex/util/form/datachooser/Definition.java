/*
 * Mutable window description; columnIds and columnNames are separate lists that pair up by index
 * and both start empty.
 */
package com.talrarex.util.form.datachooser;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** A data chooser window: its title and the columns (id and header) it shows. */
@Data
public class Definition {

    private String name;

    private List<String> columnIds = new ArrayList<>();

    private List<String> columnNames = new ArrayList<>();
}
