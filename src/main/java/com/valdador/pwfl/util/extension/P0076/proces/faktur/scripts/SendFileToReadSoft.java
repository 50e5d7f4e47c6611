/*
 * Copies the stored file of a workflow document into a directory whenever a document event reaches
 * this handler. The directory path comes from the Shark engine properties. The document is looked
 * up by its id and document-class id, and its file is resolved to a full path. The copy keeps the
 * original file name, and the directory is created one level deep if it is absent. Any failure,
 * including a missing property, is only logged, so the event itself never fails because of the
 * copy.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.scripts;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.DocumentData;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.FinderFactory;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.enhydra.shark.Shark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendFileToReadSoft implements DocumentEventHandler {
	public static final Logger log = LoggerFactory.getLogger(SendFileToReadSoft.class);

	/**
	 * The parameter is accepted but not used.
	 */
	public SendFileToReadSoft(String parm) {
	}

	@Override
	public void handleEvent(WfActivityTransaction transaction, DocumentEvent documentEvent) throws Exception {

		try {
			DocumentData dd = documentEvent.getDocument();
			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
			long docId = dd.getLDocumentId();
			long docClassId = dd.getLDocClassId();
			WfDocument doc = documentFinder.getDocument(docId, docClassId);
			WfFile wfFile = doc.getFile();
			File file = new File(wfFile.getFullPath());
			String copyPath = Shark.getInstance().getProperties().getProperty("ReadSoftPathForEInvoices");
			File backupDir = new File(copyPath);
			if (!backupDir.exists())
				backupDir.mkdir();
			FileUtils.copyFileToDirectory(file, backupDir);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
