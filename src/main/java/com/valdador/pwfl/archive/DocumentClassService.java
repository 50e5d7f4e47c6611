/*
 * Declares lookups and edits for document classes and their indexes.
 */
package com.valdador.pwfl.archive;

import java.util.List;

public interface DocumentClassService {

    DocumentClass get(Long id);

    /** The class with the named associations (e.g. "indexes") loaded. */
    DocumentClass get(Long id, String... fetch);

    DocumentClass getDocumentClass(String name);

    /**
     * Finds the class by name, with the named associations loaded as in get(id, fetch).
     */
    DocumentClass getDocumentClass(String name, String... fetch);

    /** All classes in their order. */
    List<DocumentClass> getDocumentClasses();

    /** The classes, in their order, that the user may add documents to. */
    List<DocumentClass> getDocumentClassesForUser(String userName);

    /**
     * Works as the one-argument form, also taking the given DocumentUploadSource into account.
     */
    List<DocumentClass> getDocumentClassesForUser(String userName, DocumentUploadSource source);

    void createDocumentClass(DocumentClass documentClass);

    /**
     * Attaches the index to the class with this id.
     */
    void addIndexToDocumentClass(Long documentClassId, DocumentClassIndex index);

    /** Changes the index of the same id; its type may not change while links connect to it. */
    DocumentClassIndex updateIndexInDocumentClass(Long documentClassId, DocumentClassIndex index);
}
