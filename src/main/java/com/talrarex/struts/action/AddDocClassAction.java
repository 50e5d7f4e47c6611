/*
 * Handles the form submission that creates a new document class. execute builds a DocumentClass
 * from the form with prepareDocumentClass and places it after the current highest order index. It
 * stores the class only if validation passes, and puts success or error text on the request. In
 * every case it reloads the class list and the user's page size, so the same page can redraw with
 * the result. A request without an existing session goes to the disconnect forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.AddDocClassesForm;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddDocClassAction extends Action {
	private static final Logger log = LoggerFactory
			.getLogger(AddDocClassAction.class);

	/**
	 * Looked up once from the Spring context when the class loads and shared by all requests.
	 */
	private static UserSettingsService userSettingsService = SpringContext
			.getBean(UserSettingsService.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		// Passing false avoids creating a session; a missing one means the user is no longer
		// logged in.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return mapping.findForward("disconnect");
		}

		String userName = (String) session.getAttribute("username");

		AddDocClassesForm addDocClassesForm = (AddDocClassesForm) form;
		DocumentClassService dcs = ServiceFactory.getDocumentClassService();

		DocumentClass dc = new DocumentClass();
		dc = prepareDocumentClass(dc, addDocClassesForm);

		DBManagement dbm = new DBManagement();
		Long lMaxIdx = dbm.getMaxOrderDocClass();

		// With no classes yet the maximum is null, and -1 gives the first class order 0; with a
		// maximum of 4 the new class gets 5.
		if (lMaxIdx == null) {
			lMaxIdx = new Long(-1);
		}
		dc.setOrderId(lMaxIdx + 1);

		// On failure validation has already put the error message on the request, so nothing is
		// stored and the page shows that message.
		boolean validate = validation(request, dc, dcs);
		if (validate) {
			dcs.createDocumentClass(dc);

			request.setAttribute(
					"message",
					MessageHelper.getMessage("Klasa_dokumentow_zostala_pomyslnie_dodana")
							+ ".");
			request.setAttribute("messageType", "success");
			request.setAttribute("auditSuccess", true);
			// Read after createDocumentClass so the audit entry refers to the class as stored.
			request.setAttribute("auditExtraParam", "docClassId=" + dc.getId());
		}

		// The list is loaded after the insert so a newly added class appears in it.
		DocClassesAction docClassesAction = new DocClassesAction();
		List<DocumentClass> alDocClasses = docClassesAction
				.GetDocClasses(request, userName);
		request.setAttribute("alDocClasses", alDocClasses);
		
		request.setAttribute("iPageSize", userSettingsService.getUserPageSize(userName));

		return mapping.findForward("showNewDocClasses");
	}

	/**
	 * Copies form values onto dc and returns the same object. The expiration value comes from one
	 * of three form fields, chosen by the expiration type (dayCnt, endDay or period, case
	 * ignored); any other type leaves it empty.
	 */
	public DocumentClass prepareDocumentClass(DocumentClass dc,
			AddDocClassesForm addDocClassesForm) {
		String sExpiretionDate = "";

		if (addDocClassesForm.getExpireDocumentType().compareToIgnoreCase(
				"dayCnt") == 0) {
			sExpiretionDate = addDocClassesForm.getDocclassExpiretion();
		}
		if (addDocClassesForm.getExpireDocumentType().compareToIgnoreCase(
				"endDay") == 0) {
			sExpiretionDate = addDocClassesForm.getDocclassExpiretion2();
		}
		if (addDocClassesForm.getExpireDocumentType().compareToIgnoreCase(
				"period") == 0) {
			sExpiretionDate = addDocClassesForm.getDocclassExpiretion3();
		}

		ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
		String dirName = addDocClassesForm.getDirectoryName();
		// A blank directory choice leaves the directory unset, which validation then rejects;
		// non-numeric text makes new Long throw NumberFormatException.
		if (StringUtils.isNotBlank(dirName)) {
			Long dirId = new Long(dirName);
			Directory dir = as.getDirectory(dirId);
			dc.setDirectory(dir);
		}

		dc.setName(addDocClassesForm.getDocclassName());
		dc.setDescription(addDocClassesForm.getDocclassDescr());
		// The form value is multiplied by 1024, e.g. 500 becomes 512000; zero or negative is
		// stored as null.
		if (addDocClassesForm.getMaxFileSize() > 0) {
			dc.setMaxFileSize(addDocClassesForm.getMaxFileSize() * 1024);
		} else {
			dc.setMaxFileSize(null);
		}
		dc.setExpiration(sExpiretionDate);
		dc.setExpirationType(addDocClassesForm.getExpireDocumentType());

		// szyfrowanie i kompresja
		boolean encoding = Boolean.valueOf(addDocClassesForm
				.getDocclassEncoding());
		// Boolean.valueOf above gives true only for the text "true" in any case; null or any other
		// text counts as false.
		dc.setEncoding(encoding);
		boolean compressing = Boolean.valueOf(addDocClassesForm
				.getDocclassComperssing());
		dc.setCompressing(compressing);
		// algorytm szyfrowania i dlugosc klucza
		if (encoding == true) {
			dc.setCipherAlgorithm(addDocClassesForm.getCipherAlgorithm());
			// new Long throws NumberFormatException when the key length text isn't a number.
			dc.setKeyLength(new Long(addDocClassesForm.getKeyLenght()));
		} else {
			// Without encryption the algorithm is cleared and the key length set to 0, so form
			// values for them are not kept.
			dc.setCipherAlgorithm("");
			dc.setKeyLength(new Long("0"));
		}

		dc.setIndexing("true".equals(addDocClassesForm.getDocclassIndexing()));
		
		String logicalConnection = addDocClassesForm.getLogicalConnection();
		if(StringUtils.isEmpty(logicalConnection)){
			logicalConnection = LogicOperator.AND.toString();
		}
		dc.setLogicalConnection(logicalConnection);
		
		return dc;
	}

	/**
	 * Checks the name, the directory, the key length and then that the name is unique, stopping at
	 * the first failure after putting an error message on the request; returns true only when all
	 * checks pass.
	 */
	public boolean validation(HttpServletRequest request, DocumentClass dc,
			DocumentClassService dcs) {
		if (StringUtils.isBlank(dc.getName())) {
			request.setAttribute(
					"message",
					MessageHelper
							.getMessage("Prosze_podac_nazwe_dla_klasy_dokumentow")
							+ ".");
			request.setAttribute("messageType", "error");
			return false;
		}

		if (dc.getDirectory() == null) {
			request.setAttribute(
					"message",
					MessageHelper
							.getMessage("Prosze_wybrac_katalog_dla_klasy_dokumentow")
							+ ".");
			request.setAttribute("messageType", "error");
			return false;
		}

		if (dc.isEncoding()) {
			try {
				// Cipher.getMaxAllowedKeyLength gives the largest key size the installed JCE
				// policy allows for the algorithm, e.g. 128 under a limited policy, so a requested
				// 256 is refused.
				Long maxKeySize = new Long(
						Cipher.getMaxAllowedKeyLength(dc.getCipherAlgorithm()));
				if (dc.getKeyLength() > maxKeySize) {
					log.error("Polityka prywatności zezwala na klucz o maksymalnej wartości "
							+ maxKeySize
							+ "bit dla algorytmu "
							+ dc.getCipherAlgorithm());
					request.setAttribute(
							"message",
							MessageHelper
									.getMessage("Polityka_prywatnosci_zezwala_na_klucz_o_maksymalnej_wartosci")
									+ " "
									+ maxKeySize
									+ " bit. "
									+ MessageHelper
											.getMessage("Skontaktuj_sie_z_producentem_systemu_w_celu_uzyskania_szczegolowych_informacji")
									+ ".");
					request.setAttribute("messageType", "error");
					return false;
				}
			} catch (NoSuchAlgorithmException e) {
				request.setAttribute("message",
						MessageHelper.getMessage("Wybrany_algorytm_jest_nieprawidlowy")+".");
				request.setAttribute("messageType", "error");
				log.error(e.getMessage(), e);
				return false;
			}
		}

		DocumentClass existing = dcs.getDocumentClass(dc.getName());
		// A class found with this name counts as a duplicate unless it has the same id as dc; a
		// new dc without an id therefore clashes with any match.
		if ((existing != null) && !existing.getId().equals(dc.getId())) {
			request.setAttribute(
					"message",
					MessageHelper
							.getMessage("Klasa_dokumentow_o_podanej_nazwie_juz_istnieje")
							+ ".");
			request.setAttribute("messageType", "error");
			return false;
		}

		return true;
	}
}
