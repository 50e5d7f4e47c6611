/*
 * Records an upload from the archive. The document class is resolved to its name through the
 * document class service, falling back to the raw id when none is found, and the upload
 * description is added as sent. A missing or non-numeric class id makes Long.valueOf throw; the
 * error is logged and an empty map replaces the whole entry, description included.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class UploadFileFromArchiveFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(UploadFileFromArchiveFormatter.class);

	private final String documentClassIdKey = "docclassId";
	private final String descriptionIdKey = "description";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String documentClassId = params.get(documentClassIdKey);

			LinkedHashMap<String, String> map = new LinkedHashMap<String,String>();
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			DocumentClass documentClass = documentClassService.get(Long.valueOf(documentClassId));
			if (documentClass != null) {
				map.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
			} else {
				map.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
			}
			// The description is stored after the class entry; null is stored when its key is
			// absent.
			map.put(AuditParamsNames.UPLOADED_FILE_DESCR.toString(), params.get(descriptionIdKey));
			return map;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

}
