// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): a package read from an XPDL file.
package org.enhydra.shark.xpdl.elements;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Package extends XMLElement {

    private final WorkflowProcesses workflowProcesses = new WorkflowProcesses();

    private final List<Participant> participants;

    private final List<Application> applications;

    /** Reads a package from the text of an XPDL file. */
    public static Package parse(String xpdl) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return new Package(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xpdl))).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid XPDL: " + e.getMessage(), e);
        }
    }

    private Package(Element element) {
        super(element);
        workflowProcesses.addAll(children(element, "WorkflowProcesses", "WorkflowProcess", e -> new WorkflowProcess(e, this)));
        participants = children(element, "Participants", "Participant", Participant::new);
        applications = children(element, "Applications", "Application", Application::new);
    }

    /** The stand-in keeps one version of each package, so its internal version is always the first. */
    public String getInternalVersion() {
        return "1";
    }

    public WorkflowProcesses getWorkflowProcesses() {
        return workflowProcesses;
    }

    public List<Participant> getParticipants() {
        return participants;
    }

    public Application getApplication(String id) {
        return applications.stream().filter(application -> application.getId().equals(id)).findFirst().orElse(null);
    }
}
