/*
 * Form bean for the statistics page; all six fields start as empty strings, so readers never see
 * null before binding, and the dates stay unparsed text.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/** The workflow statistics to show: the report type, the period's bucket (day, week, month, year) and its bounds. */
@Getter
@Setter
public class StatForm extends ActionForm {

    private String statType = "";

    private String userStatDayType = "";

    private String startDate = "";

    private String endDate = "";

    private String processName = "";

    private String userName = "";
}
