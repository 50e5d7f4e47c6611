/*
 * Read-only JPA entity over the engine's processdefinitions table, with getters only.
 * createProcess looks it up by name, and getAllProcessTypes lists every row.
 */
package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;

/** A process definition of a loaded XPDL package, as the engine registers it. */
@Entity
@Table(name = "processdefinitions")
@Getter
public class ProcessDefinition {

    @Id
    private Long oid;

    private String name;

    @Column(name = "packageid")
    private String packageId;

    @Column(name = "processdefinitionid")
    private String processDefinitionId;

    @Column(name = "processdefinitionname")
    private String processDefinitionName;
}
