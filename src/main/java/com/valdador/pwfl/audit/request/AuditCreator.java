/*
 * Builds the first Audit record of one request from its AuditUrls entry, the session's username
 * attribute, the remote address and the current thread's name. A null result means the request is
 * not audited.
 */
package com.valdador.pwfl.audit.request;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditUrls;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/** Starts the audit of a request to an audited address: its type, the session's user, the address and thread. */
public class AuditCreator {

    /** The audit of the request, or null when its address is not audited. */
    public Audit createAudit(HttpServletRequest request, AuditUrls auditUrl) {
        if (auditUrl.getAuditType() == null) {
            return null;
        }
        // getSession(false) keeps auditing from creating a session. With no session, no username
        // attribute or an empty remote address, the UNKNOWN marker is stored instead.
        HttpSession session = request.getSession(false);
        String userId = session == null ? null : (String) session.getAttribute("username");
        Audit audit = new Audit(StringUtils.defaultIfEmpty(userId, ManualAuditBuilder.UNKNOWN), auditUrl.getAuditType());
        audit.setIpAddress(StringUtils.defaultIfEmpty(request.getRemoteAddr(), ManualAuditBuilder.UNKNOWN));
        audit.setThreadId(Thread.currentThread().getName());
        return audit;
    }
}
