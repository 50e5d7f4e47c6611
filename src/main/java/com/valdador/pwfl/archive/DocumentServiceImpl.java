/*
 * Creates archive documents and manages how they are attached to workflow processes. Creation
 * saves the document, one value row per class index, the file on disk under the class folder and
 * its first version record, and sends text files to full-text search. Attaching and detaching
 * write or delete pm_activity_documents rows. On the first attachment to a process, or when rows
 * are actually removed, the class's script actions for that event run. All steps share the current
 * transaction's session.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.SearchFiles;
import com.talrarex.util.Tools;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentServiceImpl implements DocumentService {

    private static final Logger log = LoggerFactory.getLogger(DocumentServiceImpl.class);

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private ArchiveStorageService archiveStorageService;

    @Autowired
    private DocumentFinder documentFinder;

    @Autowired
    private ProcessService processService;

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public WfDocument createDocument(Long documentClassId, String fileName, byte[] content, Map<Long, Object> indexValues, String uploader)
            throws IOException {
        // The class must exist, because its expiration settings, its indexes and its indexing flag
        // drive every step below.
        DocumentClass documentClass = session().get(DocumentClass.class, documentClassId);
        // One timestamp serves as create date, expiration base and upload date, so the three agree
        // exactly.
        Date now = new Date();
        WfDocument document = new WfDocument();
        document.setDocumentClassId(documentClassId);
        document.setOwner(uploader);
        document.setCreateDate(now);
        document.setExpirationDate(expirationDate(documentClass, now));
        // The document is saved first so that it has the generated id that the index rows
        // reference and the file path uses.
        session().save(document);
        // Every index of the class gets a row, in id order, even when no value is given; a missing
        // entry in indexValues gives a null value. A given value is first turned into text (a Date
        // becomes yyyy-MM-dd) and then rewritten by the index's patterns.
        documentClass.getIndexes().stream().sorted(Comparator.comparing(DocumentClassIndex::getId)).forEach(classIndex -> {
            IndexInfo index = new IndexInfo();
            index.setDocument(document);
            index.setIndex(classIndex);
            index.setValue(rewrite(classIndex, IndexInfo.toText(indexValues.get(classIndex.getId()))));
            // The row is also added to the in-memory list, so the returned document carries its
            // indexes without a reload.
            document.getIndexes().add(index);
            session().save(index);
        });

        // The layout is class folder, then document id, then version 1, then the file name. For
        // document 15 and report.txt the path ends in 15/1/report.txt.
        File file = new File(new File(archiveStorageService.getDocumentClassFolder(documentClassId), document.getId() + File.separator + "1"), fileName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        WfFile wfFile = new WfFile();
        wfFile.setDocument(document);
        wfFile.setDocumentClass(documentClass);
        wfFile.setFileName(fileName);
        wfFile.setFullPath(file.getAbsolutePath());
        wfFile.setUploader(uploader);
        wfFile.setUploadDate(now);
        wfFile.setVersion(1);
        // Version 1 is marked newest, which is the flag the document's newestFiles collection
        // selects on.
        wfFile.setNewest(true);
        session().save(wfFile);
        // The file is added to the collection by hand so that getFile on the returned document
        // finds this version.
        document.getNewestFiles().add(wfFile);

        String contentType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(fileName);
        // Text is indexed only when the class has indexing switched on and the file name maps to a
        // text/ MIME type. The content is decoded as UTF-8.
        if (documentClass.isIndexing() && contentType.startsWith("text/")) {
            SearchFiles.indexFile(documentClassId, document.getId(), wfFile.getId(), new String(content, StandardCharsets.UTF_8));
        }
        return document;
    }

    /** The class's expiration: a number of days (dayCnt) or a date (endDay); none otherwise. */
    private static Date expirationDate(DocumentClass documentClass, Date created) {
        try {
            // dayCnt with a digits-only value adds that many days, e.g. created plus 30. endDay
            // reads the value as a yyyy-MM-dd date. Any other type, or a blank or non-numeric
            // value, gives no expiration.
            if ("dayCnt".equals(documentClass.getExpirationType()) && StringUtils.isNumeric(documentClass.getExpiration())) {
                return DateUtils.addDays(created, Integer.parseInt(documentClass.getExpiration()));
            } else if ("endDay".equals(documentClass.getExpirationType()) && StringUtils.isNotBlank(documentClass.getExpiration())) {
                return DateUtils.parseDate(documentClass.getExpiration(), "yyyy-MM-dd");
            }
        } catch (java.text.ParseException e) {
            // A malformed endDay is logged, and the document gets no expiration instead of
            // failing.
            log.warn("Niepoprawna data wygaśnięcia klasy {}: {}", documentClass.getName(), documentClass.getExpiration());
        }
        return null;
    }

    /** The value rewritten by the index's patterns, in their order. */
    private static String rewrite(DocumentClassIndex index, String value) {
        // A missing value stays null and no pattern is applied to it.
        if (value == null) {
            return null;
        }
        // Patterns run in list order, each on the result of the one before. A null replacement
        // counts as empty, so a literal "-" with no replacement turns "12-34" into "1234". Regex
        // patterns use replaceAll, where $ and \ in the replacement have special meaning.
        for (IndexPattern pattern : index.getPatterns()) {
            String replacement = StringUtils.defaultString(pattern.getReplacement());
            value = Boolean.TRUE.equals(pattern.getIsRegex()) ? value.replaceAll(pattern.getPattern(), replacement)
                    : value.replace(pattern.getPattern(), replacement);
        }
        return value;
    }

    @Override
    public void updateDocument(WfDocument document) {
        // merge copies the detached document's state onto the managed instance; the given object
        // itself stays detached.
        session().merge(document);
    }

    @Override
    public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId) {
        attachDocumentToProcess(document.getId(), document.getDocumentClassId(), userName, processId, activityId);
    }

    @Override
    public void attachDocumentToProcess(long documentId, long documentClassId, String userName, String processId, String activityId) {
        // Throws IllegalArgumentException when the document is missing, belongs to another class
        // or has no newest file. Only the newest version is attached.
        WfFile file = newestFile(documentId, documentClassId);
        // Both checks run before anything is saved. inProcess looks at any activity of the process
        // and decides whether the add actions run. inActivity, which matches any version of the
        // document, stops a second attachment to the same activity.
        boolean inProcess = !session().createNativeQuery("SELECT a.id FROM pm_activity_documents a JOIN pm_file_versions f ON f.id = a.file_id"
                + " WHERE f.document_id = :document AND a.process_id = :process").setParameter("document", documentId)
                .setParameter("process", processId).list().isEmpty();
        boolean inActivity = !session().createQuery("from ActivityDocument where file.document.id = :document and processId = :process"
                + " and activityId = :activity", ActivityDocument.class).setParameter("document", documentId)
                .setParameter("process", processId).setParameter("activity", activityId).list().isEmpty();
        if (!inActivity) {
            ActivityDocument attachment = new ActivityDocument();
            attachment.setFile(file);
            attachment.setProcessId(processId);
            attachment.setActivityId(activityId);
            attachment.setUserId(userName);
            attachment.setAddDate(new Date());
            session().save(attachment);
            // The flush sends the new attachment row to the database before any action runs.
            session().flush();
        }
        // Actions run only on the document's first attachment to the process. Attaching it to
        // another activity of the same process adds the row but runs nothing.
        if (!inProcess) {
            runActions(DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS, documentId, documentClassId, processId);
        }
    }

    @Override
    public void detachDocumentFromProcess(long documentId, long documentClassId, String userName, String processId) {
        // A single statement removes the attachments of every version of the document from every
        // activity of the process.
        int detached = session().createNativeQuery("DELETE FROM pm_activity_documents WHERE process_id = :process"
                + " AND file_id IN (SELECT id FROM pm_file_versions WHERE document_id = :document)")
                .setParameter("process", processId).setParameter("document", documentId).executeUpdate();
        // Actions run only when rows were actually removed, so detaching a document that was not
        // attached does nothing.
        if (detached > 0) {
            runActions(DocumentEventTypes.REMOVE_DOCUMENT_FROM_PROCESS, documentId, documentClassId, processId);
        }
    }

    private WfFile newestFile(long documentId, long documentClassId) {
        WfDocument document = documentFinder.getDocument(documentId, documentClassId);
        // getFile returns one of the newest versions. A document without any counts as missing.
        if (document == null || document.getFile() == null) {
            throw new IllegalArgumentException("Brak dokumentu " + documentId + " w klasie " + documentClassId);
        }
        return document.getFile();
    }

    /**
     * Runs the class's script actions on the event for the process: those of its process definition, or of
     * none. A failing handler is logged; the others still run.
     */
    private void runActions(String eventType, long documentId, long documentClassId, String processId) {
        DBManagement dbm = new DBManagement();
        // The process is loaded together with its definition so that script actions can be
        // narrowed to that definition.
        String processDefinitionId = processService.getProcess(processId, new String[] {"processDefinition"})
                .getProcessDefinition().getProcessDefinitionId();
        DocumentData documentData = dbm.GetDocument(String.valueOf(documentClassId), String.valueOf(documentId), "");
        for (ActionTable action : dbm.GetActionsByType(String.valueOf(documentClassId), eventType)) {
            // Skips actions that are not scripts and those whose actionValue names another process
            // definition. A blank actionValue applies to every process.
            if (!DocumentHandlerTypes.SCRIPT.equals(action.getHandlerType())
                    || (StringUtils.isNotBlank(action.getActionValue()) && !action.getActionValue().equals(processDefinitionId))) {
                continue;
            }
            try {
                // actionValue2 holds the handler's class name. The class must implement
                // DocumentEventHandler and have a public constructor that takes the process id.
                DocumentEventHandler handler = (DocumentEventHandler) Class.forName(action.getActionValue2().trim())
                        .getConstructor(String.class).newInstance(processId);
                // Each handler gets a new WfActivityTransaction and an event built from the same
                // document data, which is loaded once before the loop.
                handler.handleEvent(new WfActivityTransaction(), new DocumentEvent(documentData));
            } catch (Exception e) {
                log.error("Akcja {} klasy dokumentów {} nie powiodła się", action.getActionName(), documentClassId, e);
            }
        }
    }
}
