/*
 * Looks up the conditional rights stored for one user or group on one document class.
 */
package com.valdador.pwfl.archive;

import java.util.List;

public interface DocumentProtectionService {

    /** The conditional rights of exactly that user (or group) on the class. */
    List<DocumentProtection> getDocumentProtectionForUser(String userId, Boolean isGroup, Long documentClassId);
}
