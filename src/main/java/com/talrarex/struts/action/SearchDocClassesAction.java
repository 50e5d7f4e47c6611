/*
 * Handles a Struts request that searches the documents of one archive document class by index
 * values, and optionally by full-text content. It either renders a paged result view or streams an
 * Excel workbook. execute gets the search form from the request or the session, or rebuilds it
 * from task parameters. It then reads the displaytag paging, sorting and export parameters, builds
 * a DocumentSearch, and runs count and list on it. With a content phrase, the full-text hits
 * restrict the query by file id, and ordering and paging are done in memory to keep score order;
 * form, sort state and results are kept in the session for later paging or sorting requests.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DisplaytagExportController;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.SearchFiles;
import com.talrarex.util.IndexData;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.properties.MediaTypeEnum;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.Shark;
import org.springframework.context.i18n.LocaleContextHolder;

public class SearchDocClassesAction extends Action {
	public static Logger log = Logger.getLogger(SearchDocClassesAction.class);
	/**
	 * Public instance flag; when true at the end of execute it forces the result-table forward,
	 * the same one used for paging or sorting requests.
	 */
	public boolean m_bInternalAction = false;
	/**
	 * When true, execute does not cast the incoming form, so in the non-task path the search form
	 * can only come from the session copy stored under searchBeanDocClass.
	 */
	public boolean m_bChangeDocumentAction = false;

	/**
	 * Read once when the class loads, defaulting to false; the view gets it only combined with the
	 * document class's own indexing flag.
	 */
	private static final boolean CONTENT_SEARCH_ENABLED = Boolean.valueOf(
			Shark.getInstance().getProperties().getProperty("Archive.DocumentClass.Search.FullText.Enabled", "false")
	);

	/**
	 * Maximum number of hits requested from the full-text index per search, read once at class
	 * load with a default of 500; a non-numeric property value makes Integer.parseInt fail during
	 * class initialisation.
	 */
	private static final int indexSearchLimit = Integer.parseInt(
			Shark.getInstance().getProperties().getProperty("Archive.DocumentClass.Search.FullText.Limit", "500")
	);

	// Empty constructor
	public SearchDocClassesAction() {
	}

	// Method to process the request
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		log.debug("******************************SearchDocClassesAction********************");

		DynaActionForm searchVariableForm;

		// getSession(false) never creates a session, so a request without one gets null here and
		// is sent to the welcome forward.
		HttpSession session = request.getSession(false);
		request.setAttribute("activeTab", "ShowArchiveViews.do");

		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String sUserName = (String) session.getAttribute("username");

		// determines if the request comes from unclosed task so we
		// can show only
		// activities in this process
		String source = request.getParameter("source");
		
		I18NCustom custom = new I18NCustom(LocaleContextHolder.getLocale());
		DBManagement db = new DBManagement();
		List<IndexTable> alIndecies;
		String sDocClassId = "";
		boolean bInternalAction = false;
		boolean bRewriteIdxFromDocToProcess;
		VariableListForm[] variableListForm = null;

		searchVariableForm = null;

		// if this isn't the "go-to-another-page" or "change-docClass"
		// event
		if (!m_bChangeDocumentAction) {
			// get form with search variables
			searchVariableForm = (DynaActionForm) form;
		}

		String activityId = "", processId = "", docclassId = "";

		int iSortColumnNr = 0;
		int iSortOrderType = 0;
		boolean sortSpecified = false;
		// A "task" source rebuilds the search lines from request parameters instead of using the
		// submitted form as it is.
		if (source != null && source.compareToIgnoreCase("task") == 0) {
			// if it is "sender" wait until the document has been added
			try {
				Date dt = new Date();
				// Polls the static flag every 100 ms and stops after 6000 ms, so this request
				// waits at most about six seconds for the document to be added and then searches
				// anyway.
				while (AddDocumentToProcessAction.bDocumentAdded == false) {
					Date dt2 = new Date();
					if (dt2.getTime() - dt.getTime() > 6000L) {
						// after 6s stop waiting even if document wasn't
						// added
						break;
					}
					// wait 100ms, then check variable again to see if
					// document was added
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
log.error(e.getMessage(), e);
			}

			activityId = request.getParameter("activityId");
			processId = request.getParameter("processId");

			variableListForm = (VariableListForm[]) searchVariableForm
					.get("lines");

			// The values string is kept in the session so a later task request without it reuses
			// the last one.
			String values = request.getParameter("values");
			if (values == null) {
				values = (String) session.getAttribute("searchDocClassValues");
			} else {
				session.setAttribute("searchDocClassValues", values);
			}
			values = Tools.decodeUTF8String(values);

			docclassId = request.getParameter("docclassId");
			if (docclassId == null || docclassId.compareTo("") == 0) {
				// A null forward leaves the response without a view when no document class id is
				// given.
				return null;
			}

			// ustawienie pierwszego parametru zeby docclass sie zgadzal:
			variableListForm[0].VarName = "DocClassId";
			variableListForm[0].VarValue = docclassId;

			// naparsowanie parametrow z wartosciami
			Map<String, String> mMapping = new LinkedHashMap<String, String>();

			try {
				// Pairs are split on the URL-encoded separators "%26" and "%3D". For example
				// "12%3Dabc%2613%3Dx" yields {12=abc, 13=x}, and a fragment without exactly one
				// "%3D" is dropped.
				String[] sSets = values.split(URLEncoder.encode("&", "UTF-8"));
				for (int i = 0; i < sSets.length; i++) {
					String[] sSet = sSets[i].split(URLEncoder
							.encode("=", "UTF-8"));
					if (sSet.length == 2) {
						mMapping.put(sSet[0], sSet[1]);
					}
				}
			} catch (UnsupportedEncodingException e1) {
log.error(e1.getMessage(), e1);
			}

			// Every index of the class not named in the values is appended with an empty value, so
			// each index gets a line; the LinkedHashMap keeps the given pairs first, in their
			// order.
			List<IndexTable> lIndecies = db.GetAllIndecies(docclassId);
			for (IndexTable indexTable : lIndecies) {
				if (mMapping.containsKey(indexTable.getId().toString())) {
					continue;
				}
				mMapping.put(indexTable.getId().toString(), "");
			}

			String[] sMappingKeys = new String[mMapping.size()];
			sMappingKeys = mMapping.keySet().toArray(sMappingKeys);
			for (int y = 0; y < sMappingKeys.length; y++) {
				String sVariableName = sMappingKeys[y];
				IndexTable index = db.getIndex(sVariableName);

				variableListForm[y + 1].VarID = sVariableName;
				variableListForm[y + 1].VarName = sVariableName;
				if (y < 5) {
					variableListForm[y + 1].VarShow = "on";
				} else {
					variableListForm[y + 1].VarShow = "";
				}
				variableListForm[y + 1].VarType = index.getIndexType();
				variableListForm[y + 1].VarValue = mMapping
						.get(sVariableName);
			}

		} else {
			// if it's not a "sender" check request parameter to
			// determine if
			// this is a "go to another page" action
			if (source != null && source.compareToIgnoreCase("search") == 0) {
				bInternalAction = false;
			} else {
				// if this isn't a "search" source - check if form with
				// search variables exists
				// in session (not cleared in last action)
				DynaActionForm searchVariableForm1 = (DynaActionForm) session
						.getAttribute("searchBeanDocClass");
				// A form left in the session marks this as a follow-up request, such as another
				// page or a sort, on the previous search.
				if (searchVariableForm1 != null) {
					// there is a form that is not empty - store info
					// that
					// this is a "go to another page" event
					searchVariableForm = searchVariableForm1;
					bInternalAction = true;
				}
			}
			variableListForm = (VariableListForm[]) searchVariableForm
					.get("lines");
		}

		// jesli wogole jakies parametry sa to
		if (variableListForm.length > 0) {
			// try to get docClass:
			// przyjelismy, jako standard, ze pierwszy parametr to jest
			// ZAWSZE "docClassId". Jak bedzie co innego, to
			// nie bedzie za bardzo wiadomo, z czym operowac.
			if (variableListForm[0].VarName.compareToIgnoreCase("DocClassId") == 0) {
				// Only the first line is checked for the class id, and any other first name yields
				// a null forward. An empty lines array skips this check and leaves sDocClassId
				// empty.
				sDocClassId = variableListForm[0].VarValue;
			} else {
				return null;
			}
		}
		boolean bExport = false;
		int iMaxPageSize = 0, iOffset = 0, iPageNr = 0, iPageSize = UsersManagement
				.getUserDefinedPageSize(sUserName);

		// Paging
		try {
			// displaytag encodes page, export and sort parameter names per table id. The "task"
			// table is tried first and the "group" table second.
			String pageNr = new ParamEncoder("task").encodeParameterName("p");
			String sVal = (String) request.getParameter(pageNr);
			if (Tools.isNullOrEmpty(sVal)) {
				pageNr = new ParamEncoder("group").encodeParameterName("p");
				sVal = (String) request.getParameter(pageNr);
			}
			log.debug("pageNr:" + pageNr);
			log.debug("sVal:" + sVal);
			// A missing page parameter makes parseInt throw, so the offset stays 0 and
			// bInternalAction is not set. Page 3 with a page size of 20 gives offset 40.
			iPageNr = Integer.parseInt(sVal);
			iOffset = (iPageNr - 1) * iPageSize;
			if (iOffset < 0) {
				iOffset = 0;
			}
			bInternalAction = true;
		} catch (Exception e) {
			log.debug("Blad, Brak paging");
		}

		// Export
		try {
			String exportType = new ParamEncoder("task").encodeParameterName("e");
			String sVal = (String) request.getParameter(exportType);
			if (Tools.isNullOrEmpty(sVal)) {
				exportType = new ParamEncoder("group").encodeParameterName("e");
				sVal = (String) request.getParameter(exportType);
			}
			log.debug("exportType:" + exportType);
			log.debug("sVal:" + sVal);

			// An export parameter from either table marks the search as an export, which later
			// loads all rows instead of one page.
			if (sVal != null) {
				bExport = true;
			}

		} catch (Exception e) {
			log.debug("Blad, brak exportu");
		}

		// Sorting
		try {
			String sOrder = new ParamEncoder("task").encodeParameterName("o");
			String sOrderVal = (String) request.getParameter(sOrder);
			if (Tools.isNullOrEmpty(sOrderVal)) {
				sOrder = new ParamEncoder("group").encodeParameterName("o");
				sOrderVal = (String) request.getParameter(sOrder);
			}

			String sSortColumnNr = new ParamEncoder("task")
					.encodeParameterName("s");
			String sSortColumnNrVal = (String) request
					.getParameter(sSortColumnNr);
			if (Tools.isNullOrEmpty(sSortColumnNrVal)) {
				sSortColumnNr = new ParamEncoder("group")
						.encodeParameterName("s");
				sSortColumnNrVal = (String) request.getParameter(sSortColumnNr);
			}

			log.debug("sOrder:" + sOrder);
			log.debug("sOrderVal:" + sOrderVal);

			// A sort request counts as a follow-up request. The order type and column number are
			// parsed as integers, and a bad value leaves the defaults in place.
			if (sOrderVal != null) {
				bInternalAction = true;
				sortSpecified = true;
				iSortOrderType = Integer.parseInt(sOrderVal);
				iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
			}
		} catch (Exception e) {
			log.debug("Blad, brak sort");
		}

		log.debug("iPageNr:" + iPageNr + ", iOffset" + iOffset
				+ ", iSortOrderType" + iSortOrderType + ", iSortColumnNr"
				+ iSortColumnNr);
		alIndecies = db.GetAllIndecies(sDocClassId);
		List<IndexTable> lShowIndecies = new ArrayList<IndexTable>();
		// creating table of indecies displayed on form
		for (int i = 1; i < variableListForm.length; i++) {
			// get index id
			String sName = variableListForm[i].getVarName();
			if (sName == null) {
				break;
			}
			// if this index is not "Choosed"(for displaying) - skip this
			// index
			if (variableListForm[i].VarShow == null
					|| variableListForm[i].VarShow.compareToIgnoreCase("on") != 0) {
				continue;
			}

			// compare index name in form with those in docclass
			for (int j = 0; j < alIndecies.size(); j++) {
				IndexTable indexTable = alIndecies.get(j);
				if (indexTable.getId().toString().compareTo(sName) == 0) {
					// The translated name is written into the shared IndexTable object, so the
					// indexFilters list set later also carries translated names.
					indexTable.setIndexName(custom.getString(indexTable.getIndexName()));
					lShowIndecies.add(indexTable);
					break;
				}
			}
		}

		long lRightsDelete = Authorization.CheckRight(
				"System.Archive.DocClasses." + sDocClassId + ".delete", sUserName, false);
		long lRightsModify = Authorization.CheckRight(
				"System.Archive.DocClasses." + sDocClassId + ".modify", sUserName, false);
		long lRightsPrint = Authorization.CheckRight(
				"System.Archive.DocClasses." + sDocClassId + ".printing", sUserName, false);
		// Packs the delete and modify check results into one number for the search. With both
		// checks returning 0 this is 1 + 4 = 5; with both returning 1 it is 2 + 8 = 10.
		long lAllRights = (lRightsDelete + 1) + ((lRightsModify + 1) * 4);
		String searchPhrase = (String) searchVariableForm.get("searchPhrase");
		// Stays EMPTY and unused when no content phrase is given.
		SearchFiles.TopDocuments topDocuments = SearchFiles.TopDocuments.EMPTY;
		boolean contentSearch = StringUtils.isNotBlank(searchPhrase);
		boolean showBestFragments = "on".equals(searchVariableForm.get("showBestFragments"));
		boolean scoreSort = false;
		if (contentSearch) {
			// Jeśli ustawiono frazę do wyszukania w treści dokumentu wykonanie wyszukiwania
			topDocuments = searchDocumentContent(searchPhrase, sDocClassId);

			// In content search, column numbers 0 and 2 mean sorting by score, which defaults to
			// order type 1 when no order was chosen. The number is then shifted down by one, or by
			// two when best fragments are shown, so column 3 with fragments becomes 1; results
			// below 0 are clamped to 0.
			scoreSort = iSortColumnNr == 0 || iSortColumnNr == 2;
			if (scoreSort && !sortSpecified) {
				iSortOrderType = 1;
			}
			iSortColumnNr--;
			if (showBestFragments) {
				iSortColumnNr--;
			}
			iSortColumnNr = Math.max(iSortColumnNr, 0);
		}

		// Additional columns (not index based)
		// e.g.:
		// [ [col id, col name], [col id, col name], ...]
		List<String[]> additionalCols = new ArrayList<String[]>();
		// Whatever entries this list holds after building the search become extra columns in both
		// the view and the Excel export.
		DocumentSearch documentSearch = DocumentSearch.buildFromDynaForm(searchVariableForm,
				sUserName, lAllRights, iSortOrderType, iSortColumnNr, iPageSize, iOffset, bExport, additionalCols);
		if (contentSearch) {
			// jeśli szuka po treści dodatkowo dopisuje ograniczenie co do ID plików i
			// zdejmuje ograniczenie stron (zeby wybralo wszystkie pasujace pliki)
			// filtrowanie i paginacja zostanie wykonana w takie sposob aby
			// zachowac kolejnosc sortowania wynikow indeksu
			documentSearch.addFileIdInRestriction(topDocuments.getDocumentsFileIds());
			documentSearch.addLimitOffset(0, 0);
		}

		//stabilne sortowanie po id indexu
		documentSearch.addOrder(0, String.format("%s.id", documentSearch.getIndexesTableName()));
		documentSearch.addOrder(0, "pm_file_versions.version");

		// The count of all matching rows is the total shown by displaytag; for an export the page
		// size becomes that whole count.
		iMaxPageSize = documentSearch.count();
		if (bExport) {
			iOffset = 0;
			iPageSize = iMaxPageSize;
		}

		boolean doExport = false;

		try {
			DisplaytagExportController dec = new DisplaytagExportController();
			String exportTypeParamName = new ParamEncoder("task").encodeParameterName("e");
			String exportType = (String) request.getParameter(exportTypeParamName);

			// The Excel path runs only when the "task" table's export parameter equals the Excel
			// media code and the UseSystemArchiveExcelExport option is set. Any error here is
			// logged at debug level only, and the normal view is rendered instead.
			if (exportType != null && exportType.equalsIgnoreCase(String.valueOf(MediaTypeEnum.EXCEL.getCode())) && dec.checkOption("UseSystemArchiveExcelExport")) {
				// Excel export
				doExcelExport(documentSearch, lShowIndecies, additionalCols, response);
				doExport = true;
			}
		} catch (Exception e) {
log.debug(e.getMessage(), e);
		}

		if (doExport) {
			// After the spreadsheet has been written to the response, a null forward stops Struts
			// from rendering a page.
			return null;
		}

		// fall back to the doc class from the form
		if (docclassId == "") {
			docclassId = variableListForm[0].VarValue;
		}

		// The class name is translated before it reaches the view as archiveName.
		DocClassTable docClassTable = db.getDocClass(docclassId);
		String archiveName = docClassTable.getDocClassName();
		request.setAttribute("archiveName", custom.getString(archiveName));

		// get documents
		List<ExtendedDocumentData> lDocuments = documentSearch.list();

		// if we came from an "sender" we need to copy activityId to documents
		if (source != null && source.compareToIgnoreCase("task") == 0) {
			for (int i = 0; i < lDocuments.size(); i++) {
				DocumentData document = (DocumentData) lDocuments
						.get(i);
				document.setSActivityId(activityId);
				document.setSProcessId(processId);
			}
		}

		if (contentSearch) {
			// topDocuments.map receives the fetched documents before they are sorted by
			// getIndexScore. Float.compare sorts scores in ascending order, and order type 1
			// reverses the list to put the highest scores first.
			topDocuments.map(lDocuments);
			if (scoreSort) {
				Collections.sort(lDocuments, new Comparator<ExtendedDocumentData>() {
					@Override
					public int compare(ExtendedDocumentData o1, ExtendedDocumentData o2) {
						return Float.compare(o1.getIndexScore(), o2.getIndexScore());
					}
				});
				if (iSortOrderType == 1) {
					Collections.reverse(lDocuments);
				}
			}

			// w przypadku wyszukiwania po treści wykonywana jest recznie paginacja
			// w celu zachowania kolejnosci ustalonej przez indeks
			// wykona paginacje jesli nie jest to eksport
			if (!bExport) {
				// Manual paging over the full list: offset 40 with page size 20 and 50 documents
				// gives subList(40, 50).
				int toIndex = Math.min(lDocuments.size(), iOffset + iPageSize);
				lDocuments = lDocuments.subList(iOffset, toIndex);
			}

			try {
				// A highlighting failure is only logged as a warning, so the results still show,
				// without fragments.
				SearchFiles.highlightBestFragments(Long.valueOf(sDocClassId), topDocuments, lDocuments);
			} catch (Exception e) {
				log.warn("", e);
			}
		}

		List<ActionTable> atList = new ArrayList<>();
		atList.addAll(db.GetActionsByType(docclassId, DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS));
		
		bRewriteIdxFromDocToProcess = false;
		// Sets the flag on the first ADD_DOCUMENT_TO_PROCESS action whose handler is
		// REWRITE_IDX_FROM_DOC_TO_PROCESS. An action whose handler check throws is logged and
		// skipped.
		for (ActionTable at : atList) {
			try {
				if (at.getHandlerType().compareTo(DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS) == 0) {
					bRewriteIdxFromDocToProcess = true;
					break;
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		
		// A check result of 0 is treated as the right being granted; any other value denies it.
		if (lRightsDelete == 0) {
			request.setAttribute("canDelete", "TRUE");
		} else {
			request.setAttribute("canDelete", "FALSE");
		}
		
		if (lRightsPrint == 0) {
			request.setAttribute("canPrint", "TRUE");
		} else {
			request.setAttribute("canPrint", "FALSE");
		}

		request.setAttribute("alDocuments", lDocuments);
		request.setAttribute("docclassId", docclassId);
		request.setAttribute("contentSearch", contentSearch);
		request.setAttribute("showBestFragments", showBestFragments);
		request.setAttribute("alIndecies", lShowIndecies);
		request.setAttribute("indexFilters", alIndecies);
		// Counts are passed to the view as strings.
		request.setAttribute("iMaxPageSize", new Integer(iMaxPageSize).toString());
		request.setAttribute("iPageSize", new Integer(iPageSize).toString());

		// This session state is what a later request without source "search" reuses for paging and
		// sorting.
		session.setAttribute("searchDocClassSortColumn", iSortColumnNr);
		session.setAttribute("searchDocClassSortOrder", iSortOrderType);
		session.setAttribute("searchBeanDocClass", searchVariableForm);
		session.setAttribute("lDocuments", lDocuments);
		// source is set to "task" here whatever the incoming source was.
		request.setAttribute("source", "task");
		
		request.setAttribute("bRewriteIdxFromDocToProcess", bRewriteIdxFromDocToProcess);

		DocumentClass documentClass = (DocumentClass) ServiceFactory.getDocumentClassService()
				.get(Long.valueOf(docclassId));
		// Content search is offered only when the property is on and this document class has
		// indexing enabled.
		request.setAttribute("contentSearchEnabled", CONTENT_SEARCH_ENABLED && documentClass.isIndexing());
		request.setAttribute("additionalCols", additionalCols.toArray());

		if (m_bInternalAction == true) {
			bInternalAction = true;
		}
		
		// Audit info
		request.setAttribute("auditSuccess", true);
		

		// Forward choice: a task source comes first. Follow-up requests (paging, sorting, a stored
		// form or m_bInternalAction) get only the result table, and a fresh search gets the full
		// result page.
		if (source != null && source.compareToIgnoreCase("task") == 0) {
			return mapping.findForward("showSearchDocClassesResultForTask");
		} else if (bInternalAction) {
			return mapping.findForward("showSearchDocClassesResultTable");
		} else {
			return mapping.findForward("showSearchDocClassesResult");
		}
	}
	
	/**
	 * Any failure of the full-text search is logged and turned into an empty hit set, so the
	 * request continues instead of aborting.
	 */
	private SearchFiles.TopDocuments searchDocumentContent(String searchPhrase, String documentClassId) {
		try {
			return SearchFiles.searchTop(Long.valueOf(documentClassId), searchPhrase, indexSearchLimit);
		} catch (Exception e) {
log.error("", e);
			return SearchFiles.TopDocuments.EMPTY;
		}
	}

	/**
	 * Loads all documents with one list call and writes a header row from the visible indices and
	 * the additional columns. Each document then gets one row with a 1-based ordinal in the first
	 * cell, followed by its index values and additional column values.
	 */
	private void doExcelExport(DocumentSearch documentSearch, List<IndexTable> lShowIndecies, List<String[]> additionalCols, HttpServletResponse response) throws Exception {
		int iSize = 0;
		SXSSFWorkbook wb = null;
		Sheet sheet = null;
		Row row = null;
		Cell cell = null;
		CellStyle headerStyle = null;
		Font bold = null;
		CellStyle dateCellStyle = null;
		int iIterations = 0;
		int iPageSize = 1000;
		int rowNum = 0, colNum = 0, noOfColumns = 0;
		ServletOutputStream os = null;
		try {
			// SXSSFWorkbook keeps a window of 200 rows in memory and writes older rows to
			// temporary files, compressed here; dispose in the finally block removes those files.
			wb = new SXSSFWorkbook(200);
			wb.setCompressTempFiles(true);
			sheet = wb.createSheet("-");
			headerStyle = wb.createCellStyle();
			headerStyle.setFillPattern((short) 2);
			headerStyle.setFillBackgroundColor((short) 54);
			// font bold for header
			bold = wb.createFont();
			bold.setBoldweight(Font.BOLDWEIGHT_BOLD);
			bold.setColor((short) 0x9);
			headerStyle.setFont(bold);

			// date cell style
			dateCellStyle = wb.createCellStyle();
			dateCellStyle.setDataFormat(wb.createDataFormat().getFormat(
					"yyyy-MM-dd"));

			// array of date formats supported by our mask parser
			String[] datePatterns = new String[] { "yyyy-MM-dd HH:mm:ss",
					"yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

			// obtain list of documents
			List<ExtendedDocumentData> lDocuments = documentSearch.list();

			if (CollectionUtils.isNotEmpty(lDocuments)) {
				iSize = lDocuments.size();
				log.info("Ilosc wynikow: " + iSize);

				// header of columns
				row = sheet.createRow(rowNum++);
				cell = row.createCell(colNum++);
				cell.setCellValue(new XSSFRichTextString("Lp."));
				cell.setCellStyle(headerStyle);

				// column headers
				for (IndexTable index : lShowIndecies) {
					cell = row.createCell(colNum++);
					cell.setCellValue(new XSSFRichTextString(index
							.getIndexName()));
					cell.setCellStyle(headerStyle);
				}

				// additional columns (not indexes)
				for (String[] additionalCol : additionalCols) {
					cell = row.createCell(colNum++);
					cell.setCellValue(new XSSFRichTextString(
							additionalCol[1]));
					cell.setCellStyle(headerStyle);
				}

				// getLastCellNum returns the index after the last header cell; it bounds the
				// autosize loop below.
				noOfColumns = row.getLastCellNum();

				// 1000 records per page
				while (iIterations * iPageSize < iSize) {
					for (int i = (iIterations * iPageSize); i < (iIterations
							* iPageSize + iPageSize)
							&& i < iSize; i++) {
						ExtendedDocumentData document = lDocuments.get(i);
						row = sheet.createRow(rowNum++);
						colNum = 0;
						cell = row.createCell(colNum++);
						// rowNum was already incremented for this row and the header is row 0, so
						// the first document gets ordinal 1.
						cell.setCellValue(rowNum - 1);

						List<IndexData> indeciesData = document.getAlIndecies();

						for (IndexTable index : lShowIndecies) {
							cell = row.createCell(colNum++);
							// Values are matched by numeric index id, and the cell stays empty
							// when the document has no value for that index.
							for (IndexData indexData : indeciesData) {
								if (indexData.getId() == index.getId().longValue()) {
									String value = indexData.getValue();
									String type = index.getIndexType();
									writeCell(value, type, cell,
											dateCellStyle, datePatterns);
									break;
								}
							}
						}

						// additional columns (not indexes)
						for (String[] additionalCol : additionalCols) {
							cell = row.createCell(colNum++);
							String type = additionalCol[0];
							// The additional column id doubles as the value type passed to
							// writeCell.
							String value = getAdditionalColumnValue(type, document);
							writeCell(value, type, cell, dateCellStyle, datePatterns);
						}
					}
					iIterations++;
					log.info("Iteracja: " + iIterations);
				}

				// autosize columns
				for (int i = 0; i <= noOfColumns; i++) {
					sheet.autoSizeColumn(i);
				}

			} else {
				log.info("Brak wynikow");
			}

			// set return headers
			response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			response.addHeader("Content-Disposition",
					"attachment; filename=\"eksport.xlsx\"");
			response.addHeader("6578706f7274", "true");
			// zapis do strumienia
			os = response.getOutputStream();
			wb.write(os);
			os.flush();
		} finally {
			// dispose runs even when writing fails, and the output stream is closed after it.
			if (wb != null) {
				wb.dispose();
			}
			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * Write value to the cell
	 *
	 * @param value - value to be written to the cell
	 * @param type - type of value
	 * @param cell
	 * @param dateCellStyle
	 * @param datePatterns - possible formats of value
	 */
	private void writeCell(String value, String type, Cell cell,
			CellStyle dateCellStyle, String[] datePatterns) {
		// Blank values, null included, become empty text before any type parsing is tried. Integer
		// and version types are then parsed with Integer.valueOf.
		if (StringUtils.isBlank(value)) {
			cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
		} else if ("integer".equals(type) || "fileVersions.version"  .equals(type)) {
			cell.setCellValue(Integer.valueOf(value));
		} else if ("float".equals(type)) {
			// Normalises decimal commas and spaces, so "1 234,5" becomes 1234.5 before
			// Double.valueOf.
			value = value.replace(",", ".");
			value = value.replace(" ", "");
			cell.setCellValue(Double.valueOf(value));
		} else if (type.contains("date")) {
			try {
				// Any type containing "date", fileVersions.checkout_date included, is parsed with
				// the patterns in order. A value matching none of them is written as text instead.
				Date date = DateUtils.parseDate(value, datePatterns);
				cell.setCellValue(date);
				cell.setCellStyle(dateCellStyle);
			} catch (Exception e) {
				cell.setCellValue(new XSSFRichTextString(
						escapeExcelColumnValue(value)));
			}
		} else {
			cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
		}
	}
	
	/**
	 * Escapes the string so that it contains no tabs nor carriage returns.
	 * Tabs are replaced with four spaces, carriage returns with a single space.
	 *
	 * @param rawValue
	 * @return escaped string, empty for null
	 */
	private String escapeExcelColumnValue(String rawValue) {
		// null gives an empty string, so callers may pass missing values.
		if (rawValue == null) {
			return "";
		}

		// backslashify all control characters (tab, cr)
		rawValue = StringEscapeUtils.escapeJava(StringUtils.trimToEmpty(rawValue));

		// replace the backslashified control characters with other chars...
		// remove TABs
		rawValue = StringUtils.replace(StringUtils.trim(rawValue), "\\t", "    ");
		// remove CRs
		rawValue = StringUtils.replace(StringUtils.trim(rawValue), "\\r", " ");
		// unescape the remaining backslash sequences
		rawValue = StringEscapeUtils.unescapeJava(rawValue);

		return rawValue;
	}

	private String getAdditionalColumnValue(String type, ExtendedDocumentData document) {
		String value = "";
		// Maps an additional column id to a display string, and unknown ids yield empty. The date
		// uses the first export date pattern, so writeCell parses it back into a date cell.
		if ("date".equals(type)) {
			Date date = document.getDate();
			if (date != null) {
				value = DateFormatUtils.format(document.getDate(), "yyyy-MM-dd HH:mm:ss");
			}
		} else if ("owner".equals(type)) {
			value = document.getOwner();
		} else if ("fileVersions.version".equals(type)) {
			// The version is written as text here and parsed back as an integer by writeCell.
			value = document.getFileVersions().getVersion().toString();
		} else if ("state".equals(type)) {
			value = document.getState();
		} else if ("fileVersions.checkout_date".equals(type)) {
			Date checkout = document.getFileVersions().getCheckout_date();
			if (checkout != null) {
				// The checkout date has no time part, matching the export's third date pattern.
				value = DateFormatUtils.format(document.getFileVersions().getCheckout_date(), "yyyy-MM-dd");
			}
		} else if ("fileVersions.checkout_user".equals(type)) {
			value = document.getFileVersions().getCheckout_user();
		} else if ("fileVersions.comment".equals(type)) {
			value = document.getFileVersions().getComment();
		} else if ("org_name".equals(type)) {
			value = document.getOrg_name();
		}
		return value;
	}

}
