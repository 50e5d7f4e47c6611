package com.talrarex.util;

import java.util.ArrayList;

/** The tasks of one process definition in the full statistics. */
public class TasksList extends ArrayList<TaskList> {
}
