/*
 * Maps a document class with its storage directory, size limit, expiration, cipher and indexing
 * settings, and its index definitions. ArchiveStorageServiceImpl derives the class's folder from
 * its directory and id. DocumentClassService loads classes, optionally with indexes fetched.
 */
package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "pm_docclasses")
@Getter
@Setter
public class DocumentClass {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    /**
     * Must be set for getDocumentClassFolder to build the class's path.
     */
    @ManyToOne
    @JoinColumn(name = "directory_id")
    private Directory directory;

    @Column(name = "order_id")
    private Long orderId;

    @Column(name = "max_file_size")
    private Long maxFileSize;

    private String expiration;

    @Column(name = "expiration_type")
    private String expirationType;

    private boolean encoding;

    private boolean compressing;

    @Column(name = "cipher_algorithm")
    private String cipherAlgorithm;

    @Column(name = "key_length")
    private Long keyLength;

    private boolean indexing;

    @Column(name = "logical_connection")
    private String logicalConnection;

    /**
     * DocumentClassIndex.documentClass owns this link, so a link is saved only by setting that
     * side. The set is hidden from JSON and loaded lazily unless fetched by name.
     */
    @JsonIgnore
    @OneToMany(mappedBy = "documentClass")
    private Set<DocumentClassIndex> indexes = new HashSet<>();
}
