/*
 * Maps an administrator-defined set of password rules: minimum length, minimum counts per
 * character class and a history length. PasswordPolicyServiceImpl creates, lists and removes these
 * rows. Group assignments and the global row refer to them.
 */
package com.valdador.pwfl.administration.user.security.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A password policy profile defined by an administrator; a lower priority wins over a higher one. */
@Entity
@Table(name = "pm_password_profiles")
@Getter
@Setter
public class UserPasswordPolicyProfile {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * create rejects a key that an existing profile already has.
     */
    @Column(name = "profile_key")
    private String profileKey;

    /**
     * create sets it to the number of existing profiles, so the fourth profile gets 3.
     * findAllUserProfiles lists profiles ascending by it.
     */
    private Long priority;

    @Column(name = "min_length")
    private int minLength;

    @Column(name = "min_uppercase")
    private int minUpperCase;

    @Column(name = "min_lowercase")
    private int minLowerCase;

    @Column(name = "min_digits")
    private int minDigits;

    @Column(name = "min_special")
    private int minSpecialChars;

    @Column(name = "history_length")
    private int historyLength;
}
