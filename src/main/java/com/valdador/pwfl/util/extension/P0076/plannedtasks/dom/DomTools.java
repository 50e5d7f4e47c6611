/*
 * Parses the XML file at a path into a DOM document, using a default builder that is not
 * namespace-aware.
 */
package com.valdador.pwfl.util.extension.P0076.plannedtasks.dom;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads the XML files of the dictionary imports into a DOM document.
 */
public class DomTools {

	public static Document makeDocument(String path) throws Exception {
		// Any parse or I/O failure is thrown on to the caller.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}
}
