/*
 * Writes one comment row for a document event on the process whose id came to the constructor,
 * with action 4 and the file's name as comment text. The user is read from the HTTP session and
 * mapped to their running activity. CommentTableScriptTools then rebuilds that activity's stored
 * comments from its form context, and only after that is the new row inserted.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.scripts;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.valdador.pwfl.util.ServiceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class AddCommentAfterAddedDocument implements DocumentEventHandler {
	
	private static final Logger log = LoggerFactory.getLogger(AddCommentAfterAddedDocument.class);

	private String processId;
	private final int ADD_DOCUMENT_ACTION_ID = 4;
	private final String RECIPIENT = "";
	private final String COMMENT_TABLE_ID = "pm_st_komentarze";

	public AddCommentAfterAddedDocument(String processId) {
		this.processId = processId;
	}

	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent documentEvent) throws Exception {
		
		// Needs a thread bound to a web request whose session holds a "username" attribute.
		// Without a bound request, getRequestAttributes returns null and this line throws.
		String userName = (String) RequestContextHolder.getRequestAttributes().getAttribute("username", RequestAttributes.SCOPE_SESSION);
		String activityId = CommentTableScriptTools.getActivityId(userName, processId);
		
		long fileId = documentEvent.getDocument().getLFileId();
		String fileName = ServiceFactory.getFileService().getFile(fileId).getFileName();

		log.debug("Dodawanie komentarza przez = {} do zadania = {} dla procesu = {}", userName, activityId, processId);
		
		CommentTableScriptTools.saveComments(processId, activityId, userName);
		CommentTableScriptTools.insertComment(COMMENT_TABLE_ID, processId, activityId, userName, ADD_DOCUMENT_ACTION_ID, RECIPIENT, fileName);
		
		log.debug("Dodano komentarz dotyczący załączników.");
	}
}
