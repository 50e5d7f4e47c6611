/*
 * Groups statistics rows under one task name: the name is fixed at construction, and AddUserStat
 * appends rows in call order.
 */
package com.talrarex.util;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/** The statistics of one task (activity definition) per user. */
@Getter
public class TaskList {

    private final String taskName;

    private final List<StatsVariable> userStats = new ArrayList<>();

    public TaskList(String taskName) {
        this.taskName = taskName;
    }

    public void AddUserStat(StatsVariable stats) {
        userStats.add(stats);
    }
}
