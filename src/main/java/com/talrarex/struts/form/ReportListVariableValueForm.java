/*
 * Serializable holder for a report parameter's selectable values; as each field is one ";"-joined
 * string, the i-th entries of the fields belong together.
 */
package com.talrarex.struts.form;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The values a Jasper report's parameters may be chosen from, each field ";"-joined, one entry per value. */
@Getter
@Setter
public class ReportListVariableValueForm implements Serializable {

    private String parameterId;

    private String listValueId;

    private String listValueDisplay;
}
