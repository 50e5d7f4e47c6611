/*
 * Reacts to a document event by attaching the document to each activity of the bound process that
 * the activity finder reports as opened. The document is reloaded by its id and class id to reach
 * its file. The file's uploader becomes the user passed to every attach call, and the session is
 * not consulted. With no opened activities the loop body never runs, and an exception from one
 * attach call stops the calls after it.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.scripts;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.DocumentData;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachDocumentToOpenedActivities implements DocumentEventHandler {
	private static final Logger log = LoggerFactory.getLogger(AttachDocumentToOpenedActivities.class);
	
	private String processId;

	public AttachDocumentToOpenedActivities(String processId) {
		this.processId = processId;
	}

	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent documentEvent) throws Exception {
		log.debug("***AttachDocumentToOpenedActivities***");

		DocumentService documentService = ServiceFactory.getDocumentService();
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
		DocumentData document = documentEvent.getDocument();
		long documentId = document.getLDocumentId();
		long documentClassId = document.getLDocClassId();
		WfDocument wfDocument = documentFinder.getDocument(documentId, documentClassId);
		WfFile wfFile = wfDocument.getFile();
		// The uploader recorded on the file is used, not the current request's user, so each
		// attachment is made in that uploader's name.
		String userName = wfFile.getUploader();
		List<Activity> activities = activityFinder.findOpenedActivities(processId);
		
		// There is one attach call per opened activity, and the same document id and class id go
		// to each.
		for (Activity currentActivity : activities) {
			String activityId = currentActivity.getActivityId();
			documentService.attachDocumentToProcess(documentId, documentClassId, userName, processId, activityId);
		}
	}
}
