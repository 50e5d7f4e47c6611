/*
 * Base for the archive action tests. It runs requests through one Struts ActionServlet, loaded
 * from src/main/webapp with the program's struts-config.xml and shared by every test in the JVM,
 * and creates classes and documents through ServiceFactory. request must be called before perform,
 * because building the request is what creates the servlet.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.struts.action.ActionServlet;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** Runs Struts actions through the program's struts-config.xml, and makes document classes and documents. */
public abstract class ArchiveTestSupport extends ContextTest {

    /**
     * Shared counter that, with the clock, keeps generated names unique across tests.
     */
    private static final AtomicInteger names = new AtomicInteger();

    private static MockServletContext servletContext;

    private static ActionServlet servlet;

    protected static String unique(String name) {
        // Appends the counter and nanoTime, so "Faktury" becomes "Faktury 3-" followed by the
        // nanoTime digits.
        return name + " " + names.incrementAndGet() + "-" + System.nanoTime();
    }

    protected MockHttpServletRequest request(String path, String userName) {
        // The requests are POSTs on the shared servlet context.
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext(), "POST", path);
        request.setServletPath(path);
        if (userName != null) {
            request.getSession().setAttribute("username", userName);
        }
        return request;
    }

    protected MockHttpServletResponse perform(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    /**
     * Synchronized so that concurrent first calls build only one servlet.
     */
    private static synchronized MockServletContext servletContext() {
        if (servlet == null) {
            servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
            MockServletConfig config = new MockServletConfig(servletContext, "action");
            // The config path is resolved against the src/main/webapp root given to the context.
            config.addInitParameter("config", "/WEB-INF/struts-config.xml");
            servlet = new ActionServlet();
            try {
                servlet.init(config);
            } catch (Exception e) {
                // A failed init is rethrown unchecked so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        return servletContext;
    }

    /** A new class in directory 1 with the indexes (name and type "string"). */
    protected static DocumentClass documentClass(boolean indexing, String... indexNames) {
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName(unique("Klasa"));
        documentClass.setDirectory(ServiceFactory.getArchiveStorageService().getDirectory(1L));
        documentClass.setIndexing(indexing);
        ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
        for (String indexName : indexNames) {
            DocumentClassIndex index = new DocumentClassIndex();
            index.setName(indexName);
            index.setType("string");
            ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(), index);
        }
        // The class is reloaded with its indexes fetched, so document and indexId can read them.
        return ServiceFactory.getDocumentClassService().get(documentClass.getId(), "indexes");
    }

    /** A stored document of the class with a text file and the index values by index name. */
    protected static WfDocument document(DocumentClass documentClass, String text, Object... nameValues) throws Exception {
        // nameValues alternates index name and value. For example, ("nr", "5") maps the id of
        // index "nr" to "5", and a name that matches no index is dropped.
        Map<Long, Object> values = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            for (DocumentClassIndex index : documentClass.getIndexes()) {
                if (index.getName().equals(nameValues[i])) {
                    values.put(index.getId(), nameValues[i + 1]);
                }
            }
        }
        // The stored file is always "plik.txt" holding the text as UTF-8 bytes, created by admin.
        return ServiceFactory.getDocumentService().createDocument(documentClass.getId(), "plik.txt",
                text.getBytes(StandardCharsets.UTF_8), values, "admin");
    }

    protected static Long indexId(DocumentClass documentClass, String name) {
        // get throws NoSuchElementException when the class has no index of that name.
        return documentClass.getIndexes().stream().filter(i -> i.getName().equals(name)).findFirst().get().getId();
    }
}
