/*
 * Maps a row of pm_file_versions: one version of a document's file, with its path on disk,
 * uploader, upload time and version number.
 */
package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.List;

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

import lombok.Getter;
import lombok.Setter;

/** One stored version of a document's file. */
@Entity
@Table(name = "pm_file_versions")
@Getter
@Setter
public class WfFile {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "document_id")
    private WfDocument document;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docclass_id")
    private DocumentClass documentClass;

    @Column(name = "file_name")
    private String fileName;

    @Column(name = "full_path")
    private String fullPath;

    private String uploader;

    @Column(name = "upload_date")
    private Date uploadDate;

    private Integer version;

    /**
     * True for the version the owning document loads as its newest file; createDocument sets it on
     * version 1.
     */
    private boolean newest;

    /**
     * These are the activity attachments that point at this version. They are not cascaded, so
     * each one is saved separately.
     */
    @OneToMany(mappedBy = "file")
    private List<ActivityDocument> activityDocuments;
}
