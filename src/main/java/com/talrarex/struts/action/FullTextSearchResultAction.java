/*
 * Struts action that runs a full-text search over the index directories of the document classes
 * chosen in the form, then builds the result rows for the results page. It requires a logged-in
 * session. It stores the submitted form in the session, and a later request with an empty form
 * reuses that stored form and goes to the body-only forward. Each hit is loaded under the user's
 * class-level conditions and gets a snippet of about 90 characters on each side of the phrase,
 * with the match highlighted, plus a tooltip table and view/edit/delete links chosen by rights. An
 * empty phrase or no usable index falls back to ShowArchiveViewsAction, which shows an error on
 * the search tab.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.FullTextSearchForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.Dokumenty;
import com.talrarex.util.FullTextSearch.Results;
import com.talrarex.util.FullTextSearch.SearchFiles;
import com.talrarex.util.IndexData;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * Funkcja odpowiedzialna za pokazywanie wyników przeszukiwania treści plików
 * 
 */
public class FullTextSearchResultAction extends Action {

	public static Logger log = Logger.getLogger(FullTextSearchResultAction.class);
	private I18N oMessage = new I18N();
	private String source;
	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * Splits a phrase at single spaces. Each pass cuts off the text before the first space,
	 * trimmed, and continues with the remainder; a remainder without spaces is added whole. For
	 * example "ala ma kota" gives "ala", "ma", "kota", "a  b" gives "a", "", "b", and "" gives an
	 * empty list.
	 */
	private ArrayList<String> podzielPoSpacjach(String fraza)
	{
		ArrayList<String> frazy = new ArrayList<String>();
		String pozostalaFraza = fraza;
		Boolean cieto = true;
		while(cieto)
		{
			cieto = false;
			pozostalaFraza.trim();
			for(int i=0;i<pozostalaFraza.length();i++)
			{
				if(pozostalaFraza.charAt(i)==' ')
				{
					frazy.add(pozostalaFraza.substring(0,i+1).trim());
					pozostalaFraza = pozostalaFraza.substring(i+1);
					cieto = true;
					break;
				}
				else{
					if(!pozostalaFraza.contains(" "))
					{
						frazy.add(pozostalaFraza);
						break;
					}
				}
			}
		}
		return frazy;
	}

