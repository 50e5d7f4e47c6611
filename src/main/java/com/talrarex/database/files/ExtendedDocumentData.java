/*
 * Carries the extra columns of one archive search hit on top of DocumentData; Lombok generates a
 * getter and setter for every field, and the boolean newest is read through isNewest.
 */
package com.talrarex.database.files;

import com.talrarex.util.DocumentData;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** A row of the archive search: a document with one version of its file. */
@Getter
@Setter
public class ExtendedDocumentData extends DocumentData {

    private Date date;

    private String owner;

    private String state;

    private String org_name;

    private String currentUser;

    private FileVersions fileVersions;

    private boolean newest;

    private float indexScore;

    private String bestFragments;
}
