/*
 * Checks that the index list of a document class is shown only to users allowed to read it. The
 * admin sees the class's indexes in definition order. A fresh user gets the message page until the
 * read right on document classes is granted through Authorization.addRight.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.IndexTable;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;

import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class ShowIndexesForArchiveSearchActionTest extends ArchiveTestSupport {

    /**
     * Requests the indexes of the given class as the given user, asserts the forward and returns
     * the request for its attributes.
     */
    private MockHttpServletRequest show(DocumentClass documentClass, String userName, String forward) throws Exception {
        MockHttpServletRequest request = request("/ShowIndexesForArchiveSearch.do", userName);
        request.setParameter("docclassId", String.valueOf(documentClass.getId()));
        assertEquals(forward, perform(request).getForwardedUrl());
        return request;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void showsTheIndexesOfAClassTheUserMayRead() throws Exception {
        // The class is built with two indexes, "Numer" first. The list must therefore have two
        // entries and begin with "Numer".
        DocumentClass documentClass = documentClass(true, "Numer", "Data");
        List<IndexTable> indexes = (List<IndexTable>) show(documentClass, "admin", "/WEB-INF/jsp/archive/searchIndexes.jsp")
                .getAttribute("alIndecies");
        assertEquals("Numer", indexes.get(0).getIndexName());
        assertEquals(2, indexes.size());

        String user = unique("ola");
        show(documentClass, user, "/WEB-INF/jsp/archive/message.jsp");
        // The false flag grants the right to the user rather than to a group. The right names no
        // class id, so it covers this class too.
        Authorization.addRight("System.Archive.DocClasses.read", user, false);
        show(documentClass, user, "/WEB-INF/jsp/archive/searchIndexes.jsp");
    }
}
