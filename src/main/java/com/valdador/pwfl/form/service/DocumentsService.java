/*
 * Serves the documents panel of task forms on top of the archive services. It stores uploads as
 * new documents or new file versions and keeps check-out state through native updates of
 * pm_file_versions. It also lists a process's documents through SQL, searches the archive by index
 * values and builds the JSON for menus, windows and forms. Every public method runs in one
 * Hibernate transaction that rolls back on any exception, checked ones included, so a failed call
 * undoes its earlier database changes. Check-out state lives in the checkout_user column, which
 * fileRow reads fresh before each check.
 */
package com.valdador.pwfl.form.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.files.FileVersions;
import com.talrarex.util.Authorization;
import com.talrarex.util.FullTextSearch.SearchFiles;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentUploadSource;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.form.dto.documents.ArchiveDocumentDto;
import com.valdador.pwfl.form.dto.documents.DocumentClassDto;
import com.valdador.pwfl.form.dto.documents.DocumentTemplateDto;
import com.valdador.pwfl.form.dto.documents.TableDocumentDto;
import com.valdador.pwfl.form.exception.UploadDocumentException;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.service.support.DocumentsUploadSummary;
import com.valdador.pwfl.form.util.enumeration.DocumentClassRight;
import com.valdador.pwfl.form.util.object.PagingInfo;
import com.valdador.pwfl.form.util.object.SortInfo;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/** The documents of a task form: adding, versions (check out / check in), the process's documents and archive search. */
@Service
@Transactional(rollbackFor = Exception.class)
public class DocumentsService {

    /**
     * Joins each document with its class and only its newest file version, so each document yields
     * one row. Callers append a where clause on d.id and an order.
     */
    private static final String DOCUMENTS_QUERY = "select d.id as document_id, d.docclass_id, c.name as class_name, f.id as file_id,"
            + " f.file_name, f.version, f.uploader, f.upload_date, f.checkout_user from pm_documents d"
            + " join pm_docclasses c on c.id = d.docclass_id join pm_file_versions f on f.document_id = d.id and f.newest";

    /**
     * One ObjectMapper with default settings serves all calls; a configured ObjectMapper can be
     * shared between threads.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private DocumentService documentService;

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private DocumentFinder documentFinder;

    @Autowired
    private ArchiveStorageService archiveStorageService;

    @Autowired
    private ProcessService processService;

    @Autowired
    private SQLFinder sqlFinder;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private FormTranslator formTranslator;

    /**
     * Delegates unchanged to uploadWithResult.
     */
    public DocumentsUploadSummary upload(String processId, String activityId, String userId, List<MultipartFile> files,
            Long documentClassId, String description, Map<String, String> indexes, boolean saveAsNewVersion) throws UploadDocumentException {
        return uploadWithResult(processId, activityId, userId, files, documentClassId, description, indexes, saveAsNewVersion);
    }

    /**
     * Stores each file as a new document of the class with the index values (by index id) and attaches it to the
     * activity; with saveAsNewVersion a file named as a document of the class in the process becomes its new version.
     * A file over the class's size limit is left out with a message.
     */
    public DocumentsUploadSummary uploadWithResult(String processId, String activityId, String userId, List<MultipartFile> files,
            Long documentClassId, String description, Map<String, String> indexes, boolean saveAsNewVersion) throws UploadDocumentException {
        // The index values are converted once, up front. Blank values are dropped, and every key
        // must parse as a Long id, otherwise a NumberFormatException ends the whole upload.
        DocumentClass documentClass = documentClassService.get(documentClassId);
        Map<Long, Object> indexValues = indexValues(indexes);
        DocumentsUploadSummary summary = new DocumentsUploadSummary();
        try {
            for (MultipartFile file : files) {
                // A null limit means unlimited. The message shows the limit in KiB by integer
                // division, e.g. a limit of 1048576 bytes appears as 1024.
                if (documentClass.getMaxFileSize() != null && file.getSize() > documentClass.getMaxFileSize()) {
                    summary.getMessages().add(MessageHelper.getMessage("Plik_jest_za_duzy_maksymalny_rozmiar_to",
                            file.getOriginalFilename(), documentClass.getMaxFileSize() / 1024));
                    continue;
                }
                // Without saveAsNewVersion every file becomes a new document, even when a file of
                // that name already exists in the process.
                WfFile previous = saveAsNewVersion ? findByFileName(processId, documentClassId, file.getOriginalFilename()) : null;
                if (previous != null) {
                    Object checkoutUser = fileRow(previous.getId()).get("checkout_user");
                    // Another user's check-out blocks the new version. The file is skipped with a
                    // message and the loop goes on with the next file.
                    if (checkoutUser != null && !checkoutUser.equals(userId)) {
                        summary.getMessages().add(MessageHelper.getMessage("Dokument_nie_zostal_pobrany_do_zmiany"));
                        continue;
                    }
                }
                WfDocument document;
                if (previous != null) {
                    document = addVersion(previous, file, userId, description);
                } else {
                    // The description becomes the comment of the new file row; a blank description
                    // leaves no comment.
                    document = documentService.createDocument(documentClassId, file.getOriginalFilename(), file.getBytes(), indexValues, userId);
                    setComment(document.getFile().getId(), description);
                }
                documentService.attachDocumentToProcess(document, userId, processId, activityId);
                summary.getDocuments().add(document);
            }
        } catch (IOException e) {
            throw new UploadDocumentException("Nie można zapisać dokumentu klasy " + documentClassId, e);
        }
        return summary;
    }

