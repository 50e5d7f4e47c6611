/*
 * Spring MVC controller under /form/documents that serves the document panel of a process
 * activity. It checks file sizes before upload, uploads and checks files in and out, lists
 * documents, document classes, indexes and templates, and searches the archive. Most handlers read
 * the user id from the session through FormUtils and the locale from LocaleContextHolder, delegate
 * to DocumentsService, and wrap the returned JSON or data in a result object with success set to
 * true. The two form posts, upload and checkIn, instead fill the model with the activity id,
 * process id and an optional message and redirect to ProcesActivity.do. Handlers that change data
 * set the request attribute auditSuccess to true only on the path where the operation succeeded.
 */
package com.valdador.pwfl.form.web.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentUploadSource;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.form.dto.documents.ArchiveDocumentDto;
import com.valdador.pwfl.form.dto.documents.DocumentClassDto;
import com.valdador.pwfl.form.dto.documents.DocumentTemplateDto;
import com.valdador.pwfl.form.dto.documents.TableDocumentDto;
import com.valdador.pwfl.form.exception.UploadDocumentException;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.service.DocumentsService;
import com.valdador.pwfl.form.service.support.DocumentsUploadSummary;
import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.form.util.enumeration.DocumentClassRight;
import com.valdador.pwfl.form.util.object.IndexSync;
import com.valdador.pwfl.form.util.object.PagingInfo;
import com.valdador.pwfl.form.util.object.SortInfo;
import com.valdador.pwfl.form.util.object.builder.IndexesSyncBuilder;
import com.valdador.pwfl.form.web.controller.internal.FileMetaData;
import com.valdador.pwfl.form.web.controller.internal.FilesToCheck;
import com.valdador.pwfl.form.web.form.CheckInDocumentForm;
import com.valdador.pwfl.form.web.form.DocumentsUploadForm;
import com.valdador.pwfl.form.web.form.SearchDocumentsInArchiveForm;
import com.valdador.pwfl.form.web.form.SearchDocumentsInArchiveWindowForm;
import com.valdador.pwfl.form.web.result.DataSubmitResult;
import com.valdador.pwfl.form.web.result.JsonSubmitResult;
import com.valdador.pwfl.form.web.result.RefreshDocumentsViewResult;
import com.valdador.pwfl.form.web.result.SubmitResult;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/form/documents")
public class DocumentsController {

    /**
     * Backs almost every handler; the controller keeps no state of its own beyond these injected
     * collaborators.
     */
    @Autowired
    private DocumentsService documentsService;

    /**
     * Used only by checkFilesSize to load the document class and read its maximum file size.
     */
    @Autowired
    private DocumentClassService documentClassService;

    /**
     * Turns message keys into locale-specific text for the check-out and undo responses.
     */
    @Autowired
    private FormTranslator formTranslator;

    /**
     * Runs the criteria query that looks up the index-sync action for the /indexes endpoint.
     */
    @Autowired
    private DocumentClassActionFinder documentActionFinder;

    /**
     * Converts each ampersand-separated sync configuration into an IndexSync.
     */
    @Autowired
    private IndexesSyncBuilder indexesSyncBuilder;

    private static final String ACTIVITY_ID_PARAM_NAME = "activityId";

    /**
     * The attribute name is processKey, but it always carries form.getProcessId().
     */
    private static final String PROCESS_ID_PARAM_NAME = "processKey";

    private static final String MESSAGE_PARAM_NAME = "message";

    /**
     * Runs before upload using only the client-sent file metadata. It starts successful and fails
     * on the first file larger than the class limit. The message shows the limit divided by 1024
     * with integer division, so a limit of 2097152 is shown as 2048 and a limit of 1500 as 1.
     */
    @RequestMapping(value = "/checkSize", method = RequestMethod.POST)
    @ResponseBody
    public JsonSubmitResult checkFilesSize(@RequestBody FilesToCheck data) {
        JsonSubmitResult result = new JsonSubmitResult();
        result.setSuccess(true);
        DocumentClass documentClass = documentClassService.get(data.getDocumentClassId());
        Long maxSize = documentClass.getMaxFileSize();
        // A null maximum means no limit, so the file list is never read in that case.
        if (maxSize == null) return result;
        List<FileMetaData> files = data.getFiles();
        for (FileMetaData file : files) {
            // The comparison is strict, so a file exactly at the limit passes.
            if (file.getSize() > maxSize) {
                result.setSuccess(false);
                result.setMessage(MessageHelper.getMessage("Plik_jest_za_duzy_maksymalny_rozmiar_to",
                        file.getName(), documentClass.getMaxFileSize() / 1024));
                // Only the first oversized file is reported; later files are not checked.
                break;
            }
        }
        return result;
    }


