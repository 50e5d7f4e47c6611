/*
 * Maps a row of pm_documents together with its index values and its newest file versions, both
 * loaded eagerly by separate selects. Index values are found by index id or by name through linear
 * scans over the loaded rows. The name-based accessors throw IllegalArgumentException when no such
 * index exists. The class id is mapped twice on the same column: as a plain writable field and as
 * a read-only lazy association.
 */
package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Where;

import lombok.Getter;
import lombok.Setter;

/** A document of the archive: its class, its index values and its newest file. */
@Entity
@Table(name = "pm_documents")
@Getter
@Setter
public class WfDocument {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This field is the one that gets written. The association below is neither insertable nor
     * updatable, so setting documentClass alone never changes the stored class.
     */
    @Column(name = "docclass_id")
    private Long documentClassId;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docclass_id", insertable = false, updatable = false)
    private DocumentClass documentClass;

    private String owner;

    @Column(name = "create_date")
    private Date createDate;

    @Column(name = "expiration_date")
    private Date expirationDate;

    /**
     * All operations cascade to the value rows, so merging or deleting a document carries them
     * along.
     */
    @OneToMany(mappedBy = "document", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private List<IndexInfo> indexes = new ArrayList<>();

    /**
     * Only rows with newest = true are loaded. Nothing cascades here, so file versions must be
     * saved on their own.
     */
    @JsonIgnore
    @OneToMany(mappedBy = "document", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @Where(clause = "newest = true")
    private Set<WfFile> newestFiles = new HashSet<>();

    /**
     * Null when no version is marked newest; otherwise the first element in the set's iteration
     * order.
     */
    public WfFile getFile() {
        return newestFiles.isEmpty() ? null : newestFiles.iterator().next();
    }

    /**
     * Names are compared exactly, case included, and the first match is returned, or null when
     * none matches.
     */
    public IndexInfo getIndexByName(String name) {
        for (IndexInfo index : indexes) {
            if (index.getName().equals(name)) {
                return index;
            }
        }
        return null;
    }

    /** The value of the index of that id; an index the document's class lacks is an IllegalArgumentException. */
    public Object getIndexValue(Long indexId) {
        for (IndexInfo index : indexes) {
            if (index.getIndex().getId().equals(indexId)) {
                return index.getValue();
            }
        }
        throw new IllegalArgumentException("Brak indeksu o id " + indexId);
    }

    public Object getIndexValue(String name) {
        return requireIndex(name).getValue();
    }

    public void setIndexValue(String name, Object value) {
        requireIndex(name).setValue(value);
    }

    private IndexInfo requireIndex(String name) {
        IndexInfo index = getIndexByName(name);
        if (index == null) {
            throw new IllegalArgumentException("Brak indeksu " + name);
        }
        return index;
    }
}
