/*
 * Reads and changes document classes and their indexes through the Hibernate session bound to the
 * current transaction. Lookups by id or by name can be passed to fetch, which initializes the
 * named lazy associations while the session is still open, so callers can use them after the
 * transaction ends. Listing for a user filters all classes, in their configured order, by an add
 * right checked for each class. Adding an index also gives every existing document of the class a
 * value row for it, and an update refuses a type change while any link uses the index.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.exception.LinkExistsForIndexException;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentClassServiceImpl implements DocumentClassService {

    @Autowired
    private SessionFactory sessionFactory;

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public DocumentClass get(Long id) {
        return session().get(DocumentClass.class, id);
    }

    @Override
    public DocumentClass get(Long id, String... fetch) {
        return fetch(get(id), fetch);
    }

    @Override
    public DocumentClass getDocumentClass(String name) {
        return session().createQuery("from DocumentClass where name = :name", DocumentClass.class)
                .setParameter("name", name).uniqueResult();
    }

    @Override
    public DocumentClass getDocumentClass(String name, String... fetch) {
        return fetch(getDocumentClass(name), fetch);
    }

    /**
     * Only "indexes" and "directory" are recognized and other names are ignored. A null class
     * comes back as null, so an unknown id or name gives null rather than an exception.
     */
    private DocumentClass fetch(DocumentClass documentClass, String... fetch) {
        if (documentClass != null) {
            for (String property : fetch) {
                if ("indexes".equals(property)) {
                    Hibernate.initialize(documentClass.getIndexes());
                } else if ("directory".equals(property)) {
                    Hibernate.initialize(documentClass.getDirectory());
                }
            }
        }
        return documentClass;
    }

    @Override
    public List<DocumentClass> getDocumentClasses() {
        // Classes are sorted by orderId, and id breaks ties so that classes with equal orderId
        // keep a fixed order.
        return session().createQuery("from DocumentClass order by orderId, id", DocumentClass.class).list();
    }

    @Override
    public List<DocumentClass> getDocumentClassesForUser(String userName) {
        return getDocumentClassesForUser(userName, DocumentUploadSource.ALL);
    }

    @Override
    public List<DocumentClass> getDocumentClassesForUser(String userName, DocumentUploadSource source) {
        // For ALL the right suffix is "add"; for PROCESS it is "add.process". For class 7 and
        // PROCESS the checked right is System.Archive.DocClasses.7.add.process.
        String right = source == DocumentUploadSource.ALL ? "add" : "add." + source.name().toLowerCase(Locale.ROOT);
        // A class is kept only when CheckRight returns 0 for the user, and each class costs one
        // check.
        return getDocumentClasses().stream()
                .filter(dc -> Authorization.CheckRight("System.Archive.DocClasses." + dc.getId() + "." + right, userName, false) == 0)
                .collect(Collectors.toList());
    }

    @Override
    public void createDocumentClass(DocumentClass documentClass) {
        session().save(documentClass);
    }

    @Override
    public void addIndexToDocumentClass(Long documentClassId, DocumentClassIndex index) {
        index.setDocumentClass(get(documentClassId));
        // The index is saved first so that its generated id exists for the insert below.
        session().save(index);
        // Every document already in the class gets a row for the new index with no value, so
        // earlier documents read the index as empty instead of lacking it.
        session().createNativeQuery("INSERT INTO pm_document_indexes (document_id, index_id) SELECT id, :index FROM pm_documents WHERE docclass_id = :class")
                .setParameter("index", index.getId()).setParameter("class", documentClassId).executeUpdate();
    }

    @Override
    @SuppressWarnings("unchecked")
    public DocumentClassIndex updateIndexInDocumentClass(Long documentClassId, DocumentClassIndex index) {
        DocumentClassIndex stored = session().get(DocumentClassIndex.class, index.getId());
        // A type change is allowed only when no link is connected to the index. The distinct link
        // names come back sorted and are joined into the exception message, e.g. "A, B".
        if (!stored.getType().equals(index.getType())) {
            List<String> links = session().createNativeQuery("SELECT DISTINCT l.name FROM pm_links l JOIN pm_link_connections c ON c.link_id = l.id WHERE c.index_id = :index ORDER BY l.name")
                    .setParameter("index", index.getId()).list();
            if (!links.isEmpty()) {
                throw new LinkExistsForIndexException(String.join(", ", links));
            }
        }
        // The stored entity is managed, so these changes are written at flush or commit without an
        // explicit save. The caller's object is only read.
        stored.setName(index.getName());
        stored.setDescription(index.getDescription());
        stored.setType(index.getType());
        stored.setValues(index.getValues());
        // The patterns are cleared and refilled in place rather than replaced by a new list, so
        // the same persistent collection instance stays in the entity.
        stored.getPatterns().clear();
        stored.getPatterns().addAll(index.getPatterns());
        return stored;
    }
}
