/*
 * Carries out user operations in one transaction, with lookups delegated to UserFinder and
 * UserGroupFinder. A password change hashes the new password, checks it against the user's policy
 * profile and history, then stores and records it. Deactivation moves tasks per activity, records
 * matching redirections, reassigns substitutions, and only then clears the active flag.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.administration.user.security.service.UserPasswordHistoryService;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.assignment.AssignmentService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("userService")
@Transactional
public class UserServiceImpl implements UserService {

    @Autowired
    private UserFinder userFinder;

    @Autowired
    private UserGroupFinder userGroupFinder;

    @Autowired
    private PasswordPolicyResolverService passwordPolicyResolverService;

    @Autowired
    private UserPasswordHistoryService passwordHistoryService;

    @Autowired
    private AssignmentService assignmentService;

    @Autowired
    private ActivityRedirectionService activityRedirectionService;

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public User getUser(String userName) {
        return userFinder.findByUserName(userName);
    }

    @Override
    public User getUser(String userName, String... fetch) {
        return userFinder.findByUserName(userName, fetch);
    }

    /** SHA-256 of the password's UTF-8 bytes, as lowercase hex. */
    @Override
    public String hashPassword(String password) {
        try {
            // The digest has 32 bytes and each becomes two lowercase hex digits, so every hash is
            // 64 characters long; a byte of -1 prints as ff.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void changeUserPassword(String userName, String newPassword) {
        // The user is fetched with its groups loaded before it is handed to the policy resolver.
        User user = userFinder.findByUserName(userName, "groups");
        // Hashing comes first because the history holds hashes, so the reuse check compares like
        // with like.
        String hashedPassword = hashPassword(newPassword);
        Optional<PasswordPolicyProfile> profile = passwordPolicyResolverService.getForUser(user);
        // No profile means no policy check; Spring's Assert throws IllegalArgumentException with
        // the message when a test fails.
        Assert.isTrue(!profile.isPresent() || profile.get().accepts(newPassword), "The password does not meet the password policy");
        Assert.isTrue(passwordHistoryService.findPasswords(user, hashedPassword).isEmpty(), "The password was used recently");
        // Both checks come before any change, so a rejected password leaves the user and the
        // history as they were.
        user.setPassword(hashedPassword);
        passwordHistoryService.add(user, hashedPassword);
    }

    @Override
    public void activateUser(String userName) {
        // The user must exist: an unknown login makes findByUserName return null and this line
        // throw NullPointerException; the change is written when the transaction commits.
        userFinder.findByUserName(userName).setActive(true);
    }

    @Override
    public void deactivateUser(Deactivation deactivation) {
        String userName = deactivation.getUserName();
        User user = userFinder.findByUserName(userName);
        List<ActivityRedirection> redirections = new ArrayList<>();
        // Each transfer moves the existing tasks first and then describes the same move as a
        // redirection, so the redirection list matches the transfers one to one.
        for (Deactivation.ActivityTransfer transfer : deactivation.getTransfers()) {
            ActivityRedirection redirection = new ActivityRedirection();
            redirection.setSourceUser(user);
            redirection.setProcessDefId(transfer.getProcessDefId());
            redirection.setActivityDefId(transfer.getActivityDefId());
            if (transfer.isGroup()) {
                assignmentService.transferToGroups(transfer.getProcessDefId(), transfer.getActivityDefId(), userName,
                        transfer.getNames());
                // Target groups are loaded by name; names that match no group are simply absent
                // from the set.
                redirection.setTargetGroups(new HashSet<>(userGroupFinder.findByCriteria(
                        DetachedCriteria.forClass(UserGroup.class).add(Restrictions.in("name", transfer.getNames())))));
            } else {
                assignmentService.transferToUsers(transfer.getProcessDefId(), transfer.getActivityDefId(), userName,
                        transfer.getNames());
                // Logins with no User row are left out, and the login-based equality of User keeps
                // one entry per login.
                redirection.setTargetUsers(new HashSet<>(userFinder.findByCriteria(
                        DetachedCriteria.forClass(User.class).add(Restrictions.in("userName", transfer.getNames())))));
            }
            redirections.add(redirection);
        }
        activityRedirectionService.updateActivityRedirections(redirections, userName);
        // A blank delegation user leaves substitutions alone; otherwise every substitution in
        // which this user is the substitute names the delegation user instead.
        if (StringUtils.isNotBlank(deactivation.getDelegationUser())) {
            sessionFactory.getCurrentSession()
                    .createQuery("update Substitution set substitute = :delegate where substitute = :user")
                    .setParameter("delegate", userFinder.findByUserName(deactivation.getDelegationUser()))
                    .setParameter("user", user).executeUpdate();
        }
        // The active flag is cleared last, after tasks, redirections and substitutions have moved
        // in the same transaction.
        user.setActive(false);
    }
}
