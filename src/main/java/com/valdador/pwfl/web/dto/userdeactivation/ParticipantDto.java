/*
 * A participant node of the deactivation tree, built from a WfParticipant's id and name. Its
 * activity list is null until set, and DeactivationDto reads it without a check.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.workflow.assignment.WfParticipant;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A participant (role) of a process in the deactivation tree, with its activities. */
@Data
@NoArgsConstructor
public class ParticipantDto {

    private String id;

    private String name;

    private List<ActivityTypeDto> children;

    public ParticipantDto(WfParticipant participant) {
        this.id = participant.getId();
        this.name = participant.getName();
    }
}
