/*
 * Declares the storage operations for password policy profiles, group assignments and the single
 * global assignment. When writes go through these methods, a group holds at most one assignment of
 * either kind, and at most one global row exists.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;

import java.util.List;

/** The administrators' password policy profiles and the assignments of profiles to groups and to everyone. */
public interface PasswordPolicyService {

    UserPasswordPolicyProfile get(Long id);

    void update(UserPasswordPolicyProfile profile);

    /**
     * Ordered by ascending priority.
     */
    List<UserPasswordPolicyProfile> findAllUserProfiles();

    /** Saves a new profile after the existing ones; its key must be new. */
    void create(UserPasswordPolicyProfile profile);

    /** Removes the profile with its assignments. */
    void remove(Long profileId);

    List<UserPasswordPolicyProfileAssignment> getAllUserAssignments();

    List<DefaultPasswordPolicyProfileAssignment> getAllDefaultAssignments();

    /**
     * Deletes the group's assignments of both kinds. The assign methods call this first.
     */
    void removeProfileForGroup(Long groupId);

    void assignDefaultProfileForGroup(Long groupId, DefaultPasswordPolicyProfile defaultProfile);

    /**
     * Replaces any assignment of the group, built-in or not, with the administrator profile that
     * has this id.
     */
    void assignUserProfileForGroup(Long groupId, Long profileId);

    /** The global assignment, null when there is none. */
    GlobalPasswordPolicyProfile getGlobalProfile();

    /**
     * Deletes every global row, so users whose groups have no assignment resolve to no profile.
     */
    void removeGlobalProfile();

    /** Makes the built-in profile, else the administrator's profile, the global one. */
    void assignGlobalProfile(DefaultPasswordPolicyProfile defaultProfile, UserPasswordPolicyProfile userProfile);
}
