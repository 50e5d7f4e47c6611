package com.valdador.util.extension.P0076.procesumow.umowy;

import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * After an annex, copies index values from the annex's contract document onto contract and
 * attachment documents in other processes with the same number.
 */
public class ZarejestrowanieUmowyWSystemie {
	
	public static Logger log = Logger.getLogger(ZarejestrowanieUmowyWSystemie.class);
    /**
     * 
     * @param transaction
     * @param processId identyfikator procesu 
     * @param activityId identyfikator aktywności
     * 
     * Akcja polegająca na aktualizowaniu wartości indeksów dla procesów aneksów do umów.
     */
    public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId) {
        
        log.debug("****** ZarejestrowanieUmowyWSystemie void execute ******");
        
        // Assumes the parameter value is a String process id.
        String sProcessId = (String)processId.the_value;
        ProcessService processService = ServiceFactory.getProcessService ();
        ProcessFinder processFinder = FinderFactory.getProcessFinder();
        
        Map<String, Object> mProcessMap = processService.getProcessContext(sProcessId);
       
        String sNumerUmowy = (String) mProcessMap.get("numer_umowy"); 
        ///pozyskujemy numer umowy dla którego dokonujemy ustawienia atrybutów uaneksowanych
        String sRodzajDokumentu = (String) mProcessMap.get("rodzaj_dokumentu");
        ///rodzaj dokumentu
        if(sRodzajDokumentu.equals("aneks")) {
        	///jeżeli mamy do czyniena z aneksem to wówczas
        	
        	Map<String, Object> indexes = new HashMap<String, Object>();
        	// The match uses only the contract number, not the counterparty, so contracts of
        	// different counterparties sharing a number are also updated.
        	indexes.put("numer_umowy", sNumerUmowy);
        	
        	List<com.valdador.pwfl.workflow.process.Process> procesess =  processFinder.findByIndexes("box_umowy", indexes);
        	///pozyskujemy procesy umów o numerze takim jak na aneksie
        	
        	DocumentService documentService = ServiceFactory.getDocumentService();
        	DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
        
        	List<WfDocument> documents = documentFinder.getDocumentsFromProcess(sProcessId);
        	///pobieramy listę dokumentów z bieżącego procesu
        	
        	DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        
        	// The classes are looked up by display name, and getId throws if either class is
        	// missing.
        	Long lClassIdUmowy = documentClassService.getDocumentClass("Umowy").getId();
        	
        	Long lClassIdZalacznikiUmow = documentClassService.getDocumentClass("Załączniki umów").getId();
        	
        	WfDocument patternDocument = null;
        	
        	for (WfDocument document : documents) {
        		// The first contract-class document in this process is the source. Without one,
        		// nothing changes.
        		if (lClassIdUmowy.equals(document.getDocumentClassId())) {
        			patternDocument = document;
        			break;
        		}
        	}
        	
        	if (patternDocument!= null) { //wykonaj pętle na dokumentach umów i załączników w pozostałych procesach
		    	String sOldProcessId = null;
		    	List<WfDocument> oldDocuments = null;
		    	List<IndexInfo> patternIndexes = patternDocument.getIndexes();
		    	
		    	for (com.valdador.pwfl.workflow.process.Process processOld : procesess) {
		    		sOldProcessId = processOld.getProcessId();
		    		// Skips this process so the source document is not rewritten.
		    		if (!sProcessId.equals(sOldProcessId)) {
		    			oldDocuments = documentFinder.getDocumentsFromProcess(sOldProcessId);
		    			for (WfDocument document : oldDocuments) {
		    				// getDocumentClassId is dereferenced directly, so a document with no
		    				// class id would throw here.
		    				if (document.getDocumentClassId().equals(lClassIdUmowy) || document.getDocumentClassId().equals(lClassIdZalacznikiUmow) ) {
		    					document.setIndexes(rewriteIndexByNames(patternIndexes, document.getIndexes()));
		    					documentService.updateDocument(document);
		    				}
		    			}
		    		}
		    	}
		    	
        	}
        }
    }
    
    /**
     * Metoda polegająca na nadpisywaniu wartości indeksów o tych samych nazwach.
     * 
     * */
    public static List<IndexInfo> rewriteIndexByNames(List<IndexInfo> patternIndexes, List<IndexInfo> indextesToChange) {
    	
    	// Each target index takes the first source index with the same name. Names with no match,
    	// or a source without a value (null, or "" for a text index), leave the index unchanged.
    	Object indexValue = null;
    	String sIndexToChangeName = "";
    	
    	for(IndexInfo indexToChang: indextesToChange) {
    		
    		indexValue = null;
    		sIndexToChangeName = indexToChang.getName();
    		
    		
    		for (IndexInfo patternIndex : patternIndexes) {
    			
    			if (patternIndex.getName().equals(sIndexToChangeName)) {
    				
    				indexValue = patternIndex.getValue();
    				
    				break;
    			}
    			
    		}
    		
    		if (indexValue != null && !"".equals(indexValue)) indexToChang.setValue(indexValue);
    	}
    	
        // The input list is modified in place and returned.
        return indextesToChange;
    }
}
