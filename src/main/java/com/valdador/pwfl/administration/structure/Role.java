/*
 * JPA entity for pm_roles: a generated numeric id, the text roleId that RoleServiceImpl matches
 * when it looks up a participant's role, and a name.
 */
package com.valdador.pwfl.administration.structure;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A role held through positions; a process participant's role has the id "package:process:participant". */
@Entity
@Table(name = "pm_roles")
@Getter
@Setter
public class Role {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "roleid")
    private String roleId;

    @Column(name = "rolename")
    private String roleName;
}
