/*
 * Lists document class names for a chooser. It reads every nazwa_klasy from
 * pm_st_klasy_dokumentow, keeps only the names DocumentClassService resolves to a class, and pages
 * the kept rows in memory. Criteria, custom keys and ordering arguments are not used. The row call
 * stores the total in a static field that the size method later returns, so the row call must come
 * first.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentClassDataChooser implements DataChooser {

    private static final Logger log = LoggerFactory.getLogger(DocumentClassDataChooser.class);
    /**
     * Static and shared by all instances; it is 0 until the first row call and keeps its last
     * value if a later call fails before setting it.
     */
    private static int size;

    public DocumentClassDataChooser() {
    }

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
                                                          String sOrderProperty, String sOrder,
                                                          Map<String, String> mCriteria,
                                                          Map<String, String> mCustomKeys) {
        log.trace("*** DocumentClassDataChooser  ***");
        List<Map<String, String>> results = null;
        try {
            results = DocumentClassDataChooser.getDocumentClassesFromDBAndCheckCorrectness();
            size = results.size();
            // Paging is clamped. With 12 rows, start 5 and limit 10 give rows 5 to 11. Start 20
            // gives an end of 12, and since start then exceeds end it falls back to 0 and returns
            // all 12 rows.
            int nEndItem = nStartItem + nLimit;
            int startItem = nStartItem;
            if (nEndItem > results.size()) {
                nEndItem = results.size();
            }
            if (startItem > nEndItem) {
                startItem = 0;
            }
            // subList returns a view backed by the freshly built list, not a copy.
            return results.subList(startItem, nEndItem);
        } catch (Exception e) {
            // Any failure in the query, the lookups or the paging is logged with its stack trace
            // and yields null instead of a list.
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        return size;
    }

    /**
     * Makes one service lookup per row; each kept row becomes a map holding only doc_class_name.
     */
    private static List<Map<String, String>> getDocumentClassesFromDBAndCheckCorrectness() {
        String query = "select nazwa_klasy from pm_st_klasy_dokumentow";
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("nazwa_klasy", StandardBasicTypes.STRING);
        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> results = finder.find(builder);
        List<Map<String, String>> convertedResults = new ArrayList<Map<String, String>>();
        Map<String, String> newMap = null;
        String currentClassName = null;
        for (Map<String, Object> className : results) {
            newMap = new HashMap<String, String>();
            currentClassName = (String) className.get("nazwa_klasy");
            if (isDocumentsClassCorrect(currentClassName)) {
                newMap.put("doc_class_name", currentClassName);
                convertedResults.add(newMap);
            }
        }
        return convertedResults;
    }

    /**
     * A name counts as correct when the service returns a non-null class for it; each call fetches
     * the service anew.
     */
    private static boolean isDocumentsClassCorrect(String currentClassName) {
        DocumentClassService docClassService = ServiceFactory.getDocumentClassService();
        DocumentClass docClass = docClassService.getDocumentClass(currentClassName, new String[0]);
        if (docClass != null) {
            return true;
        }
        return false;
    }
}