    /** A file that another user checked out stays with that user: IllegalStateException. */
    public void checkOut(String userId, Long fileId) {
        // fileRow throws IllegalArgumentException for an unknown id. The same user checking out
        // again only refreshes the check-out date.
        Object checkoutUser = fileRow(fileId).get("checkout_user");
        if (checkoutUser != null && !checkoutUser.equals(userId)) {
            throw new IllegalStateException("Plik " + fileId + " jest pobrany do zmiany przez " + checkoutUser);
        }
        // The state is stored as the enum constant's name, and checkout_date comes from the
        // database clock through now().
        session().createNativeQuery("update pm_file_versions set state = :state, checkout_user = :user, checkout_date = now() where id = :id")
                .setParameter("state", FileVersions.State.STATE_EDIT.name()).setParameter("user", userId).setParameter("id", fileId)
                .executeUpdate();
    }

    /**
     * Clears all three check-out columns of the row, whoever holds the check-out, through the same
     * update that addVersion uses.
     */
    public void undoCheckOut(Long fileId) {
        clearCheckOut(fileId);
    }

    /** Stores the file as the next version of the file the user checked out, and attaches it to the activity. */
    public DocumentsUploadSummary checkIn(String userId, MultipartFile file, Long parentFileId, String description, String comment,
            String processId, String activityId) throws UploadDocumentException {
        DocumentsUploadSummary summary = new DocumentsUploadSummary();
        WfFile parent = session().get(WfFile.class, parentFileId);
        // Only the user holding the check-out may check in. An unknown parent or a missing
        // check-out returns a summary with a message instead of throwing. fileRow is reached only
        // when the parent exists.
        if (parent == null || !userId.equals(fileRow(parentFileId).get("checkout_user"))) {
            summary.getMessages().add(MessageHelper.getMessage("Dokument_nie_zostal_pobrany_do_zmiany"));
            return summary;
        }
        try {
            // The comment argument is stored on the new version. addVersion also ends this user's
            // check-out on the parent.
            WfDocument document = addVersion(parent, file, userId, comment);
            documentService.attachDocumentToProcess(document, userId, processId, activityId);
            summary.getDocuments().add(document);
        } catch (IOException e) {
            throw new UploadDocumentException("Nie można zapisać nowej wersji pliku " + parentFileId, e);
        }
        return summary;
    }

    /** The documents of the process, or in the history only those added in the activity. */
    public List<TableDocumentDto> getAll(String processId, String activityId, boolean isHistory) {
        // Documents are chosen through their links in pm_activity_documents, and the history view
        // narrows those links to one activity. The in-subquery lists each document once, with its
        // newest file, even when several of its versions were linked.
        SQLBuilder builder = new SQLBuilder(DOCUMENTS_QUERY + " where d.id in (select v.document_id from pm_activity_documents a"
                + " join pm_file_versions v on v.id = a.file_id where a.process_id = :process"
                + (isHistory ? " and a.activity_id = :activity" : "") + ") order by d.id");
        builder.setParameter("process", processId);
        if (isHistory) {
            builder.setParameter("activity", activityId);
        }
        return tableDocuments(builder);
    }

    /** The activity's documents view: one panel, the documents added in the activity. */
    public List<String> getViewJsonsForActivity(String processDefId, String activityDefId, String activityId, String userId) {
        // Keyed by activity id alone. The list is serialised to one JSON string and returned as a
        // single panel.
        SQLBuilder builder = new SQLBuilder(DOCUMENTS_QUERY + " where d.id in (select v.document_id from pm_activity_documents a"
                + " join pm_file_versions v on v.id = a.file_id where a.activity_id = :activity) order by d.id");
        builder.setParameter("activity", activityId);
        return Collections.singletonList(json(tableDocuments(builder)));
    }

