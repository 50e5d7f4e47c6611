/*
 * Maps a row that links a stored WfFile to a process activity and the user who attached it, with
 * the time it was added.
 */
package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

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

/** A file attached to an activity of a process. */
@Entity
@Table(name = "pm_activity_documents")
@Getter
@Setter
public class ActivityDocument {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Left out of JSON output, so a serialized document carries its ids and date but not its file.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "file_id")
    private WfFile file;

    /**
     * Process, activity and user are kept as plain string ids, not entity references.
     */
    @Column(name = "process_id")
    private String processId;

    @Column(name = "activity_id")
    private String activityId;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "add_date")
    private Date addDate;
}
