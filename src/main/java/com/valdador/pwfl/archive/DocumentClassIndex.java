/*
 * Maps one index definition of a document class: name, type, allowed values, and patterns kept in
 * their own table. DocumentClassIndexFinder reads these rows by class or by id.
 */
package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.Getter;
import lombok.Setter;

/** An index (a described, typed field) of a document class; values lists the allowed values, ";" between them. */
@Entity
@Table(name = "pm_docclass_indexes")
@Getter
@Setter
public class DocumentClassIndex {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    private String type;

    @Column(name = "index_values")
    private String values;

    /**
     * Patterns load with every index through a separate select, not a join, so a list of indexes
     * is not multiplied by its patterns. Their rows live in pm_index_patterns, keyed by index_id.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "pm_index_patterns", joinColumns = @JoinColumn(name = "index_id"))
    private List<IndexPattern> patterns = new ArrayList<>();

    /**
     * Lazy and left out of JSON, so serializing an index does not pull in its class.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docclass_id")
    private DocumentClass documentClass;
}
