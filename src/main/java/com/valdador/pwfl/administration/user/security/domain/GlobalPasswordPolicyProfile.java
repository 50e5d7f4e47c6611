/*
 * Maps the fallback policy row, used when none of a user's groups has an assignment.
 * assignGlobalProfile deletes every row before saving one, and getGlobalProfile reads only the
 * first.
 */
package com.valdador.pwfl.administration.user.security.domain;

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

/** The password policy of users whose groups have none: a built-in profile or one defined by an administrator. */
@Entity
@Table(name = "pm_password_global_profile")
@Getter
@Setter
public class GlobalPasswordPolicyProfile {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(name = "default_profile")
    private DefaultPasswordPolicyProfile defaultProfile;

    /**
     * Read only when defaultProfile is null. Removing the referenced profile also deletes this
     * row.
     */
    @ManyToOne
    @JoinColumn(name = "profile_id")
    private UserPasswordPolicyProfile userProfile;
}
