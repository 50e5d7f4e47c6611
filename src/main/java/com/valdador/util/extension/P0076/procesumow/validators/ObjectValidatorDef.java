/*
 * A mutable holder for one validator definition: a validator name, the process and activity
 * definition ids it applies to, a field id with a value, an equality flag and a list of required
 * field names. The three constructors differ only in whether the process id and the required field
 * names arrive as arrays or as single strings. Each single string is wrapped into a one-element
 * array, so the getters always hand back arrays. Arrays passed to a constructor or setter are
 * stored by reference, so later changes to the caller's array show through the getters.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

public class ObjectValidatorDef {

    private String sValidatorName;
    private String[] sProcessDefIds;
    private String[] sActivityDefIds;
    private String sFieldValue;
    private String sFieldId;
    private boolean isEquals;
    /**
     * Names of required fields; the third constructor turns a single name into a one-element
     * array.
     */
    private String[] requirmentFiledNames;

    public ObjectValidatorDef(String sValidatorName, String[] sProcessDefIds, String[] sActivityDefIds, String sFieldValue, String sFieldId, boolean isEquals, String[] requirmentFiledNames) {
        this.sValidatorName = sValidatorName;
        this.sProcessDefIds = sProcessDefIds;
        this.sActivityDefIds = sActivityDefIds;
        this.sFieldValue = sFieldValue;
        this.sFieldId = sFieldId;
        this.isEquals = isEquals;
        this.requirmentFiledNames = requirmentFiledNames;
    }

    public ObjectValidatorDef(String sValidatorName, String sProcessDefIds, String[] sActivityDefIds, String sFieldValue, String sFieldId, boolean isEquals, String[] requirmentFiledNames) {
        this.sValidatorName = sValidatorName;
        // Wrapping gives a one-element array even when the argument is null, so the getter returns
        // {null} rather than a null array.
        String[] aProcessDefId = {sProcessDefIds};
        this.sProcessDefIds = aProcessDefId;
        this.sActivityDefIds = sActivityDefIds;
        this.sFieldValue = sFieldValue;
        this.sFieldId = sFieldId;
        this.isEquals = isEquals;
        this.requirmentFiledNames = requirmentFiledNames;
    }

    public ObjectValidatorDef(String sValidatorName, String sProcessDefIds, String[] sActivityDefIds, String sFieldValue, String sFieldId, boolean isEquals, String requirmentFiledNames) {
        this.sValidatorName = sValidatorName;
        String[] aProcessDefId = {sProcessDefIds};
        this.sProcessDefIds = aProcessDefId;
        this.sActivityDefIds = sActivityDefIds;
        this.sFieldValue = sFieldValue;
        this.sFieldId = sFieldId;
        this.isEquals = isEquals;
        // The required field name gets the same wrapping as the process id, so a single name
        // becomes a one-element array.
        String[] aRequirmentFiledNames = {requirmentFiledNames};
        this.requirmentFiledNames = aRequirmentFiledNames;
    }

    public String getsValidatorName() {
        return sValidatorName;
    }

    public void setsValidatorName(String sValidatorName) {
        this.sValidatorName = sValidatorName;
    }

    public String[] getsProcessDefIds() {
        return sProcessDefIds;
    }

    public void setsProcessDefIds(String[] sProcessDefIds) {
        this.sProcessDefIds = sProcessDefIds;
    }

    public String[] getsActivityDefIds() {
        return sActivityDefIds;
    }

    public void setsActivityDefIds(String[] sActivityDefIds) {
        this.sActivityDefIds = sActivityDefIds;
    }

    public String getsFieldValue() {
        return sFieldValue;
    }

    public void setsFieldValue(String sFieldValue) {
        this.sFieldValue = sFieldValue;
    }

    public String getsFieldId() {
        return sFieldId;
    }

    public void setsFieldId(String sFieldId) {
        this.sFieldId = sFieldId;
    }

    /**
     * The getter shares the field's name, and the setter follows the bean pattern for a boolean
     * property called equals.
     */
    public boolean isEquals() {
        return isEquals;
    }

    public void setEquals(boolean isEquals) {
        this.isEquals = isEquals;
    }

    public String[] getRequirmentFiledNames() {
        return requirmentFiledNames;
    }

    public void setRequirmentFiledNames(String[] requirmentFiledNames) {
        this.requirmentFiledNames = requirmentFiledNames;
    }
}
