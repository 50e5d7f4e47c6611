/*
 * Plain Lombok bean for one file version's columns; state is kept as a String, while the State
 * enum names the edit state.
 */
package com.talrarex.database.files;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** The version data of a document's file (pm_file_versions). */
@Getter
@Setter
public class FileVersions {

    public enum State {
        STATE_EDIT
    }

    private Integer version;

    private String state;

    private Date checkout_date;

    private String checkout_user;

    private String comment;
}
