/*
 * Hibernate entity for one row of pm_comments, which ties a user's text to a process and one of
 * its activities by their string ids.
 */
package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A user's comment on a process, written at one of its activities. */
@Entity
@Table(name = "pm_comments")
@Getter
@Setter
public class Comment {

    /**
     * Filled in from the database identity column when the row is inserted, so it stays null on a
     * comment not yet saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "processid")
    private String processId;

    @Column(name = "activityid")
    private String activityId;

    @Column(name = "userid")
    private String userId;

    private String comment;

    private Long timestamp;
}
