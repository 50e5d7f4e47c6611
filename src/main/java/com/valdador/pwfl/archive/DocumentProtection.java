/*
 * Maps a row of pm_docclass_protections that ties a document class, a user or group id, one index
 * of the class and a value.
 */
package com.valdador.pwfl.archive;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A conditional right: the user (or group) sees only the class's documents whose index has the value. */
@Entity
@Table(name = "pm_docclass_protections")
@Getter
@Setter
public class DocumentProtection {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "docclass_id")
    private DocumentClass documentClass;

    @Column(name = "user_id")
    private String userId;

    /**
     * Tells whether userId names a group rather than a single user. Lookups match this flag
     * exactly.
     */
    @Column(name = "is_group")
    private Boolean isGroup;

    @ManyToOne
    @JoinColumn(name = "index_id")
    private DocumentClassIndex index;

    private String value;
}
