/*
 * One activity node of the deactivation tree, built from an activity type and its assigned flag.
 * Its assignments start empty and are filled by what the screen sends.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.workflow.activity.ActivityType;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An activity definition in the deactivation tree: whether the user has open tasks of it, and the users (or, when
 * group is set, the groups) its tasks go to instead.
 */
@Data
@NoArgsConstructor
public class ActivityTypeDto {

    private String activityDefId;

    private String name;

    private boolean assigned;

    private boolean group;

    /**
     * Starts empty rather than null, so convertToDeactivation can call isEmpty on it directly.
     */
    private List<String> assignments = new ArrayList<>();

    public ActivityTypeDto(ActivityType activityType, boolean assigned) {
        this.activityDefId = activityType.getActivityDefId();
        this.name = activityType.getName();
        this.assigned = assigned;
    }
}
