/*
 * JPA entity for grouptable rows; the group's name lives in column groupid, and that name is what
 * findByGroup and deactivateUser match on.
 */
package com.valdador.pwfl.administration.user;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "grouptable")
@Getter
@Setter
public class UserGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "objectid")
    private Long objectId;

    @Column(name = "groupid")
    private String name;

    private String description;
}
