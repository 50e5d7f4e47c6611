// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): a formal parameter of an application.
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class FormalParameter extends XMLElement {

    FormalParameter(Element element) {
        super(element);
    }

    /** IN, OUT or INOUT; IN when not given. */
    public String getMode() {
        return element.hasAttribute("Mode") ? element.getAttribute("Mode") : "IN";
    }
}
