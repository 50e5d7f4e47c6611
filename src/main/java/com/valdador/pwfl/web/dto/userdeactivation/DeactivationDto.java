/*
 * Holds a deactivation request and turns it into a Deactivation by walking the tree of processes,
 * participants and activities.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.administration.user.Deactivation;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** A user's deactivation as the screen sends it: who takes over what, and where each activity's tasks go. */
@Data
public class DeactivationDto {

    private String userName;

    private String delegationUser;

    private String notificationUser;

    private String reportUser;

    private String viewUser;

    private List<ProcessTypeDto> processes = new ArrayList<>();

    /** The activities that have assignments become the deactivation's transfers. */
    public static Deactivation convertToDeactivation(DeactivationDto dto) {
        // Only userName, delegationUser and the transfers reach the Deactivation;
        // notificationUser, reportUser and viewUser are not passed on.
        List<Deactivation.ActivityTransfer> transfers = new ArrayList<>();
        for (ProcessTypeDto process : dto.getProcesses()) {
            // A null children list fails here; the DTO constructors leave these lists null until
            // they are set.
            for (ParticipantDto participant : process.getChildren()) {
                for (ActivityTypeDto activity : participant.getChildren()) {
                    // An activity with no assignments makes no transfer. E.g. two processes with
                    // one assigned activity each give two transfers. An activity listed under two
                    // participants gives one transfer for each.
                    if (!activity.getAssignments().isEmpty()) {
                        transfers.add(new Deactivation.ActivityTransfer(process.getProcessDefId(),
                                activity.getActivityDefId(), activity.isGroup(), activity.getAssignments()));
                    }
                }
            }
        }
        return new Deactivation(dto.getUserName(), dto.getDelegationUser(), transfers);
    }
}