    /**
     * Form-post upload that always ends in a redirect back to the activity. Problems come back
     * either as messages in the summary or as an UploadDocumentException, and both become a model
     * message instead of an error page.
     */
    @RequestMapping(value = "/upload", method = RequestMethod.POST)
    public String upload(HttpServletRequest request, DocumentsUploadForm form, Model model) {
        String userId = FormUtils.getUserIdFromSession(request);
        try {
            DocumentsUploadSummary summary = documentsService.upload(form.getProcessId(), form.getActivityId(), userId,
                    form.getFiles(), form.getDocumentClassId(), form.getDescription(), form.getIndexes(), form.isSaveAsNewVersion());

            // auditSuccess is set only when the service returned no messages, so a partly failed
            // upload is not audited as a success.
            if (!summary.hasMessages()) {
                request.setAttribute("auditSuccess", true);
            } else {
                // Messages are joined with no separator; for example, "A" and "B" become "AB".
                String msg = "";
                for (String message : summary.getMessages()) {
                    msg += message;
                }
                model.addAttribute(MESSAGE_PARAM_NAME, msg);
            }
        } catch (UploadDocumentException e) {
            // The model gets the raw message key, not translated text, and the redirect still
            // follows.
            model.addAttribute(MESSAGE_PARAM_NAME, "Wystapil_blad_podczas_przesylania_dokumentow");
        }

        // Both ids are added on every path so the redirect returns to the same activity whether or
        // not the upload worked.
        model.addAttribute(ACTIVITY_ID_PARAM_NAME, form.getActivityId());
        model.addAttribute(PROCESS_ID_PARAM_NAME, form.getProcessId());
        return buildRedirectToActivityLink();
    }

    /**
     * Produces "redirect:/ProcesActivity.do". The redirect: prefix makes Spring send a redirect
     * instead of rendering a view.
     */
    private String buildRedirectToActivityLink() {
        StringBuffer link = new StringBuffer();

        link.append("redirect:");
        link.append("/");
        link.append("ProcesActivity.do");

        return link.toString();
    }

    /**
     * JSON variant of upload. It calls uploadWithResult, and any UploadDocumentException or
     * serialisation error propagates instead of being turned into a message. The body is JSON text
     * although the declared content type is text/html.
     */
    @RequestMapping(value = "/upload/json", method = RequestMethod.POST, produces = "text/html")
    @ResponseBody
    public String upload(HttpServletRequest request, DocumentsUploadForm form) throws UploadDocumentException, JsonProcessingException {
        String userId = FormUtils.getUserIdFromSession(request);

        DocumentsUploadSummary summary = documentsService.uploadWithResult(form.getProcessId(), form.getActivityId(), userId,
                form.getFiles(), form.getDocumentClassId(), form.getDescription(), form.getIndexes(), form.isSaveAsNewVersion());

        // Set unconditionally because every failure has already left the method by throwing.
        request.setAttribute("auditSuccess", true);

        List<WfFile> files = new ArrayList<WfFile>();
        for (WfDocument document : summary.getDocuments()) {
            WfFile file = document.getFile();
            // The activity documents, version and document class are nulled on the file objects
            // taken from the summary, so Jackson leaves these associations out of the output.
            file.setActivityDocuments(null);
            file.setVersion(null);
            file.setDocumentClass(null);
            files.add(file);
        }
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(files);

    }

