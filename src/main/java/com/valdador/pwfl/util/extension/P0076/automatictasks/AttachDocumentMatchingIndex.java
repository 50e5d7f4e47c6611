/*
 * Finds archived documents of the listed classes whose chosen index matches the given value under
 * any of several prefixes, and attaches to the process those not already attached. attachDocToProc
 * splits its semicolon lists and turns class names into ids. For each class it picks the class
 * index by name and runs one query per prefix, gathering every hit. It then compares the hits with
 * the process's current attachments by document id and class id. The services are static fields
 * fetched once when the class loads and shared by all calls.
 */
package com.valdador.pwfl.util.extension.P0076.automatictasks;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachDocumentMatchingIndex {
	
	public final static Logger log = LoggerFactory.getLogger(AttachDocumentMatchingIndex.class);
	
	private final static DocumentService documentService = ServiceFactory.getDocumentService();
	private final static DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
	private final static DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
	private final static DocumentClassIndexFinder documentClassIndexFinder = FinderFactory.getDocumentClassIndexFinder();
	
	public static void attachDocToProc(String docClassList, String index, String[] indexPrefixes, String processId, String activityId, String initiator) {
		
		// index must be "name;value", for example "NIP;123" gives name NIP and value 123; without
		// a semicolon idx[1] throws ArrayIndexOutOfBoundsException.
		String[] classList = docClassList.split(";");
		String[] idx = index.split(";");
		String indexName, indexValue;
		indexName = idx[0];
		indexValue = idx[1];
		
		
		List<Long> docClassIds = new ArrayList<Long>();
		for (String className : classList) {
			docClassIds.add(documentClassService.getDocumentClass(className).getId());
		}
		
		List<WfDocument> foundDocuments = new ArrayList<WfDocument>();
		List<Sorter> sorters = new ArrayList<>();
	    sorters.add(new Sorter("1", SortDirection.DESC));
		
		// Every query in this loop reuses the same sorter list.
		for (Long id : docClassIds) {
			Map<Long, Object> searchIdx = new HashMap<>();
			List<DocumentClassIndex> classIndexes = documentClassIndexFinder.findByDocumentClass(id);
			Long idxId = null;
			// No break, so if several index names start with indexName, the last one in the
			// returned list wins.
			for (DocumentClassIndex dci : classIndexes) {
				if (dci.getName().startsWith(indexName)) {
					idxId = dci.getId();
				}
			}
			for (String prefix : indexPrefixes) {
			
				// The same key is overwritten for each prefix, so every query carries exactly one
				// criterion; prefixes {"PL", ""} with value "123" search "PL123", then "123".
				searchIdx.put(idxId, prefix.concat(indexValue));
				// Each query asks for page 0 with at most 100 results.
				CountedResult<WfDocument> docs = 
				documentFinder.findByIndexes(id, searchIdx, sorters, 0, 100);
				
				foundDocuments.addAll(docs.getData());
			}
		}
		
		// Attachments are read once before the loop, so documents attached below are not seen when
		// later hits are checked.
		List<WfDocument> attachedDocuments = documentFinder.getDocumentsFromProcess(processId);
		
		Set<WfDocument> attachableDocs = new HashSet<WfDocument>();
		
		for(WfDocument archivedDoc : foundDocuments) {
			boolean isDocumentInProcess = false;
			
			for(WfDocument attachedDoc : attachedDocuments) {
				if(archivedDoc.getId().equals(attachedDoc.getId()) && archivedDoc.getDocumentClassId().equals(attachedDoc.getDocumentClassId()))
				{
					isDocumentInProcess = true;
				}
			}
			
			if(!isDocumentInProcess) {
				attachableDocs.add(archivedDoc);
				// Every attachment is made as the fixed user "admin".
				documentService.attachDocumentToProcess(archivedDoc, "admin", processId, activityId);
				
			}
		}
	}
}