    /** What the user may do with a file of the documents table: download, and check out or check in / undo. */
    public String getDocumentsTableActionsMenuJson(Long fileId, String userId, Locale locale, String activityId) {
        // Three cases: a file nobody has checked out offers check out; one checked out by this
        // user offers check in and undo; one checked out by someone else leaves only download.
        Object checkoutUser = fileRow(fileId).get("checkout_user");
        List<Map<String, String>> menu = new ArrayList<>();
        menu.add(menuItem("download", "Pobierz", locale));
        if (checkoutUser == null) {
            menu.add(menuItem("checkOut", "Pobierz_do_zmiany", locale));
        } else if (checkoutUser.equals(userId)) {
            menu.add(menuItem("checkIn", "Wstaw_nowa_wersje", locale));
            menu.add(menuItem("undoCheckOut", "Anuluj_zmiany", locale));
        }
        return json(menu);
    }

    /**
     * Archive rows always offer download and adding to the process, whatever the user or file.
     */
    public String getArchiveDocumentsTableActionsMenuJson(Locale locale) {
        return json(Arrays.asList(menuItem("download", "Pobierz", locale), menuItem("addToProcess", "Dodaj_do_procesu", locale)));
    }

    public List<DocumentClassDto> getDocumentClassesForUser(String userId, DocumentUploadSource uploadSource) {
        return documentClassService.getDocumentClassesForUser(userId, uploadSource).stream().map(this::toDto).collect(Collectors.toList());
    }

    /** The classes on which the user holds the right (DocumentClassRight by name). */
    public List<DocumentClassDto> getDocumentClassesForUser(String userId, String documentClassRight) {
        // Every class is checked one by one against a right name built from its id, e.g. class 7
        // gives System.Archive.DocClasses.7. followed by the right, and a CheckRight result of 0
        // counts as granted.
        String right = DocumentClassRight.getByName(documentClassRight).getRight();
        return documentClassService.getDocumentClasses().stream()
                .filter(dc -> Authorization.CheckRight("System.Archive.DocClasses." + dc.getId() + "." + right, userId, false) == 0)
                .map(this::toDto).collect(Collectors.toList());
    }

    public List<Map<String, Object>> getDocumentClassIndexes(Long documentClassId, Locale locale) {
        // Loads the class together with its indexes and sorts them by id, so forms list them in a
        // stable order. Each index becomes an insertion-ordered map for JSON.
        return documentClassService.get(documentClassId, "indexes").getIndexes().stream()
                .sorted(Comparator.comparing(DocumentClassIndex::getId)).map(index -> {
                    Map<String, Object> dto = new LinkedHashMap<>();
                    dto.put("id", index.getId());
                    dto.put("name", index.getName());
                    dto.put("description", index.getDescription());
                    dto.put("type", index.getType());
                    dto.put("values", index.getValues());
                    return dto;
                }).collect(Collectors.toList());
    }

    /** The search window for a class: its indexes with the given values (by index id) filled in. */
    public String getSearchDocumentsInArchiveWindowJson(String processId, String activityId, Long documentClassId, Map<String, String> indexes,
            String userId, Locale locale) {
        List<Map<String, Object>> fields = getDocumentClassIndexes(documentClassId, locale);
        // Index ids are matched as text, so a value under the key 12 fills index 12. An index with
        // no given value gets null.
        fields.forEach(field -> field.put("value", indexes.get(String.valueOf(field.get("id")))));
        Map<String, Object> window = new LinkedHashMap<>();
        window.put("processId", processId);
        window.put("activityId", activityId);
        window.put("documentClassId", documentClassId);
        window.put("indexes", fields);
        return json(window);
    }

