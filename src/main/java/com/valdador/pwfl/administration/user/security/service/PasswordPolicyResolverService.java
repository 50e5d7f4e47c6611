/*
 * Picks the one password policy that governs a user. Both kinds of group assignment are loaded,
 * kept if their group is one of the user's, turned into PasswordPolicyProfile values and merged.
 * The value that orders first under PasswordPolicyProfile's own ordering wins. Only when no group
 * matches does the global row count, and with no global row the result is empty.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The password policy profile that applies to a user: the first of its groups' profiles, else the global one. */
@Service("passwordPolicyResolverService")
@Transactional
public class PasswordPolicyResolverService {

    @Autowired
    private PasswordPolicyService passwordPolicyService;

    /** The user must come with its groups. */
    public Optional<PasswordPolicyProfile> getForUser(User user) {
        // Groups are matched by objectId, the same key that each assignment's group is compared
        // on.
        Set<Long> groupIds = user.getGroups().stream().map(UserGroup::getObjectId).collect(Collectors.toSet());
        // Every assignment is read and then filtered in memory. For example, a user in groups 3
        // and 7, where group 3 holds an administrator profile and group 7 a built-in one, gives
        // two candidates, and sorted().findFirst() keeps the one that orders first.
        Optional<PasswordPolicyProfile> groupProfile = Stream.concat(
                passwordPolicyService.getAllUserAssignments().stream()
                        .filter(assignment -> groupIds.contains(assignment.getGroup().getObjectId()))
                        .map(assignment -> PasswordPolicyProfile.create(assignment.getUserProfile())),
                passwordPolicyService.getAllDefaultAssignments().stream()
                        .filter(assignment -> groupIds.contains(assignment.getGroup().getObjectId()))
                        .map(assignment -> assignment.getDefaultProfile().getProfile()))
                .sorted().findFirst();
        if (groupProfile.isPresent()) {
            return groupProfile;
        }
        GlobalPasswordPolicyProfile global = passwordPolicyService.getGlobalProfile();
        if (global == null) {
            return Optional.empty();
        }
        // A built-in profile on the global row takes precedence. Otherwise the row's administrator
        // profile is used.
        return Optional.of(global.getDefaultProfile() != null ? global.getDefaultProfile().getProfile()
                : PasswordPolicyProfile.create(global.getUserProfile()));
    }
}
