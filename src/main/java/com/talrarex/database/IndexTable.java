/*
 * A mutable bean that DBManagement's shared index mapper fills with the id, class id, name and
 * type.
 */
package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/** An index of a document class as the archive screens read it. */
@Getter
@Setter
public class IndexTable {

    private Long id;

    private Long docclassId;

    private String indexName;

    private String indexType;
}