    /** Documents of the class whose indexes equal the given non-empty values; sortable by documentId. */
    public CountedResult<ArchiveDocumentDto> searchInArchive(Long documentClassId, Map<String, String> indexes, PagingInfo pagingInfo,
            SortInfo sortInfo) {
        List<Sorter> sorters = new ArrayList<>();
        // Only documentId can be sorted on; any other field keeps the finder's default order. Any
        // dir other than DESC, in any case, sorts ascending.
        if ("documentId".equals(sortInfo.getSort())) {
            sorters.add(new Sorter("id", "DESC".equalsIgnoreCase(sortInfo.getDir()) ? SortDirection.DESC : SortDirection.ASC));
        }
        // Uses the same blank-dropping conversion as uploads, so empty search fields add no
        // condition.
        CountedResult<WfDocument> found = documentFinder.findByIndexes(documentClassId, indexValues(indexes), sorters,
                pagingInfo.getStart(), pagingInfo.getLimit());
        List<ArchiveDocumentDto> documents = new ArrayList<>();
        for (WfDocument document : found.getData()) {
            ArchiveDocumentDto dto = new ArchiveDocumentDto();
            dto.setDocumentId(document.getId());
            dto.setFileId(document.getFile().getId());
            dto.setFileName(document.getFile().getFileName());
            dto.setVersion(document.getFile().getVersion());
            // Index values are keyed by index name, so a later index with the same name replaces
            // the earlier one.
            document.getIndexes().forEach(index -> dto.getIndexes().put(index.getName(), index.getValue()));
            documents.add(dto);
        }
        // The total comes from the finder, so paging stays correct although only one page is
        // converted.
        return new CountedResult<>(documents, found.getTotal());
    }

    /** The templates of the process definition and those of every process. */
    public List<DocumentTemplateDto> getDocumentTemplatesForProcess(String processDefId) {
        // HQL over the entity: the templates of this process definition plus the global ones whose
        // processId is null, sorted by name.
        return session().createQuery("from DocumentTemplateTable where processId = :process or processId is null order by name",
                DocumentTemplateTable.class).setParameter("process", processDefId).list().stream()
                .map(template -> new DocumentTemplateDto(template.getId(), template.getName())).collect(Collectors.toList());
    }

    public String getAddDocumentsFromDiscFormJson(String processId, String activityId, String userId, Locale locale) {
        return addForm(processId, activityId, "documentClasses", getDocumentClassesForUser(userId, DocumentUploadSource.PROCESS));
    }

    public String getAddDocumentsFromArchiveFormJson(String processId, String activityId, String userId, Locale locale) {
        // Adding from the archive lists the classes the user may read, not those allowed as an
        // upload source.
        return addForm(processId, activityId, "documentClasses", getDocumentClassesForUser(userId, DocumentClassRight.READ.getRight()));
    }

    public String getAddDocumentsFromTemplateFormJson(String processId, String activityId, String userId, Locale locale) {
        // The process is loaded with its definition fetched, because templates belong to the
        // definition, not to the process instance.
        String processDefId = processService.getProcess(processId, "processDefinition").getProcessDefinition().getProcessDefinitionId();
        return addForm(processId, activityId, "templates", getDocumentTemplatesForProcess(processDefId));
    }

    /**
     * Builds the shape shared by the add forms: the process and activity ids plus one named list,
     * in insertion order.
     */
    private String addForm(String processId, String activityId, String listName, List<?> list) {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("processId", processId);
        form.put("activityId", activityId);
        form.put(listName, list);
        return json(form);
    }

    /** The next version of the file's document, stored beside its versions; the file's check out ends. */
    private WfDocument addVersion(WfFile previous, MultipartFile content, String userId, String comment) throws IOException {
        WfDocument document = previous.getDocument();
        DocumentClass documentClass = documentClassService.get(document.getDocumentClassId());
        // The version number follows from the previous file, e.g. version 3 yields 4. Each version
        // gets its own folder, class folder/document id/version/file name, so the versions of one
        // document never share a path.
        int version = previous.getVersion() + 1;
        File target = new File(new File(archiveStorageService.getDocumentClassFolder(documentClass.getId()),
                document.getId() + File.separator + version), content.getOriginalFilename());
        // mkdirs creates the document and version folders on first use. Files.write replaces any
        // file already at that path.
        target.getParentFile().mkdirs();
        byte[] bytes = content.getBytes();
        Files.write(target.toPath(), bytes);

        // Clearing newest on the old row keeps one newest file per document, which the documents
        // query relies on. The parent's check-out ends together with this new version.
        previous.setNewest(false);
        clearCheckOut(previous.getId());
        WfFile file = new WfFile();
        file.setDocument(document);
        file.setDocumentClass(documentClass);
        file.setFileName(content.getOriginalFilename());
        file.setFullPath(target.getAbsolutePath());
        file.setUploader(userId);
        file.setUploadDate(new Date());
        file.setVersion(version);
        file.setNewest(true);
        // The flush writes the new row before the native comment update; otherwise that update
        // would find no row to change.
        session().save(file);
        session().flush();
        setComment(file.getId(), comment);
        // The document's in-memory list of newest files is replaced, so the returned document
        // carries only the new version as newest.
        document.getNewestFiles().clear();
        document.getNewestFiles().add(file);
        // Only classes with indexing on, and only files whose name maps to a text/ MIME type, go
        // into full-text search. An unknown extension maps to application/octet-stream and is
        // skipped, and the bytes are decoded as UTF-8.
        if (documentClass.isIndexing() && Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(file.getFileName()).startsWith("text/")) {
            SearchFiles.indexFile(documentClass.getId(), document.getId(), file.getId(), new String(bytes, StandardCharsets.UTF_8));
        }
        return document;
    }

