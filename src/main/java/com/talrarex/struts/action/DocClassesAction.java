/*
 * Lists every document class through the document class service; GetDocClasses ignores both the
 * request and the user name, so the list is never narrowed to what one user may see.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/** The document classes of the archive administration. */
public class DocClassesAction extends Action {

    public List<DocumentClass> GetDocClasses(HttpServletRequest request, String userName) {
        return ServiceFactory.getDocumentClassService().getDocumentClasses();
    }
}
