/*
 * Hibernate entity for a row of the engine's assignment table, linking an activity to the user
 * named in resourceid.
 */
package com.valdador.pwfl.workflow.assignment;

import com.valdador.pwfl.workflow.activity.Activity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** An open activity given to a user, in the engine's assignments table. */
@Entity
@Table(name = "assignmentstable")
@Getter
@Setter
public class Assignment {

    /**
     * Not generated: ActivityOpener.assign sets it from the shared object id sequence before
     * saving.
     */
    @Id
    private Long oid;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "activity")
    private Activity activity;

    @Column(name = "activityid")
    private String activityId;

    @Column(name = "activityprocessid")
    private String processId;

    @Column(name = "resourceid")
    private String userName;

    /**
     * Stays false for assignments made by ActivityOpener.assign, which never sets it.
     */
    @Column(name = "isaccepted")
    private boolean accepted;
}
