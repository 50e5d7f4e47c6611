/*
 * JPA entity for pm_positions: each position may point to a higher position in the same table,
 * belongs to an organizational unit and holds roles.
 */
package com.valdador.pwfl.administration.structure;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "pm_positions")
@Getter
@Setter
public class Position {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String symbol;

    @ManyToOne
    @JoinColumn(name = "higherposition")
    private Position higherPosition;

    @ManyToOne
    @JoinColumn(name = "orgunit")
    private OrganizationalUnit organizationalUnit;

    /**
     * Owning side of the link: pm_positionroles rows pair positionid with roleid, and changes to
     * this set are what write them.
     */
    @ManyToMany
    @JoinTable(name = "pm_positionroles", joinColumns = @JoinColumn(name = "positionid"), inverseJoinColumns = @JoinColumn(name = "roleid"))
    private Set<Role> roles = new HashSet<>();
}
