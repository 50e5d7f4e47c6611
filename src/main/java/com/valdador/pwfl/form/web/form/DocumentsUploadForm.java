/*
 * Binds an upload request: one or more files, the target document class, a description, index
 * values keyed by index id, and whether to store the files as new versions. The list and the map
 * start empty rather than null.
 */
package com.valdador.pwfl.form.web.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

import lombok.Data;

/** Files added to a task, with their document class and index values (indexes[indexId]). */
@Data
public class DocumentsUploadForm {

    private String processId;

    private String activityId;

    private List<MultipartFile> files = new ArrayList<>();

    private Long documentClassId;

    private String description;

    private Map<String, String> indexes = new HashMap<>();

    private boolean saveAsNewVersion;
}
