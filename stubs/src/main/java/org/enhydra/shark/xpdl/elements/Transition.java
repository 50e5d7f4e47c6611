// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): a transition between two activities.
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class Transition extends XMLElement {

    Transition(Element element) {
        super(element);
    }

    public String getFrom() {
        return element.getAttribute("From");
    }

    public String getTo() {
        return element.getAttribute("To");
    }
}
