// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): an activity definition.
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class Activity extends XMLElement {

    Activity(Element element) {
        super(element);
    }

    /** The participant that performs the activity, or null for an automatic one. */
    public String getPerformer() {
        return text(element, "Performer");
    }
}
