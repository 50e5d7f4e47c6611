/*
 * Form bean for creating a document class; every field is a plain Lombok property, with no
 * conversion or checks here.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A new document class. The expiration comes from the field that expireDocumentType names: dayCnt (a number of
 * days), endDay (a date) or period; maxFileSize is in kilobytes; directoryName holds the directory's id.
 */
@Getter
@Setter
public class AddDocClassesForm extends ActionForm {

    private String docclassName;

    private String docclassDescr;

    private String directoryName;

    /**
     * As a long, an unbound size stays 0.
     */
    private long maxFileSize;

    /**
     * Starts empty rather than null, so the expiration choice can be compared before any value is
     * bound.
     */
    private String expireDocumentType = "";

    private String docclassExpiretion;

    private String docclassExpiretion2;

    private String docclassExpiretion3;

    private String docclassEncoding;

    private String docclassComperssing;

    private String cipherAlgorithm;

    private String keyLenght;

    private String docclassIndexing;

    private String logicalConnection;
}
