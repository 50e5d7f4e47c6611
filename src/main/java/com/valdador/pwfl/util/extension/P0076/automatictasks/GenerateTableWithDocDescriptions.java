/*
 * Copies the index values of documents attached to a process, limited to the given classes, into a
 * dynamic table held in the process context. getDocsAndInsertToTab reads the context, resolves the
 * class names to ids and fetches the attached documents. It keeps those whose class id is listed
 * and groups their index values by index name. It then joins each name's values with semicolons
 * and hands them to DynamicTableFunctions.addRecords. The returned map is merged into the context
 * read at the start, and the whole context is written back, so the read must come before the
 * write.
 */
package com.valdador.pwfl.util.extension.P0076.automatictasks;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class GenerateTableWithDocDescriptions {
	public final static Logger log = LoggerFactory.getLogger(AttachDocumentMatchingIndex.class);
	private final static ProcessService processService = ServiceFactory.getProcessService();
	private final static  DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
	private final static DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
	
	/**
	 * Suppresses the warning from the unchecked cast of addRecords' result to Map<String, Object>.
	 */
	@SuppressWarnings("unchecked")
	public static void getDocsAndInsertToTab(String docClassList, String processId, String indexes) throws InvocationTargetException {
		String[] classList = docClassList.split(";");
		String[] indexNames = indexes.split(";");
		
		Map<String, Object> processContext = processService.getProcessContext(processId);
		
		List<Long> docClassIds = getClasessIds(classList);
		log.debug("******** Pobrane id klas dokumentów: " + docClassIds);
		
		List<WfDocument> attachedDocuments = documentFinder.getDocumentsFromProcess(processId, "documentClass");
		log.debug("******** Dokumenty załączone do procesu: " + attachedDocuments);
		List<WfDocument> attachedDocumentsMatchingCriteria = getDocumentsMatchingCriteria(docClassIds, attachedDocuments);
		log.debug("******** Dokumenty przynależące do podanych klas: " + attachedDocumentsMatchingCriteria);
		MultiValueMap<String, String> indexMap = generateIndexMap(attachedDocumentsMatchingCriteria);
		log.debug("******** Mapa indeksów: " + indexMap);
		
		Map<String, String> newRecords = generateRecordMap(indexMap);
		log.debug("******** Wstępna mapa rekordów: " + newRecords);
		Map<String, Object> addedRecords = (Map<String, Object>) DynamicTableFunctions.addRecords(processContext, indexNames, newRecords);
		log.debug("******** Ostateczna mapa rekordów: " + addedRecords);
		
		// putAll replaces any context entries with the same keys before the full context is saved.
		processContext.putAll(addedRecords);
		processService.setProcessContext(processId, processContext);
		log.debug("******** Dodano nowe rekordy: " + addedRecords);
		
	}

	/**
	 * Returns ids in the same order as the class names; each name is resolved with its own service
	 * call.
	 */
	private static List<Long> getClasessIds(String[] classesList) {
		List<Long> docClassIds = new ArrayList<Long>();
		for (String className : classesList) {
			docClassIds.add(documentClassService.getDocumentClass(className).getId());
		}
		return docClassIds;
	}

	private static List<WfDocument> getDocumentsMatchingCriteria(List<Long> docClassIds,
			List<WfDocument> attachedDocuments) {
		List<WfDocument> attachedDocumentsMatchingCriteria = new ArrayList<WfDocument>();
		for (WfDocument document : attachedDocuments) {
			// contains uses Long.equals, so a document matches only when its class id has the same
			// value.
			if (docClassIds.contains(document.getDocumentClassId())) attachedDocumentsMatchingCriteria.add(document);
		}
		return attachedDocumentsMatchingCriteria;
	}

	private static MultiValueMap<String, String> generateIndexMap(List<WfDocument> attachedDocumentsMatchingCriteria) {
		// LinkedMultiValueMap keeps index names in first-seen order and keeps each name's values
		// in document order.
		MultiValueMap<String, String> indexMap = new LinkedMultiValueMap<String, String>();
		for (WfDocument document : attachedDocumentsMatchingCriteria) {
			List<IndexInfo> documentIndexes = document.getIndexes();
			for (IndexInfo index : documentIndexes) {
				try {
				// A null value becomes an empty string, so docA "kwota"=10 and docB "kwota"=null
				// give the list ["10", ""].
				indexMap.add(index.getName(), index.getValue() == null ? "" : index.getValue().toString());
				}
				catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
		return indexMap;
	}

	private static Map<String, String> generateRecordMap(MultiValueMap<String, String> indexMap) {
		Map<String, String> newRecords = new HashMap<String, String>(); //for each different index
		Set<String> keys = indexMap.keySet();
		
		// Every key came from add, so each list holds at least one value and sValues is never
		// empty when the last character is cut.
		for (String key : keys) {
			String sValues = "";
			List<String> values = indexMap.get(key);
			for (String value : values) {
				sValues = sValues + value + ";";
			}
			// Drops only the final semicolon: ["10", ""] builds "10;;", which becomes "10;", so
			// empty values stay visible as empty slots.
			String noSemicolon = sValues.substring(0, sValues.length() - 1);
			newRecords.put(key, noSemicolon);
		}
		
		return newRecords;
	}
	
}
