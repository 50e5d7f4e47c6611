// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): a process variable.
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class DataField extends XMLElement {

    DataField(Element element) {
        super(element);
    }

    public DataType getDataType() {
        return new DataType(child(element, "DataType"));
    }

    /** The text of InitialValue, or null when there is none. */
    public String getInitialValue() {
        String value = text(element, "InitialValue");
        return value == null || value.isEmpty() ? null : value;
    }
}
