/*
 * Maps one row of pm_substitutions to a pair of users, the substituted one and the substitute,
 * each a many-to-one link resolved through its own join column; the row id comes from the database
 * identity column.
 */
package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.user.User;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** The substitute receives the substituted user's tasks and notifications. */
@Entity
@Table(name = "pm_substitutions")
@Getter
@Setter
public class Substitution {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "substituted")
    private User substituted;

    @ManyToOne
    @JoinColumn(name = "substitute")
    private User substitute;
}
