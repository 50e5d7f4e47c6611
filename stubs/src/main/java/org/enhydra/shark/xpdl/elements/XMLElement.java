// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): the base of the elements read from an XPDL file.
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** An XPDL element read from its DOM element: the attributes Id and Name and the child elements. */
public abstract class XMLElement {

    protected final Element element;

    protected XMLElement(Element element) {
        this.element = element;
    }

    public String getId() {
        return element.getAttribute("Id");
    }

    public String getName() {
        return element.getAttribute("Name");
    }

    static Element child(Element parent, String name) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    static <T> List<T> children(Element parent, String listName, String name, Function<Element, T> reader) {
        List<T> list = new ArrayList<>();
        Element container = child(parent, listName);
        for (Node node = container == null ? null : container.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                list.add(reader.apply((Element) node));
            }
        }
        return list;
    }

    static String text(Element parent, String name) {
        Element child = child(parent, name);
        return child == null ? null : child.getTextContent().trim();
    }
}
