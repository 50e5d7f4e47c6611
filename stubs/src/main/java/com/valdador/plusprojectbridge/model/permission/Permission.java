// Stand-in for the project-management bridge's permissions on a project or task.
package com.valdador.plusprojectbridge.model.permission;

public enum Permission {
    CREATE, DOCUMENT_ADD, DOCUMENT_READ, DOCUMENT_REMOVE, EDIT, READ
}
