/*
 * Binds a check-in request: the uploaded file, the id of the parent file it versions, a
 * description, a comment, and the process and activity ids.
 */
package com.valdador.pwfl.form.web.form;

import org.springframework.web.multipart.MultipartFile;

import lombok.Data;

/** A new version of a checked out file (parentFileId). */
@Data
public class CheckInDocumentForm {

    private MultipartFile file;

    private Long parentFileId;

    private String description;

    private String comment;

    private String processId;

    private String activityId;
}
