// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): the basic type of a process variable.
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class DataType extends XMLElement {

    DataType(Element element) {
        super(element);
    }

    /** The Java class that holds values of the BasicType: INTEGER, FLOAT, BOOLEAN, DATETIME, else String. */
    public String getJavaType() {
        Element basicType = child(element, "BasicType");
        switch (basicType == null ? "" : basicType.getAttribute("Type")) {
            case "INTEGER":
                return Long.class.getName();
            case "FLOAT":
                return Double.class.getName();
            case "BOOLEAN":
                return Boolean.class.getName();
            case "DATETIME":
                return java.util.Date.class.getName();
            default:
                return String.class.getName();
        }
    }
}
