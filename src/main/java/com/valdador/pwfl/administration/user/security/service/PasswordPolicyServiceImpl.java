/*
 * Hibernate implementation of PasswordPolicyService, all inside the class-level transaction.
 * Profiles go through the inherited DAO methods, while assignments and the global row go through
 * HQL on the current session. Each assign method first deletes whatever its target already holds,
 * so a group or the global slot ends with exactly one row. Removing a profile first bulk-deletes
 * every row that refers to it. Bulk HQL deletes bypass the session cache, so objects already
 * loaded in the same transaction still look present.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("passwordPolicyService")
@Transactional
public class PasswordPolicyServiceImpl extends HibernateEditableDao<UserPasswordPolicyProfile, Long> implements PasswordPolicyService {

    /** Declared here, as update below, so that the class's transaction covers it. */
    @Override
    public UserPasswordPolicyProfile get(Long id) {
        return super.get(id);
    }

    @Override
    public void update(UserPasswordPolicyProfile profile) {
        super.update(profile);
    }

    @Override
    public List<UserPasswordPolicyProfile> findAllUserProfiles() {
        // Ascending priority, which matches the order that create appends in.
        return findByCriteria(DetachedCriteria.forClass(UserPasswordPolicyProfile.class).addOrder(Order.asc("priority")));
    }

    @Override
    public void create(UserPasswordPolicyProfile profile) {
        List<UserPasswordPolicyProfile> profiles = findAllUserProfiles();
        // The key is checked against every stored profile. A duplicate fails through Spring's
        // Assert with IllegalArgumentException before anything is saved.
        Assert.isTrue(profiles.stream().noneMatch(existing -> existing.getProfileKey().equals(profile.getProfileKey())),
                "Profile " + profile.getProfileKey() + " already exists");
        // Appends at the end: with profiles at priorities 0, 1 and 2, the new one gets 3.
        profile.setPriority((long) profiles.size());
        save(profile);
    }

    @Override
    public void remove(Long profileId) {
        // Referring rows are deleted first, so no assignment or global row is left pointing at a
        // deleted profile.
        getSession().createQuery("delete from UserPasswordPolicyProfileAssignment where userProfile.id = :id")
                .setParameter("id", profileId).executeUpdate();
        getSession().createQuery("delete from GlobalPasswordPolicyProfile where userProfile.id = :id")
                .setParameter("id", profileId).executeUpdate();
        delete(get(profileId));
    }

    @Override
    public List<UserPasswordPolicyProfileAssignment> getAllUserAssignments() {
        return getSession().createQuery("from UserPasswordPolicyProfileAssignment", UserPasswordPolicyProfileAssignment.class)
                .list();
    }

    @Override
    public List<DefaultPasswordPolicyProfileAssignment> getAllDefaultAssignments() {
        return getSession().createQuery("from DefaultPasswordPolicyProfileAssignment",
                DefaultPasswordPolicyProfileAssignment.class).list();
    }

    @Override
    public void removeProfileForGroup(Long groupId) {
        // Both kinds are cleared, so after an assign call a group never holds one row of each
        // kind.
        getSession().createQuery("delete from UserPasswordPolicyProfileAssignment where group.objectId = :groupId")
                .setParameter("groupId", groupId).executeUpdate();
        getSession().createQuery("delete from DefaultPasswordPolicyProfileAssignment where group.objectId = :groupId")
                .setParameter("groupId", groupId).executeUpdate();
    }

    @Override
    public void assignDefaultProfileForGroup(Long groupId, DefaultPasswordPolicyProfile defaultProfile) {
        // Clearing first keeps one assignment per group. The delete and the save run in the same
        // transaction.
        removeProfileForGroup(groupId);
        DefaultPasswordPolicyProfileAssignment assignment = new DefaultPasswordPolicyProfileAssignment();
        // load gives a reference to the group without reading its row.
        assignment.setGroup(getSession().load(UserGroup.class, groupId));
        assignment.setDefaultProfile(defaultProfile);
        getSession().save(assignment);
    }

    @Override
    public void assignUserProfileForGroup(Long groupId, Long profileId) {
        removeProfileForGroup(groupId);
        UserPasswordPolicyProfileAssignment assignment = new UserPasswordPolicyProfileAssignment();
        assignment.setGroup(getSession().load(UserGroup.class, groupId));
        assignment.setUserProfile(get(profileId));
        getSession().save(assignment);
    }

    @Override
    public GlobalPasswordPolicyProfile getGlobalProfile() {
        // setMaxResults(1) stops uniqueResult from throwing when several rows exist. It returns
        // null when the table is empty.
        return getSession().createQuery("from GlobalPasswordPolicyProfile", GlobalPasswordPolicyProfile.class)
                .setMaxResults(1).uniqueResult();
    }

    @Override
    public void removeGlobalProfile() {
        getSession().createQuery("delete from GlobalPasswordPolicyProfile").executeUpdate();
    }

    @Override
    public void assignGlobalProfile(DefaultPasswordPolicyProfile defaultProfile, UserPasswordPolicyProfile userProfile) {
        // Deletes first, so the table holds only the new row.
        removeGlobalProfile();
        GlobalPasswordPolicyProfile global = new GlobalPasswordPolicyProfile();
        global.setDefaultProfile(defaultProfile);
        // Both values are stored as given. The resolver uses defaultProfile whenever it is
        // non-null.
        global.setUserProfile(userProfile);
        getSession().save(global);
    }
}
