// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): a process definition.
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class WorkflowProcess extends XMLElement {

    private final Package pack;

    private final DataFields dataFields = new DataFields();

    private final List<Activity> activities;

    private final List<Transition> transitions;

    private final List<Participant> participants;

    private final ExtendedAttributes extendedAttributes = new ExtendedAttributes();

    WorkflowProcess(Element element, Package pack) {
        super(element);
        this.pack = pack;
        dataFields.addAll(children(element, "DataFields", "DataField", DataField::new));
        activities = children(element, "Activities", "Activity", Activity::new);
        transitions = children(element, "Transitions", "Transition", Transition::new);
        participants = children(element, "Participants", "Participant", Participant::new);
        extendedAttributes.addAll(children(element, "ExtendedAttributes", "ExtendedAttribute", ExtendedAttribute::new));
    }

    public Package getPackage() {
        return pack;
    }

    public String getDescription() {
        return text(child(element, "ProcessHeader"), "Description");
    }

    public DataFields getDataFields() {
        return dataFields;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public Activity getActivity(String id) {
        return activities.stream().filter(activity -> activity.getId().equals(id)).findFirst().orElse(null);
    }

    /** The participants of the process and of its package. */
    public List<Participant> getParticipants() {
        List<Participant> all = new ArrayList<>(participants);
        all.addAll(pack.getParticipants());
        return all;
    }

    /** The activities that no transition leads to: a new process starts with them. */
    public List<Activity> getStartActivities() {
        List<Activity> start = new ArrayList<>(activities);
        transitions.forEach(transition -> start.remove(getActivity(transition.getTo())));
        return start;
    }

    /** The activities that the transitions from the given activity lead to. */
    public List<Activity> getNextActivities(String activityId) {
        List<Activity> next = new ArrayList<>();
        transitions.stream().filter(transition -> transition.getFrom().equals(activityId))
                .forEach(transition -> next.add(getActivity(transition.getTo())));
        return next;
    }
}
