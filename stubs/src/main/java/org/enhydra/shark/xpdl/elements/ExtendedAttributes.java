// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): the extended attributes of an element.
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;

public class ExtendedAttributes extends ArrayList<ExtendedAttribute> {

    public boolean containsElement(String name) {
        return getFirstExtendedAttributeForName(name) != null;
    }

    public ExtendedAttribute getFirstExtendedAttributeForName(String name) {
        return stream().filter(attribute -> attribute.getName().equals(name)).findFirst().orElse(null);
    }
}
