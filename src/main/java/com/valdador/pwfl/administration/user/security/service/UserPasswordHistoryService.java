/*
 * Records each new password hash of a user and reports which recent hashes match a candidate. The
 * reuse window comes from the user's resolved policy profile, so findPasswords needs the user's
 * groups loaded. add only appends and never trims older rows.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The passwords users have set, kept as hashes. */
@Service("userPasswordHistoryService")
@Transactional
public class UserPasswordHistoryService {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PasswordPolicyResolverService resolverService;

    /**
     * The entries with this hash among the user's last passwords that its policy profile keeps from being set again;
     * the user must come with its groups.
     */
    public List<UserPasswordHistory> findPasswords(User user, String hashedPassword) {
        // With no resolved profile the history length is 0, and nothing is checked.
        int historyLength = resolverService.getForUser(user).map(PasswordPolicyProfile::getHistoryLength).orElse(0);
        if (historyLength <= 0) {
            return Collections.emptyList();
        }
        // Only the newest historyLength rows are fetched, then compared in memory. For example,
        // with length 3 and stored hashes h1 to h5, h5 newest, the rows h5, h4 and h3 come back,
        // so h2 gives an empty list and h4 gives one entry.
        return sessionFactory.getCurrentSession()
                .createQuery("from UserPasswordHistory where user = :user order by changed desc, id desc",
                        UserPasswordHistory.class)
                .setParameter("user", user).setMaxResults(historyLength).list().stream()
                .filter(entry -> entry.getPassword().equals(hashedPassword)).collect(Collectors.toList());
    }

    public void add(User user, String hashedPassword) {
        UserPasswordHistory entry = new UserPasswordHistory();
        entry.setUser(user);
        entry.setPassword(hashedPassword);
        entry.setChanged(new Date());
        sessionFactory.getCurrentSession().save(entry);
    }
}
