/*
 * Maps a row that links a user group to an administrator-defined profile. Assigning a group any
 * profile first deletes its rows of both kinds. The resolver loads all rows and filters them by
 * the user's group ids.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.UserGroup;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A group's password policy: a profile defined by an administrator. */
@Entity
@Table(name = "pm_password_profile_groups")
@Getter
@Setter
public class UserPasswordPolicyProfileAssignment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "group_id")
    private UserGroup group;

    /**
     * These rows are bulk-deleted before the profile they refer to is removed.
     */
    @ManyToOne
    @JoinColumn(name = "profile_id")
    private UserPasswordPolicyProfile userProfile;
}
