/*
 * JPA entity over the workflow engine's activities table. It links an activity to its process and
 * its assignments, and it turns the raw state and time columns into ActivityState and Date values.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.assignment.Assignment;
import com.valdador.pwfl.workflow.process.Process;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** An activity of a process in the engine's table; activated is its creation time, accepted its start. */
@Entity
@Table(name = "activities")
@Getter
@Setter
public class Activity {

    @Id
    private Long oid;

    @Column(name = "id")
    private String activityId;

    @Column(name = "activitydefinitionid")
    private String activityDefinitionId;

    /**
     * Loaded lazily, so reading the process after the session is closed can fail; processId holds
     * this activity's process id as a plain column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process")
    private Process process;

    @Column(name = "processid")
    private String processId;

    @Column(name = "pdefname")
    private String processDefinitionName;

    @Column(name = "resourceid")
    private String resourceId;

    /**
     * The raw state oid is reached only through getState and setState, which map it to and from
     * ActivityState.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    @Column(name = "state")
    private long stateOid;

    private String name;

    private String description;

    /**
     * Milliseconds since the epoch, which getCreatedTime wraps in a Date.
     */
    private long activated;

    /**
     * Null until the activity is started; getStartedTime gives null then.
     */
    private Long accepted;

    @Column(name = "laststatetime")
    private long lastStateTime;

    /**
     * Inverse side of the link: the Assignment's activity field owns it, so adding to this set
     * alone changes nothing in the database.
     */
    @OneToMany(mappedBy = "activity", fetch = FetchType.LAZY)
    private Set<Assignment> assignments = new HashSet<>();

    public ActivityState getState() {
        return ActivityState.valueOf(stateOid);
    }

    public void setState(ActivityState state) {
        stateOid = state.getOid();
    }

    public Date getCreatedTime() {
        return new Date(activated);
    }

    public Date getStartedTime() {
        return accepted == null ? null : new Date(accepted);
    }
}