    /**
     * The isHistory flag is passed straight to the service, which decides which documents of the
     * activity are returned.
     */
    @RequestMapping(value = "/get", method = RequestMethod.GET)
    @ResponseBody
    public List<TableDocumentDto> get(@RequestParam("processId") String processId, @RequestParam("activityId") String activityId,
            @RequestParam("isHistory") boolean isHistory) {
        return documentsService.getAll(processId, activityId, isHistory);
    }

    /**
     * Returns one view JSON string per document panel configured for the activity definition,
     * built for the current user.
     */
    @RequestMapping(value = "/refreshView", method = RequestMethod.POST)
    @ResponseBody
    public RefreshDocumentsViewResult refreshView(HttpServletRequest request, @RequestParam("processDefId") String processDefId,
            @RequestParam("activityDefId") String activityDefId, @RequestParam("activityId") String activityId) {
        String userId = FormUtils.getUserIdFromSession(request);
        List<String> documentViewPanels = documentsService.getViewJsonsForActivity(processDefId, activityDefId, activityId, userId);

        RefreshDocumentsViewResult result = new RefreshDocumentsViewResult();
        result.setDocumentViewPanels(documentViewPanels);
        result.setSuccess(true);
        return result;
    }

    /**
     * The menu is built per file, user and activity, so the available actions can differ between
     * users.
     */
    @RequestMapping(value = "/showDocumentActionsMenu", method = RequestMethod.GET)
    @ResponseBody
    public JsonSubmitResult showDocumentActionsMenu(HttpServletRequest request, @RequestParam("fileId") Long fileId,
            @RequestParam("activityId") String activityId) {
        Locale locale = LocaleContextHolder.getLocale();
        String userId = FormUtils.getUserIdFromSession(request);

        String json = documentsService.getDocumentsTableActionsMenuJson(fileId, userId, locale, activityId);

        return buildJsonSubmitResult(json);
    }

    /**
     * The right name is mapped to an enum first. For ADD, classes are filtered by upload source,
     * which defaults to ALL. Any other name, including one that maps to no constant, uses the
     * overload that takes the raw right string.
     */
    @RequestMapping(value = "/getDocumentClasses", method = RequestMethod.GET)
    @ResponseBody
    public List<DocumentClassDto> getDocumentClasses(HttpServletRequest request,
            @RequestParam("documentClassRight") String documentClassRight,
            @RequestParam(required = false, defaultValue = "ALL") DocumentUploadSource uploadSource) {
        String userId = FormUtils.getUserIdFromSession(request);
        DocumentClassRight right = DocumentClassRight.getByName(documentClassRight);
        if (right == DocumentClassRight.ADD) {
            return documentsService.getDocumentClassesForUser(userId, uploadSource);
        }
        return documentsService.getDocumentClassesForUser(userId, documentClassRight);
    }

    /**
     * Serialises the class's localized index definitions with Gson and returns them as a JSON
     * string, not through Spring's message converters.
     */
    @ResponseBody
    @RequestMapping(value = "/getIndexes", method = RequestMethod.GET)
    public String getIndexes(@RequestParam("documentClassId") Long documentClassId) {
        Locale locale = LocaleContextHolder.getLocale();
        Gson gson = new Gson();
        return  gson.toJson(documentsService.getDocumentClassIndexes(documentClassId, locale));
    }

    /**
     * Looks up the index-sync action for a process definition and document class. The source and
     * type default to copying indexes from a new in-process document into the document. The
     * process definition id is matched against the action's value field.
     */
    @ResponseBody
    @RequestMapping(value = "/indexes", method = RequestMethod.GET)
    public List<IndexSync> getIndexes(@RequestParam("processDefId") String processDefId, @RequestParam("documentClassId") Long documentClassId,
                                      @RequestParam(value = "source", required = false, defaultValue = "newDocumentInProcess") String source,
                                      @RequestParam(value = "type", required = false, defaultValue = "rewriteIdxFromProcessToDoc") String type) {

        DetachedCriteria criteria = DetachedCriteria.forClass(DocumentClassAction.class);
        criteria.add(Restrictions.eq("documentClass.id", documentClassId));
        criteria.add(Restrictions.eq("source", source));
        criteria.add(Restrictions.eq("type", type));
        criteria.add(Restrictions.eq("value", processDefId));

        // At most one action is used. If none matches, the empty-list branch of buildIndexesSync
        // applies.
        DocumentClassAction action = (DocumentClassAction)this.documentActionFinder.findOne(criteria);
        return buildIndexesSync(action);
    }

