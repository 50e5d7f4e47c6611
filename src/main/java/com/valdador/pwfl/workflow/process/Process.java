/*
 * JPA entity over the engine's processes table, with lombok accessors. createProcess fills every
 * field when starting a process. The definition is loaded lazily, so callers ask getProcess to
 * fetch "processDefinition" before reading it outside the session.
 */
package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A process instance in the engine's table. */
@Entity
@Table(name = "processes")
@Getter
@Setter
public class Process {

    /**
     * State code that createProcess gives every new process; the value is the engine's own.
     */
    public static final long STATE_RUNNING = 1000000L;

    public static final long STATE_COMPLETED = 1000006L;

    @Id
    private Long oid;

    /**
     * Text id of the form oid + "_" + definition id, such as "42_proc", which callers use to look
     * processes up.
     */
    @Column(name = "id")
    private String processId;

    private String name;

    private String description;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "processdefinition")
    private ProcessDefinition processDefinition;

    @Column(name = "pdefname")
    private String processDefinitionName;

    @Column(name = "resourcerequesterid")
    private String requester;

    private long state;

    /**
     * Epoch milliseconds, set by createProcess from one System.currentTimeMillis reading shared
     * with started and lastStateTime.
     */
    private long created;

    private Long started;

    @Column(name = "laststatetime")
    private long lastStateTime;
}
