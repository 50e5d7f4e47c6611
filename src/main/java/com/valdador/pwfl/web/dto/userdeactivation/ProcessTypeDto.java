/*
 * Root node of the deactivation tree, built from a process type's definition id, package id and
 * name. children is null after either constructor and must be set before
 * DeactivationDto.convertToDeactivation walks it.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A process definition in the deactivation tree: process > participant > activity. */
@Data
@NoArgsConstructor
public class ProcessTypeDto {

    private String processDefId;

    private String packageId;

    private String name;

    private List<ParticipantDto> children;

    public ProcessTypeDto(ProcessType processType) {
        this.processDefId = processType.getProcessDefId();
        this.packageId = processType.getPackageId();
        this.name = processType.getName();
    }
}
