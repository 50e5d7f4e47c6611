/*
 * Declares how archive documents are stored and updated, and how they are attached to and detached
 * from processes.
 */
package com.valdador.pwfl.archive;

import java.io.IOException;
import java.util.Map;

public interface DocumentService {

    /**
     * Stores a new document of the class: its file (first version) under the class's folder, its index values
     * (by index id) and, when the class is indexed, the file's text in the class's full-text index.
     */
    WfDocument createDocument(Long documentClassId, String fileName, byte[] content, Map<Long, Object> indexValues, String uploader)
            throws IOException;

    /**
     * Writes the given document's state back by merging it into the current session.
     */
    void updateDocument(WfDocument document);

    /**
     * Attaches an already loaded document in the same way as the id-based overload, using its id
     * and class id.
     */
    void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId);

    /**
     * Attaches the document's newest file to the activity; when the document was not in the process yet, the
     * class's actions on DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS run.
     */
    void attachDocumentToProcess(long documentId, long documentClassId, String userName, String processId, String activityId);

    /** Detaches the document from the process; the class's actions on REMOVE_DOCUMENT_FROM_PROCESS run. */
    void detachDocumentFromProcess(long documentId, long documentClassId, String userName, String processId);
}
