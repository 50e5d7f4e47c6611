/*
 * A JPA entity mapped to pm_document_templates. The database's identity column generates the id on
 * insert. name maps to the column of the same name, and the process id and template path map to
 * snake-case columns.
 */
package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A document template (e.g. of a mail) kept as a file, by name and process definition. */
@Entity
@Table(name = "pm_document_templates")
@Getter
@Setter
public class DocumentTemplateTable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @Column(name = "process_id")
    private String processId;

    @Column(name = "template_path")
    private String templatePath;
}
