/*
 * JPA entity for rows of pm_domains: an identity-generated id and the domain name stored in column
 * domainname.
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

/** A login domain other than the program's own (LDAP). */
@Entity
@Table(name = "pm_domains")
@Getter
@Setter
public class Domain {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "domainname")
    private String domainName;
}
