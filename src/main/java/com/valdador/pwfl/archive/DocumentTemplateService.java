/*
 * Looks up a document template row by its name.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;

public interface DocumentTemplateService {

    DocumentTemplateTable getByName(String name);
}
