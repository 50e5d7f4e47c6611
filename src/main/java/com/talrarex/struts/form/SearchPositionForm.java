/*
 * Form bean for the position search filters with Lombok accessors; the role id arrives as text and
 * is parsed only when asked for.
 */
package com.talrarex.struts.form;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/** The filters of the position search; "*" in a text stands for any characters. */
@Getter
@Setter
public class SearchPositionForm extends ActionForm {

    private String searchPositionName;

    private String searchPositionSymbol;

    private String searchPositionHigherPosition;

    private String searchPositionOrganizationalUnit;

    private String searchPositionRoleId;

    /**
     * Null or blank text gives null, meaning no role filter; " 12 " trims to 12; non-numeric text
     * throws NumberFormatException from Long.valueOf.
     */
    public Long getSearchPositionRoleIdLong() {
        return StringUtils.isBlank(searchPositionRoleId) ? null : Long.valueOf(searchPositionRoleId.trim());
    }
}
