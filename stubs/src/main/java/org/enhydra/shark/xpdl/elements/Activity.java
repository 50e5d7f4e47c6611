// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): an activity definition.
package org.enhydra.shark.xpdl.elements;

import java.util.List;

import org.w3c.dom.Element;

public class Activity extends XMLElement {

    Activity(Element element) {
        super(element);
    }

    /** The participant that performs the activity, or null for an automatic one. */
    public String getPerformer() {
        return text(element, "Performer");
    }

    /** The application that the activity's Tool calls, or null when no tool implements the activity. */
    public String getToolId() {
        Element tool = child(child(element, "Implementation"), "Tool");
        return tool == null ? null : tool.getAttribute("Id");
    }

    /** The actual parameters of the activity's Tool, in order: variable ids, or the engine's trans, activityId and processId. */
    public List<String> getActualParameters() {
        return children(child(child(element, "Implementation"), "Tool"), "ActualParameters", "ActualParameter",
                parameter -> parameter.getTextContent().trim());
    }
}
