// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): an extended attribute (name and value).
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class ExtendedAttribute extends XMLElement {

    ExtendedAttribute(Element element) {
        super(element);
    }

    public String getVValue() {
        return element.getAttribute("Value");
    }
}