    /**
     * Splits the action's value2 on "&" and builds one IndexSync per part, in order. For example,
     * "x&y" yields two entries. A null action gives an empty list, so the client gets [] instead
     * of an error.
     */
    private List<IndexSync> buildIndexesSync(DocumentClassAction documentAction) {
        if (documentAction != null) {
            String[] syncChain = documentAction.getValue2().split("&");
            return Arrays.asList(syncChain).stream().map(syncConfig -> indexesSyncBuilder.build(syncConfig)).collect(Collectors.toList());
        }

        return new LinkedList<>();
    }


    /**
     * Builds the archive search window for a class, prefilled with the indexes posted in the form.
     */
    @RequestMapping(value = "/showSearchInArchiveWindow", method = RequestMethod.POST)
    @ResponseBody
    public JsonSubmitResult showSearchInArchiveWindow(HttpServletRequest request, SearchDocumentsInArchiveWindowForm form) {
        Locale locale = LocaleContextHolder.getLocale();
        String userId = FormUtils.getUserIdFromSession(request);

        String json = documentsService.getSearchDocumentsInArchiveWindowJson(form.getProcessId(), form.getActivityId(), form.getDocumentClassId(),
                form.getIndexes(), userId, locale);

        return buildJsonSubmitResult(json);
    }

    /**
     * PagingInfo and SortInfo are bound from the request parameters. The data holds one page,
     * while total is the full match count the client needs for paging.
     */
    @RequestMapping(value = "/searchInArchive", method = RequestMethod.GET)
    @ResponseBody
    public DataSubmitResult<ArchiveDocumentDto> searchInArchive(SearchDocumentsInArchiveForm form, PagingInfo pagingInfo, SortInfo sortInfo) {
        CountedResult<ArchiveDocumentDto> countedResult = documentsService.searchInArchive(form.getDocumentClassId(), form.getIndexes(),
                pagingInfo, sortInfo);

        DataSubmitResult<ArchiveDocumentDto> result = new DataSubmitResult<ArchiveDocumentDto>();
        result.setData(countedResult.getData());
        result.setTotal(countedResult.getTotal());
        result.setSuccess(true);

        return result;
    }

    /**
     * The archive menu depends only on the locale and needs no user or file.
     */
    @RequestMapping(value = "/showArchiveDocumentActionsMenu", method = RequestMethod.GET)
    @ResponseBody
    public JsonSubmitResult showArchiveDocumentActionsMenu(HttpServletRequest request) {
        Locale locale = LocaleContextHolder.getLocale();

        String json = documentsService.getArchiveDocumentsTableActionsMenuJson(locale);

        return buildJsonSubmitResult(json);
    }

    /**
     * Templates are selected only by process definition, with no user filtering here.
     */
    @RequestMapping(value = "/getDocumentTemplates", method = RequestMethod.GET)
    @ResponseBody
    public List<DocumentTemplateDto> getDocumentTemplates(HttpServletRequest request, @RequestParam("processDefId") String processDefId) {
        return documentsService.getDocumentTemplatesForProcess(processDefId);
    }

    /**
     * Checks the file out for the session user, then returns a translated confirmation and marks
     * the audit as successful. A service exception would skip both.
     */
    @RequestMapping(value = "/checkOut", method = RequestMethod.GET)
    @ResponseBody
    public SubmitResult checkOut(HttpServletRequest request, @RequestParam("fileId") Long fileId) {
        Locale locale = LocaleContextHolder.getLocale();
        String userId = FormUtils.getUserIdFromSession(request);

        documentsService.checkOut(userId, fileId);

        SubmitResult result = new SubmitResult();
        result.setMessage(formTranslator.translateMessage(locale, "Pobrano_dokument_do_zmiany"));
        result.setSuccess(true);
        request.setAttribute("auditSuccess", true);
        return result;
    }

