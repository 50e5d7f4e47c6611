/*
 * Serializable line of a search form with hand-written accessors; the fields are also public, so
 * callers may read or set them directly, and the accessors add no checks or conversion.
 */
package com.talrarex.struts.form;

import java.io.Serializable;

/** One line of a search form: the variable (an index id or a column name), its value, type and whether it is shown. */
public class VariableListForm implements Serializable {

    /**
     * The fields keep their capitalised names while the accessors follow bean naming, e.g.
     * getVarID and setVarShow, so bean-based binding goes through the accessors.
     */
    public String VarID;

    public String VarName;

    public String VarValue;

    public String VarType;

    public String VarShow;

    public String getVarID() {
        return VarID;
    }

    public void setVarID(String varID) {
        VarID = varID;
    }

    public String getVarName() {
        return VarName;
    }

    public void setVarName(String varName) {
        VarName = varName;
    }

    public String getVarValue() {
        return VarValue;
    }

    public void setVarValue(String varValue) {
        VarValue = varValue;
    }

    public String getVarType() {
        return VarType;
    }

    public void setVarType(String varType) {
        VarType = varType;
    }

    public String getVarShow() {
        return VarShow;
    }

    public void setVarShow(String varShow) {
        VarShow = varShow;
    }
}