	/**
	 * Works one character at a time, so nothing is escaped twice within one call. Besides the
	 * usual HTML characters it turns backslashes and line breaks into numeric references, so the
	 * output contains no raw quotes, backslashes or newlines; null is returned as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case '\\': sb.append("&#92;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
		log.debug("******************************FullTextSearchResultAction start********************");
		ArrayList<Dokumenty> wyniki_szukania = null;
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute("username") != null) {
			String sUserName = (String) session.getAttribute("username");
			FullTextSearchForm ftsf = (FullTextSearchForm) form;
			String source = null;
			// A request whose form has no phrase, no exact flag and no class selection reuses the
			// form stored by an earlier search, and is marked "fts" so it ends at the body-only
			// forward. Any other request stores its form for that reuse.
			if(ftsf.getWybrane_klasy()==null && ftsf.getDokladnie()==null && ftsf.getFraza()==null)
			{
				ftsf = (FullTextSearchForm) session.getAttribute("fullTextSearchForm");
				source = "fts";
			}
			else
			{
				session.setAttribute("fullTextSearchForm", ftsf);
			}
			String fraza = null;
			String fraza_oryginalna = null;
			// A missing stored form or a null phrase throws here. The exception is logged and
			// fraza stays null, so the empty-phrase branch below handles it.
			try {
				fraza = ftsf.getFraza();
				fraza = fraza.trim();
				fraza_oryginalna = fraza;
			} catch (Exception e) {
				log.error(e, e);
			}
			// A phrase made only of whitespace is empty after the trim above and also lands here.
			// The error is shown through ShowArchiveViewsAction, which receives the same mapping,
			// form and request.
			if (fraza == null || fraza.compareTo("") == 0) {
				ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
				
				showArchiveViewsAction.m_bDefaultTab = true;
				showArchiveViewsAction.m_sDefaultTab = "search";
				showArchiveViewsAction.m_sMessage = oMessage.getString("Nie_wprowadzono_szukanej_frazy") + " " + oMessage.getString("Prosze_wprowadzic_zapytanie"); 
				showArchiveViewsAction.m_sMessageType = "error";
				log.debug("******************************FullTextSearchResultAction end: nothing to search********************");
				return showArchiveViewsAction.execute(mapping, form, request, response);
			}
			int trafienia = 0;
			
			Boolean dokladnie;
			// Only the checkbox-style values "true" and "on" select exact matching; the flag is
			// passed to SearchFiles.Search negated.
			if(ftsf.getDokladnie()!=null)
			{
				if(ftsf.getDokladnie().compareTo("true")==0||ftsf.getDokladnie().compareTo("on")==0)
				{
					dokladnie = true;
				}
				else
				{
					dokladnie = false;
				}
			}
			else
			{
				dokladnie = false;
			}
			String[] wybrane_klasy = ftsf.getWybrane_klasy();
			
			ArrayList<String> index_dirs = new ArrayList<String>();
			DBManagement dbManagement = new DBManagement();
			int iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);
			request.setAttribute("iPageSize", iPageSize);
			if (wybrane_klasy != null) {
				try {
					for (int i = 0; i < wybrane_klasy.length; i++) {
						// The array is read as pairs: an "on" or "true" entry marks the entry just
						// before it as a selected class id. For example ["12","on","15"] selects
						// class 12 only. A class adds its index path only if that directory exists
						// and is not empty.
						if(wybrane_klasy[i].compareTo("on")==0 || wybrane_klasy[i].compareTo("true")==0)
						{
							DocClassTable docClassTable = DBManagement.getDocClass(wybrane_klasy[i-1]);
							File f = new File(docClassTable.getDocClassIndexPath());
							if(f.exists() && f.listFiles().length>0)
								index_dirs.add(docClassTable.getDocClassIndexPath());
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
			if (index_dirs != null) {
				if (index_dirs.size() > 0) {
					try {
						// If the search throws, the error is logged and wyniki_szukania stays
						// null, so trafienia remains 0 and an empty result list is published.
						wyniki_szukania = SearchFiles.Search(index_dirs, "content", fraza,!dokladnie);
						trafienia = wyniki_szukania.size();
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
					ArrayList<Results> results = new ArrayList<Results>();
					ArrayList<String> frazy = podzielPoSpacjach(fraza);
					if (wyniki_szukania != null) {
						if (wyniki_szukania.size() > 0) {
							for (int i = 0; i < wyniki_szukania.size(); i++) {
								DocClassTable docClassTable = DBManagement.getDocClass(wyniki_szukania.get(i).getType_id());
								
								// GetDocument applies the user's condition for the class. A null
								// result skips the hit, but that hit has already been counted in
								// trafienia.
								String conditionQuery = Authorization.GetDocClassConditionProtection(" ", sUserName, String.valueOf(docClassTable.getId()));
								DocumentData documentData = dbManagement.GetDocument(wyniki_szukania.get(i).getType_id(), wyniki_szukania.get(i).getDocument_id(), conditionQuery);
								if (documentData != null) {
									Results result = new Results();
		
									result.setClass_name(docClassTable.getDocClassName());
									// Scales the score by 100 for display, for example 0.42
									// becomes 42.0.
									float tmp = wyniki_szukania.get(i).getScore() * 100;
									result.setScore(tmp);
									
									String ekstrakt = wyniki_szukania.get(i).getContent();
									String ekstrakt_oryginal = ekstrakt;
									// This check is case-sensitive. When the snippet lacks the
									// whole phrase, fraza is replaced by the first word that does
									// occur, and the replacement carries over to later hits;
									// fraza_oryginalna keeps the entered text.
									if(!ekstrakt.contains(fraza))
									{
										for(int k=0;k<frazy.size();k++)
										{
											if(ekstrakt.contains(frazy.get(k)))
											{
												fraza=frazy.get(k);
												break;
											}
										}
									}
									// The window runs from up to 90 characters before the match to
									// max(90, phrase length) characters from its start. For a
									// 500-character text, a match at 200 and a 5-letter phrase, it
									// spans 110 to 290. A match at 30 starts the window at 0, and
									// a match at 200 in a 250-character text ends it at 250.
									int pozycja = ekstrakt.toLowerCase().indexOf(fraza.toLowerCase());
									int offset = 90;
									if (pozycja >= 0 && pozycja < ekstrakt.length()) {
										int offsetBefore;
										int offsetAfter;
										if (pozycja < offset) {
											offsetBefore = 0;
										} else {
											offsetBefore = pozycja - offset;
										}
										if (ekstrakt.length() - pozycja < Math.max(offset, fraza.length())) {
											offsetAfter = ekstrakt.length();
										} else {
											offsetAfter = pozycja + Math.max(offset, fraza.length());
										}
										ekstrakt = ekstrakt.substring(offsetBefore, offsetAfter);
										ekstrakt_oryginal = ekstrakt;
										// The match is searched again because cutting shifted the
										// positions; it now lies at min(original position, 90).
										// The three parts are escaped separately so the strong
										// tags stay live markup.
										pozycja = ekstrakt.toLowerCase().indexOf(fraza.toLowerCase());
										ekstrakt = escapeHtml(ekstrakt.substring(0, pozycja)) + "<strong>" + escapeHtml(ekstrakt.substring(pozycja, pozycja + fraza.length())) + "</strong>" + escapeHtml(ekstrakt.substring(pozycja + fraza.length()));
									} else {
										// Without a match only the first 180 characters (twice the
										// offset) are kept, then escaped whole.
										if (offset * 2 < ekstrakt.length()) {
											ekstrakt = ekstrakt.substring(0, offset * 2);
											ekstrakt_oryginal = ekstrakt;
										}
										ekstrakt = escapeHtml(ekstrakt);
									}
									// The original extract keeps the unescaped, unhighlighted
									// window text.
									result.setExtract_original(ekstrakt_oryginal);
									try {
										// Re-decodes the string's UTF-8 bytes; if that throws, the
										// snippet is stored unchanged.
										result.setExtract(new String(ekstrakt.getBytes("UTF-8"), "UTF-8"));
									} catch (Exception e) {
										log.error(e, e);
										result.setExtract(ekstrakt);
									}
		
									List<IndexData> alIndecies = documentData.getAlIndecies();
									// The tooltip is an HTML table with the document id, class
									// name, archive and expiry dates, and then one row per index.
									// The index values are escaped twice, so they are still
									// entity-escaped text after the browser decodes the
									// onmouseover attribute once.
									String sToolTipText = "<TABLE><TR><TD>" + oMessage.getString("Id_dokumentu") + ":</TD><TD><B>" + wyniki_szukania.get(i).getDocument_id() + "</B></TD></TR><TR><TD>" + oMessage.getString("Klasa_dokumentow") + ":</TD><TD><B>"
											+ docClassTable.getDocClassName() + "</B></TD></TR><TR><TD>" + oMessage.getString("Data_archiwizacji") + ":</TD><TD><B>" + documentData.getSDocumentDate()+"</B></TD></TR>" +
													"<TR><TD>" + oMessage.getString("Data_wygasniecia") + ":</TD><TD><B>" + documentData.getSExpiretionDate()+"</B></TD></TR>";
									for (int k = 0; k < alIndecies.size(); k++) {
										sToolTipText = sToolTipText + "<TR><TD>" + alIndecies.get(k).getName() + ":</TD><TD><B>" + escapeHtml(escapeHtml(String.valueOf(alIndecies.get(k).getValue()))) + "</B></TD></TR>";
									}
									sToolTipText = sToolTipText + "</TABLE>";
									String sRet = "<a href=\"#\" onmouseover=\"Tip('" + sToolTipText + "',CLOSEBTN, true,CLOSEBTNCOLORS, ['', '#28529C', '', '#E85C00'], STICKY, true,TITLE, '"
											+ oMessage.getString("Informacje_o_dokumencie") + "', WIDTH, 300)\"><img src=\"pages/images/inf.gif\" /></a>";
									result.setTool_tip_link(sRet);
		
									// The file id is Base64-encoded into the fileName parameter of
									// the viewer link.
									String sLink = "<a href=javascript:Viewer('ShowFile.do?fileName=" +Tools.encodeStringBase64(String.valueOf(documentData.getLFileId()))+"')> Pokaż</A>";
									long lDeleteRight = Authorization.CheckRight("System.Archive.DocClasses." + wyniki_szukania.get(i).getType_id() + ".delete", sUserName, false);
									long lModifyRight = Authorization.CheckRight("System.Archive.DocClasses." + wyniki_szukania.get(i).getType_id() + ".modify", sUserName, false);
		
									// A right check returning 0 adds the link. Both edit and
									// delete requests carry source=fts and refresh the element
									// with id "documents".
									if (lModifyRight == 0) {
										sLink = sLink + " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); " + "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditDocument.do?documentId="
												+ String.valueOf(documentData.getLDocumentId()) + "&docClassId=" + wyniki_szukania.get(i).getType_id() + "&source=fts"
												+ "\",	id: \"documents\", postFunction: FreezeScreenAndClose() }); return false;'>" + oMessage.getString("Zmien") + "</a>";
									}
									if (lDeleteRight == 0) {
										sLink = sLink + " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); "
												+ "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocument.do?documentId=" + documentData.getLDocumentId() + "&docClassId="
												+ wyniki_szukania.get(i).getType_id() + "&source=fts" + "&fileId=" + documentData.getLFileId()
												+ "\",	id: \"documents\", postFunction: FreezeScreenAndClose() }); return false;'>" + oMessage.getString("Usun") + "</a>";
									}
		
									result.setAction_link(sLink);
									// Carries the same encoded fileName parameter as the view
									// link, without markup.
									String hidden_document_link = "fileName="+Tools.encodeStringBase64(String.valueOf(documentData.getLFileId()));
									result.setHidden_document_link(hidden_document_link);
									results.add(result);
								}
							}
						}
					}
					request.setAttribute("trafienia", trafienia);
					// The entered phrase is published, not the single word fraza may have been
					// replaced with for the snippets.
					request.setAttribute("fraza", fraza_oryginalna);
					request.setAttribute("wyniki_szukania", results);
					log.debug("******************************FullTextSearchResultAction end********************");
					// Only a request that reused the session form has the local source set, and it
					// goes to the body-only forward.
					if(source!=null && source.compareTo("fts") == 0 )
					{
						source ="";
						return mapping.findForward("showSearchResultBody");
					}
					else
					{
						return mapping.findForward("showSearchResult");
					}
				} else {
					ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
					showArchiveViewsAction.m_bDefaultTab = true;
					showArchiveViewsAction.m_sDefaultTab = "search";
					showArchiveViewsAction.m_sMessage = oMessage.getString("Nie_wybrano_zadnej_klasy_dokumentow_lub_w_wybranych_klasach_nie_ma_indeksow");
					showArchiveViewsAction.m_sMessageType = "error";
					log.debug("******************************FullTextSearchResultAction end: nothing to search********************");
					return showArchiveViewsAction.execute(mapping, form, request, response);
				}
			}else {
				ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
				showArchiveViewsAction.m_bDefaultTab = true;
				showArchiveViewsAction.m_sDefaultTab = "search";
				showArchiveViewsAction.m_sMessage = oMessage.getString("Nie_wybrano_zadnej_klasy_dokumentow_lub_w_wybranych_klasach_nie_ma_indeksow");
				showArchiveViewsAction.m_sMessageType = "error";
				log.debug("******************************FullTextSearchResultAction end: nothing to search********************");
				return showArchiveViewsAction.execute(mapping, form, request, response);
			} 
		} else {
			log.debug("******************************FullTextSearchResultAction end: no user logged on********************");
			// Without a session or a username attribute the request is forwarded to "disconnect".
			return mapping.findForward("disconnect");
		}
	}
}
