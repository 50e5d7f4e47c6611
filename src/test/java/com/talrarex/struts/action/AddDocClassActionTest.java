/*
 * Posts /AddDocClass.do through the Struts servlet and checks the class that is saved, its
 * defaults, and the refusal of a duplicate name or an empty directory.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class AddDocClassActionTest extends ArchiveTestSupport {

    /**
     * Posts as admin with a limit of 10. Success and error both forward to the class list page, so
     * the outcome is read from messageType.
     */
    private MockHttpServletRequest add(String name, String directory) throws Exception {
        MockHttpServletRequest request = request("/AddDocClass.do", "admin");
        request.setParameter("docclassName", name);
        request.setParameter("directoryName", directory);
        request.setParameter("maxFileSize", "10");
        assertEquals("/WEB-INF/jsp/archive/docClasses.jsp", perform(request).getForwardedUrl());
        return request;
    }

    @Test
    public void createsAClassAndRefusesADuplicateName() throws Exception {
        // Names are made unique because the tests share one database.
        String name = unique("Faktury");
        MockHttpServletRequest created = add(name, "1");
        assertEquals("success", created.getAttribute("messageType"));
        DocumentClass documentClass = ServiceFactory.getDocumentClassService().getDocumentClass(name);
        assertNotNull(documentClass.getOrderId());
        // The posted 10 is stored multiplied by 1024, giving 10240.
        assertEquals(Long.valueOf(10 * 1024), documentClass.getMaxFileSize());
        assertEquals("AND", documentClass.getLogicalConnection());
        // The saved class appears in the alDocClasses list under the same id.
        assertEquals(documentClass.getId(), ((List<DocumentClass>) created.getAttribute("alDocClasses")).stream()
                .filter(dc -> dc.getName().equals(name)).findFirst().get().getId());

        // A second add with the same name is refused.
        assertEquals("error", add(name, "1").getAttribute("messageType"));
    }

    @Test
    public void aClassNeedsADirectory() throws Exception {
        String name = unique("Bez katalogu");
        // An empty directory is refused and nothing is saved under the name.
        assertEquals("error", add(name, "").getAttribute("messageType"));
        assertEquals(null, ServiceFactory.getDocumentClassService().getDocumentClass(name));
    }
}
