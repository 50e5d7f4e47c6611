// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): an application that automatic activities call.
package org.enhydra.shark.xpdl.elements;

import java.util.List;

import org.w3c.dom.Element;

public class Application extends XMLElement {

    private final List<FormalParameter> formalParameters;

    private final ExtendedAttributes extendedAttributes = new ExtendedAttributes();

    Application(Element element) {
        super(element);
        formalParameters = children(element, "FormalParameters", "FormalParameter", FormalParameter::new);
        extendedAttributes.addAll(children(element, "ExtendedAttributes", "ExtendedAttribute", ExtendedAttribute::new));
    }

    /** The Java class whose public static execute the engine calls: the extended attribute AppName. */
    public String getClassName() {
        ExtendedAttribute appName = extendedAttributes.getFirstExtendedAttributeForName("AppName");
        return appName == null ? null : appName.getVValue();
    }

    public List<FormalParameter> getFormalParameters() {
        return formalParameters;
    }
}
