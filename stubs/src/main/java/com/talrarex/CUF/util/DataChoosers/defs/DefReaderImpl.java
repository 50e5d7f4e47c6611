// Stand-in for the component library's data chooser definition reader (com.talrarex.CUF): definitions from XML resources on the classpath.
package com.talrarex.CUF.util.DataChoosers.defs;

import com.talrarex.util.form.datachooser.CustomKeys;
import com.talrarex.util.form.datachooser.Definition;
import com.talrarex.util.form.datachooser.FormCriteria;
import com.talrarex.util.form.datachooser.Mappings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a data chooser definition from the classpath resource named by its id: id + "_" + language + ".xml",
 * else id + ".xml". Its root element carries the window's name; children are column, criteria, customkey
 * (each with id and name) and mapping (column, variable).
 */
public class DefReaderImpl {

    private static final Logger log = Logger.getLogger(DefReaderImpl.class);

    public Definition getDefinition(String id, String language) {
        Definition definition = new Definition();
        Document document = read(id, language);
        if (document != null) {
            definition.setName(document.getDocumentElement().getAttribute("name"));
            for (Element column : elements(document, "column")) {
                definition.getColumnIds().add(column.getAttribute("id"));
                definition.getColumnNames().add(column.getAttribute("name"));
            }
        }
        return definition;
    }

    public List<FormCriteria> getFormCriteria(String id, String language) {
        return list(id, language, "criteria", e -> new FormCriteria(e.getAttribute("id"), e.getAttribute("name")));
    }

    public List<CustomKeys> getCustomKeys(String id, String language) {
        return list(id, language, "customkey", e -> new CustomKeys(e.getAttribute("id"), e.getAttribute("name")));
    }

    public List<Mappings> getMappings(String id, String language) {
        return list(id, language, "mapping", e -> new Mappings(e.getAttribute("column"), e.getAttribute("variable")));
    }

    private <T> List<T> list(String id, String language, String tag, Function<Element, T> reader) {
        List<T> result = new ArrayList<>();
        Document document = read(id, language);
        if (document != null) {
            for (Element element : elements(document, tag)) {
                result.add(reader.apply(element));
            }
        }
        return result;
    }

    private List<Element> elements(Document document, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private Document read(String id, String language) {
        InputStream in = DefReaderImpl.class.getResourceAsStream(id + "_" + language + ".xml");
        if (in == null) {
            in = DefReaderImpl.class.getResourceAsStream(id + ".xml");
        }
        if (in == null) {
            log.warn("Brak definicji data choosera: " + id);
            return null;
        }
        try (InputStream stream = in) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
        } catch (Exception e) {
            log.error("Niepoprawna definicja data choosera: " + id, e);
            return null;
        }
    }
}
