/*
 * Enumerates the rights on a document class, each paired with its lower-case name in the rights
 * tree.
 */
package com.valdador.pwfl.form.util.enumeration;

/** Rights on a document class, as named in the rights tree (System.Archive.DocClasses.<id>.<right>). */
public enum DocumentClassRight {

    ADD("add"), READ("read"), MODIFY("modify"), DELETE("delete"), RELEASE("release"), PRINTING("printing");

    private final String right;

    DocumentClassRight(String right) {
        this.right = right;
    }

    public String getRight() {
        return right;
    }

    /** The right of that name (as in the rights tree, or the constant's name), or null. */
    public static DocumentClassRight getByName(String name) {
        // Matches either the rights tree name or the constant's name, ignoring case, so "Printing"
        // and "PRINTING" both give PRINTING; a null name matches nothing and gives null.
        for (DocumentClassRight value : values()) {
            if (value.right.equalsIgnoreCase(name) || value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
