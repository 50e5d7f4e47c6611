/*
 * Hands out the DocumentProtectionService bean from SpringContext's static context; each call
 * looks the bean up again, so the context must be set first.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentProtectionService;

/** Static access to the program's core services for code that is not a Spring bean. */
public class CoreServiceFactory {

    public static DocumentProtectionService getDocumentProtectionService() {
        return SpringContext.getBean(DocumentProtectionService.class);
    }
}
