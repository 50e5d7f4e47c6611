/*
 * Hibernate entity for one redirection rule. For its source user and one pair of process and
 * activity definitions, ActivityOpener.redirect gives new activities to the target users and group
 * members instead of the source user.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Where the activities of one definition go instead of to a deactivated user: to users or to the members of groups. */
@Entity
@Table(name = "pm_activityredirections")
@Getter
@Setter
public class ActivityRedirection {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Rules are matched by this user's userName through an alias, both in the opener and in the
     * redirection service.
     */
    @ManyToOne
    @JoinColumn(name = "sourceuser")
    private User sourceUser;

    /**
     * Compared for equality with the definition ids of the activity being opened, so a rule covers
     * exactly one activity definition.
     */
    @Column(name = "processdefid")
    private String processDefId;

    @Column(name = "activitydefid")
    private String activityDefId;

    /**
     * Start as empty sets, so a rule built in code can be filled before it is saved.
     */
    @ManyToMany
    @JoinTable(name = "pm_activityredirectionusers", joinColumns = @JoinColumn(name = "redirectionid"),
            inverseJoinColumns = @JoinColumn(name = "userid"))
    private Set<User> targetUsers = new HashSet<>();

    @ManyToMany
    @JoinTable(name = "pm_activityredirectiongroups", joinColumns = @JoinColumn(name = "redirectionid"),
            inverseJoinColumns = @JoinColumn(name = "groupid"))
    private Set<UserGroup> targetGroups = new HashSet<>();
}