    /**
     * Unlike checkOut, no user id is passed and auditSuccess is not set.
     */
    @RequestMapping(value = "/undoCheckOut", method = RequestMethod.GET)
    @ResponseBody
    public SubmitResult undoCheckOut(HttpServletRequest request, @RequestParam("fileId") Long fileId) {
        Locale locale = LocaleContextHolder.getLocale();

        documentsService.undoCheckOut(fileId);

        SubmitResult result = new SubmitResult();
        result.setMessage(formTranslator.translateMessage(locale, "Anulowano_zmiany"));
        result.setSuccess(true);
        return result;
    }

    /**
     * Form-post check-in of a new file for a checked-out parent. It follows the same redirect
     * pattern as upload, and failures become a model message.
     */
    @RequestMapping(value = "/checkIn", method = RequestMethod.POST)
    public String checkIn(HttpServletRequest request, CheckInDocumentForm form, Model model) {
        try {
            String userId = FormUtils.getUserIdFromSession(request);

            DocumentsUploadSummary summary = documentsService.checkIn(userId, form.getFile(), form.getParentFileId(), form.getDescription(),
                    form.getComment(), form.getProcessId(), form.getActivityId());
            // Unlike upload, the message list itself is put in the model instead of a joined
            // string.
            if (!summary.hasMessages())
                request.setAttribute("auditSuccess", true);
            else
                model.addAttribute(MESSAGE_PARAM_NAME, summary.getMessages());

        } catch (UploadDocumentException e) {
            model.addAttribute(MESSAGE_PARAM_NAME, "Wystapil_blad_podczas_przesylania_dokumentow");
        }

        model.addAttribute(ACTIVITY_ID_PARAM_NAME, form.getActivityId());
        model.addAttribute(PROCESS_ID_PARAM_NAME, form.getProcessId());

        return buildRedirectToActivityLink();
    }

    /**
     * Builds the form for adding documents from disk for this process activity and user.
     */
    @RequestMapping(value = "/showAddFromDiscForm", method = RequestMethod.GET)
    @ResponseBody
    public JsonSubmitResult showAddFromDiscForm(HttpServletRequest request, @RequestParam("processId") String processId,
            @RequestParam("activityId") String activityId) {
        Locale locale = LocaleContextHolder.getLocale();
        String userId = FormUtils.getUserIdFromSession(request);

        String json = documentsService.getAddDocumentsFromDiscFormJson(processId, activityId, userId, locale);

        return buildJsonSubmitResult(json);
    }

    /**
     * Builds the form for attaching existing archive documents to the activity.
     */
    @RequestMapping(value = "/showAddFromArchiveForm", method = RequestMethod.GET)
    @ResponseBody
    public JsonSubmitResult showAddFromArchiveForm(HttpServletRequest request, @RequestParam("processId") String processId,
            @RequestParam("activityId") String activityId) {
        Locale locale = LocaleContextHolder.getLocale();
        String userId = FormUtils.getUserIdFromSession(request);

        String json = documentsService.getAddDocumentsFromArchiveFormJson(processId, activityId, userId, locale);

        return buildJsonSubmitResult(json);
    }

    /**
     * Builds the form for creating documents from templates for the activity.
     */
    @RequestMapping(value = "/showAddFromTemplateForm", method = RequestMethod.GET)
    @ResponseBody
    public JsonSubmitResult showAddFromTemplateForm(HttpServletRequest request, @RequestParam("processId") String processId,
            @RequestParam("activityId") String activityId) {
        Locale locale = LocaleContextHolder.getLocale();
        String userId = FormUtils.getUserIdFromSession(request);

        String json = documentsService.getAddDocumentsFromTemplateFormJson(processId, activityId, userId, locale);

        return buildJsonSubmitResult(json);
    }

    /**
     * Shared wrapper for the handlers that return service-built JSON. Success is always true
     * because failures surface as exceptions before this point.
     */
    private JsonSubmitResult buildJsonSubmitResult(String json) {
        JsonSubmitResult result = new JsonSubmitResult();
        result.setJson(json);
        result.setSuccess(true);
        return result;
    }
}
