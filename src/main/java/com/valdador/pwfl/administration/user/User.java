/*
 * Maps a user row of usertable with its profile columns and its group and position memberships,
 * read through the groupuser and pm_userpositions join tables; equals and hashCode rest on the
 * login alone, and the password and both sets are left out of JSON.
 */
package com.valdador.pwfl.administration.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.pwfl.administration.structure.Position;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "usertable")
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class User {

    /**
     * The id has no generator, so it must be set before the entity is persisted.
     */
    @Id
    @Column(name = "objectid")
    private Long objectId;

    /**
     * Only this field enters equals and hashCode, so two instances with the same login are equal
     * whatever their ids, and the HashSets of users built in UserServiceImpl keep one entry per
     * login.
     */
    @EqualsAndHashCode.Include
    @Column(name = "userid")
    private String userName;

    @Column(name = "firstname")
    private String firstName;

    @Column(name = "lastname")
    private String lastName;

    private String email;

    @JsonIgnore
    private String password;

    private boolean active;

    @JsonIgnore
    @ManyToMany
    @JoinTable(name = "groupuser", joinColumns = @JoinColumn(name = "userid"), inverseJoinColumns = @JoinColumn(name = "groupid"))
    private Set<UserGroup> groups = new HashSet<>();

    @JsonIgnore
    @ManyToMany
    @JoinTable(name = "pm_userpositions", joinColumns = @JoinColumn(name = "userid"), inverseJoinColumns = @JoinColumn(name = "positionid"))
    private Set<Position> positions = new HashSet<>();

    /**
     * Missing parts become empty and the result is trimmed: "Ann" with a null last name gives
     * "Ann", and both null give "".
     */
    public String getFullName() {
        return StringUtils.trimToEmpty(StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName));
    }
}
