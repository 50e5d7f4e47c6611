/*
 * Maps one history row per password change. UserPasswordHistoryService.add writes it, and
 * findPasswords reads the newest rows to block reuse.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.User;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/** A password (its hash) that a user has set. */
@Entity
@Table(name = "pm_password_history")
@Getter
@Setter
public class UserPasswordHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    /**
     * Matched by exact string equality, so a differently produced hash of the same password never
     * matches.
     */
    private String password;

    /**
     * Set to the time of add. Newest-first order uses it, then id for equal times.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date changed;
}
