/*
 * Tests the full-text search action over the documents of one class. search builds an admin
 * request with the phrase and the chosen class, and each test reads the result list from the
 * wyniki_szukania attribute. The checks cover one hit wrapped in strong tags, a hit on the first
 * word, a long phrase highlighted whole, and a blank phrase sent back to the archive view with an
 * error.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.FullTextSearch.Results;
import com.valdador.pwfl.archive.DocumentClass;

import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class FullTextSearchResultActionTest extends ArchiveTestSupport {

    private MockHttpServletRequest search(String phrase, DocumentClass documentClass) {
        MockHttpServletRequest request = request("/FullTextSearchResult.do", "admin");
        request.setParameter("fraza", phrase);
        request.setParameter("wybrane_klasy", String.valueOf(documentClass.getId()), "on");
        return request;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void findsADocumentByAWordOfItsContent() throws Exception {
        DocumentClass documentClass = documentClass(true, "Numer");
        document(documentClass, "Zlecenie transportu drewna do tartaku", "Numer", "Z/7");
        document(documentClass, "Faktura za paliwo", "Numer", "Z/8");

        // Only the first document contains the word, so exactly one result is expected, and its
        // tooltip link carries that document's index value Z/7.
        MockHttpServletRequest request = search("tartaku", documentClass);
        assertEquals("/WEB-INF/jsp/archive/fullTextSearchResults.jsp", perform(request).getForwardedUrl());
        List<Results> results = (List<Results>) request.getAttribute("wyniki_szukania");
        assertEquals(1, results.size());
        assertEquals(documentClass.getName(), results.get(0).getClass_name());
        assertTrue(results.get(0).getExtract().contains("<strong>tartaku</strong>"));
        assertTrue(results.get(0).getTool_tip_link().contains("Z/7"));

        request = search("Zlecenie", documentClass);
        perform(request);
        results = (List<Results>) request.getAttribute("wyniki_szukania");
        // When the hit is the first word of the content, the extract starts with it and has
        // nothing in front.
        assertTrue(results.get(0).getExtract().startsWith("<strong>Zlecenie</strong> transportu"));

        // The whole phrase must come back highlighted as one run rather than word by word.
        // anyMatch is used because the earlier documents share some of its words, such as do, and
        // may be listed too.
        String longPhrase = "Dostawa węgla kamiennego z kopalni w Katowicach do elektrociepłowni w Poznaniu na koniec roku";
        document(documentClass, longPhrase, "Numer", "Z/9");
        request = search(longPhrase, documentClass);
        perform(request);
        assertTrue(((List<Results>) request.getAttribute("wyniki_szukania")).stream()
                .anyMatch(result -> result.getExtract().contains("<strong>" + longPhrase + "</strong>")));
    }

    @Test
    public void withoutAPhraseTheArchiveViewShowsAnError() throws Exception {
        // A phrase of a single space counts as no phrase.
        MockHttpServletRequest request = search(" ", documentClass(true));
        assertEquals("/WEB-INF/jsp/archive/archiveViews.jsp", perform(request).getForwardedUrl());
        assertEquals("error", request.getAttribute("messageType"));
        assertEquals("search", request.getAttribute("defaultTab"));
    }
}
