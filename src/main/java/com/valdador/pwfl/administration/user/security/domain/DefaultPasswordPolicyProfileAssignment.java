/*
 * Maps a row that links a user group to a built-in DefaultPasswordPolicyProfile constant.
 * PasswordPolicyServiceImpl writes such a row only after clearing both kinds of assignment for the
 * group. PasswordPolicyResolverService reads all rows to pick a user's profile.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A group's password policy: one of the built-in profiles. */
@Entity
@Table(name = "pm_password_default_profile_groups")
@Getter
@Setter
public class DefaultPasswordPolicyProfileAssignment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "group_id")
    private UserGroup group;

    /**
     * Stored as the constant's name, so rows that hold a name no longer in the enum stop mapping.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "default_profile")
    private DefaultPasswordPolicyProfile defaultProfile;
}
