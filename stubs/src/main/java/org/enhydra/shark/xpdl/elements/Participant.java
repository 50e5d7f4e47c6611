// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): a participant (role) of a package or process.
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class Participant extends XMLElement {

    Participant(Element element) {
        super(element);
    }
}