    /**
     * Matches the exact file name of each process document's file within the class; when several
     * documents share the name, the first one found wins.
     */
    private WfFile findByFileName(String processId, Long documentClassId, String fileName) {
        return documentFinder.getDocumentsFromProcess(processId).stream()
                .filter(document -> document.getDocumentClassId().equals(documentClassId) && document.getFile() != null
                        && document.getFile().getFileName().equals(fileName))
                .map(WfDocument::getFile).findFirst().orElse(null);
    }

    private void clearCheckOut(Long fileId) {
        session().createNativeQuery("update pm_file_versions set state = null, checkout_user = null, checkout_date = null where id = :id")
                .setParameter("id", fileId).executeUpdate();
    }

    /**
     * A blank comment is skipped, leaving any existing comment as it was.
     */
    private void setComment(Long fileId, String comment) {
        if (StringUtils.isNotBlank(comment)) {
            session().createNativeQuery("update pm_file_versions set comment = :comment where id = :id")
                    .setParameter("comment", comment).setParameter("id", fileId).executeUpdate();
        }
    }

    /**
     * Reads checkout_user straight from the table, so the check-out tests see changes made by
     * native SQL earlier in the transaction. An unknown id throws IllegalArgumentException.
     */
    private Map<String, Object> fileRow(Long fileId) {
        SQLBuilder builder = new SQLBuilder("select id, checkout_user from pm_file_versions where id = :id");
        builder.setParameter("id", fileId);
        List<Map<String, Object>> rows = sqlFinder.find(builder);
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("Brak pliku " + fileId);
        }
        return rows.get(0);
    }

    private List<TableDocumentDto> tableDocuments(SQLBuilder builder) {
        // Numeric columns are read through Number because the driver may return Integer, Long or
        // BigDecimal depending on the column type. These columns are expected to be non-null.
        return sqlFinder.find(builder).stream().map(row -> {
            TableDocumentDto dto = new TableDocumentDto();
            dto.setDocumentId(((Number) row.get("document_id")).longValue());
            dto.setDocumentClassId(((Number) row.get("docclass_id")).longValue());
            dto.setDocumentClassName((String) row.get("class_name"));
            dto.setFileId(((Number) row.get("file_id")).longValue());
            dto.setFileName((String) row.get("file_name"));
            dto.setVersion(((Number) row.get("version")).intValue());
            dto.setUploader((String) row.get("uploader"));
            dto.setUploadDate((Date) row.get("upload_date"));
            dto.setCheckoutUser((String) row.get("checkout_user"));
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * Null yields an empty map, and blank values are dropped, e.g. keys 3 with x and 4 with a
     * blank give {3=x}. A key that is not a number throws NumberFormatException.
     */
    private Map<Long, Object> indexValues(Map<String, String> indexes) {
        Map<Long, Object> values = new LinkedHashMap<>();
        if (indexes != null) {
            indexes.forEach((id, value) -> {
                if (StringUtils.isNotBlank(value)) {
                    values.put(Long.valueOf(id), value);
                }
            });
        }
        return values;
    }

    private Map<String, String> menuItem(String action, String key, Locale locale) {
        // ImmutableMap rejects null values, so the translated text must not be null.
        return ImmutableMap.of("action", action, "text", formTranslator.translateMessage(locale, key));
    }

    private DocumentClassDto toDto(DocumentClass documentClass) {
        return new DocumentClassDto(documentClass.getId(), documentClass.getName(), documentClass.getDescription(), documentClass.getMaxFileSize());
    }

    /**
     * A serialisation failure becomes unchecked, so the JSON builders need no throws clause.
     */
    private String json(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Session session() {
        // getCurrentSession binds to the Spring-managed transaction, so every call relies on the
        // class-level @Transactional.
        return sessionFactory.getCurrentSession();
    }
}
