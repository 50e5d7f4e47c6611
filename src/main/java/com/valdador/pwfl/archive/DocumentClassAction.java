/*
 * Maps an action row configured on a document class. DocumentClassActionFinder fetches one by
 * criteria that the caller builds.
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

/**
 * An action of a document class: on the event named by source (DocumentEventTypes) the handler of the given
 * type (DocumentHandlerTypes) runs for processes of the definition in value; value2 holds the handler's settings.
 */
@Entity
@Table(name = "pm_docclass_actions")
@Getter
@Setter
public class DocumentClassAction {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Each action belongs to one class through docclass_id.
     */
    @ManyToOne
    @JoinColumn(name = "docclass_id")
    private DocumentClass documentClass;

    private String name;

    /**
     * source, type and value are plain strings rather than enums, so any text is stored without a
     * check at this level.
     */
    private String source;

    private String type;

    private String value;

    private String value2;

    @Column(name = "invoke_for_new_version")
    private boolean invokeForNewVersion;
}
