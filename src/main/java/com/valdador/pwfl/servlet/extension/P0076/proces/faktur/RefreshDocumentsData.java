/*
 * Looks up the workflow processes of the "box_umowy" definition for a list of agreement numbers
 * and returns their document data as one JSON object. The request's "agreements" field is split on
 * semicolons, and every process context is scanned for a matching "numer_umowy". Each match yields
 * its status, document name, class name and class ids, with class names turned into ids by
 * getDocClassIds. The matches are then joined in request order into four semicolon-separated
 * strings. The result is null when nothing qualifies or any step fails.
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.faktur;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jooq.tools.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/custom/servlet")
public class RefreshDocumentsData {

    private static final Logger log = LoggerFactory.getLogger(RefreshDocumentsData.class);
    private static final String PROCESS_ID_DEF = "box_umowy";

    @RequestMapping(value = "getDocDataFromAgreements", method = RequestMethod.POST)
    @ResponseBody
    public String getDocDataFromAgreements(@RequestParam String jSon) {


        ProcessFinder processFinder = FinderFactory.getProcessFinder();
        ProcessService processService = ServiceFactory.getProcessService();
        Map<String, String> documentsData = new HashMap<>();
        Map<String, Map<String, String>> agreementsMap = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();

        try {

            StringBuilder newStatesColumn = new StringBuilder();
            StringBuilder newDocumentsColumn = new StringBuilder();
            StringBuilder newClassesColumn = new StringBuilder();
            StringBuilder newClassesIdsColumn = new StringBuilder();
            Map<String, Object> agreements = mapper.readValue(jSon, Map.class);
            // The value must be a String. Anything else, or a missing field, throws, and the catch
            // below turns that into a null response.
            String[] listOfAgreements = ((String) agreements.get("agreements")).split(";");

            // Each process costs one context lookup, whatever the size of the agreement list.
            List<Process> allProcesses = processFinder.findByProcessDefinitionId(PROCESS_ID_DEF);
            for (Process process : allProcesses) {
                Map<String, Object> contextMap = processService.getProcessContext((process.getProcessId()));
                String agreementFromContext = (String) contextMap.get("numer_umowy");
                for (String agreement : listOfAgreements) {
                    // If several processes carry the same agreement number, the last one visited
                    // replaces the earlier entries in agreementsMap.
                    if (agreement.equals(agreementFromContext)) {
                        String docStatesColumn = (String) contextMap.get("status");
                        String docNamesColumn = (String) contextMap.get("nazwa_dokumentu");
                        String docClassName = (String) contextMap.get("nazwa_klasy_dokumentu");
                        // Class names may themselves be a semicolon list, so classIds keeps the
                        // same positions as the names.
                        String classIds = docClassName == null ? null : getDocClassIds(docClassName);
                        Map<String, String> currentAgreementTable = new HashMap<>();
                        currentAgreementTable.put("statusy", docStatesColumn);
                        currentAgreementTable.put("dokumenty", docNamesColumn);
                        currentAgreementTable.put("klasy", docClassName);
                        currentAgreementTable.put("id_klas", classIds);
                        agreementsMap.put(agreement, currentAgreementTable);
                    }
                }
            }
            // Output follows the request order rather than process order. An agreement listed
            // twice in the request is emitted twice.
            for (String agreement : listOfAgreements) {
                Map<String, String> agrMap = agreementsMap.get(agreement);
                // agreement without a matching process
                if (agrMap == null) {
                    continue;
                }
                String agrStates = agrMap.get("statusy");
                String agrDocs = agrMap.get("dokumenty");
                String agrDocClasses = agrMap.get("klasy");
                String agrDocClassesIds = agrMap.get("id_klas");
                // An agreement is dropped entirely if any one of its four values is blank, so the
                // four columns always stay aligned.
                if (!StringUtils.isBlank(agrStates) && !StringUtils.isBlank(agrDocs) && !StringUtils.isBlank(agrDocClasses) && !StringUtils.isBlank(agrDocClassesIds)) {
                    newStatesColumn.append(agrStates).append(";");
                    newDocumentsColumn.append(agrDocs).append(";");
                    newClassesColumn.append(agrDocClasses).append(";");
                    newClassesIdsColumn.append(agrDocClassesIds).append(";");
                }
            }

            // The four builders are appended together, so they are either all empty or all filled.
            // Empty means no agreement qualified.
            if (StringUtils.isBlank(newStatesColumn.toString()) || StringUtils.isBlank(newDocumentsColumn.toString()) || StringUtils.isBlank(newClassesColumn.toString()) || StringUtils.isBlank(newClassesIdsColumn.toString())) {
                return null;
            } else {

                // Drops the trailing separator, e.g. "a;b;" becomes "a;b".
                newStatesColumn.deleteCharAt(newStatesColumn.length() - 1);
                newDocumentsColumn.deleteCharAt(newDocumentsColumn.length() - 1);
                newClassesColumn.deleteCharAt(newClassesColumn.length() - 1);
                newClassesIdsColumn.deleteCharAt(newClassesIdsColumn.length() - 1);
                documentsData.put("documents", newDocumentsColumn.toString());
                documentsData.put("states", newStatesColumn.toString());
                documentsData.put("classes", newClassesColumn.toString());
                documentsData.put("classes_ids", newClassesIdsColumn.toString());

                return JSONObject.toJSONString(documentsData);
            }
        } catch (Exception ex) {
            // Only the message is logged, and the caller gets the same null as for "no data".
            log.error(ex.getMessage());
            return null;
        }
    }

    /**
     * Maps a semicolon list of class names to their ids in the same order, with an empty slot for
     * any unknown name. For example, "A;X", where A has id 7 and X is not found, gives "7;". This
     * relies on the split giving at least one element.
     */
    private String getDocClassIds(String docClassName) {
        StringBuilder replaceNamesToIds = new StringBuilder();
        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        String[] docClasses = docClassName.split(";");
        String id = null;
        for (String name : docClasses) {
            DocumentClass docClass = documentClassService.getDocumentClass(name, new String[]{});
            if (docClass == null){
                id = "";
            } else
                id = String.valueOf(docClass.getId());
            replaceNamesToIds.append(id).append(";");
        }
        // Removes only the final separator, so an empty last slot still leaves its preceding ";".
        return replaceNamesToIds.deleteCharAt(replaceNamesToIds.length() - 1).toString();
    }

}
