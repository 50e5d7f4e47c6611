/*
 * Mutable statistics row filled through setters: durations arrive as formatted text, while the
 * closed, open and all counts stay integers; TaskList collects these rows per user for one task.
 */
package com.talrarex.util;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** A row of the workflow statistics: durations as text and counts of closed, open and all tasks or processes. */
@Getter
@Setter
public class StatsVariable {

    private Date m_dDate;

    private String m_sUserName;

    private String m_sProcessName;

    private String m_sTaskName;

    private String m_sMinTime;

    private String m_sMaxTime;

    private String m_sAvgTime;

    private String m_sTotalTime;

    private int m_iCloseCnt;

    private int m_iOpenCnt;

    private int m_iAllCnt;
}
