/*
 * Starts a process with case and document descriptions, attaches an archive document at its first
 * opened activity, then calls TransferToPlusProject.execute with a fresh case name and projectId
 * 0. The database must then hold a new main project of type SPR and, under it, a subproject of
 * type KZP, each with one index copied from a process variable through its own mapping. The
 * registration task and the attached document's file go only to the subproject.
 */
package com.valdador.pwfl.util.extension.P0076.plusproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.struts.action.ArchiveTestSupport;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transactional under Spring's test support, so the rows each test inserts are rolled back after
 * it.
 */
@Transactional
public class TransferToPlusProjectTest extends ArchiveTestSupport {

    @Autowired
    private ProcessService processService;

    @Autowired
    private DataSource dataSource;

    @Test
    public void aNewCaseNumberCreatesTheCaseAndUnderItTheSubprojectWhoseTaskGetsTheProcessDocuments() throws Exception {
        Map<String, Object> variables = new HashMap<>();
        variables.put("opis_sprawy", "Reklamacja");
        variables.put("opis_dokumentu", "Pismo klienta");
        String processId = processService.createProcess(new ProcessBuilderDefinition("kp", "admin", null, "stelmet_pp", variables));
        String activityId = FinderFactory.getActivityFinder().findOpenedActivities(processId).get(0).getActivityId();
        WfDocument document = document(documentClass(false), "pismo");
        ServiceFactory.getDocumentService().attachDocumentToProcess(document, "admin", processId, activityId);
        // unique names keep queryForMap below to one project per name.
        String caseName = unique("Sprawa");
        String subprojectName = unique("Pismo");

        // caseList and projectName both carry the new case name; mappings apply to the main
        // project and subprojectMappings to the subproject.
        TransferToPlusProject.execute(new AppParameter("projectType", "SPR"), new AppParameter("caseList", caseName),
                new AppParameter("projectName", caseName), new AppParameter("projectDescription", "Sprawa klienta"),
                new AppParameter("taskName", "Rejestracja"), new AppParameter("subprojectName", subprojectName),
                new AppParameter("subprojectDescription", "Pismo"), new AppParameter("creator", "admin"),
                new AppParameter("executors", "admin"), new AppParameter("mappings", "{\"opis_sprawy\":\"opissprawy\"}"),
                new AppParameter("subprojectMappings", "{\"opis_dokumentu\":\"opisdokumentu\"}"),
                new AppParameter("subprojectType", "KZP"), new AppParameter("projectId", 0L), new AppParameter("processId", processId));

        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // The left join adds the project's index row; each project here gets exactly one mapped
        // index, so queryForMap still sees one row per name.
        String select = "select p.id, t.symbol, p.parent_project, p.description, p.status, i.value from pm_mpp_project p "
                + "join pm_mpp_projecttype t on t.id = p.type_id left join pm_mpp_project_index i on i.project_id = p.id where p.name = ?";
        Map<String, Object> mainProject = jdbc.queryForMap(select, caseName);
        Map<String, Object> subproject = jdbc.queryForMap(select, subprojectName);
        assertEquals("SPR", mainProject.get("symbol"));
        assertEquals("Sprawa klienta", mainProject.get("description"));
        // Reklamacja reaches the main project from opis_sprawy through the opissprawy mapping.
        assertEquals("Reklamacja", mainProject.get("value"));
        assertEquals("KZP", subproject.get("symbol"));
        assertEquals(mainProject.get("id"), subproject.get("parent_project"));
        // Pismo klienta reaches the subproject from opis_dokumentu through the opisdokumentu
        // mapping.
        assertEquals("Pismo klienta", subproject.get("value"));
        assertTrue("ACTIVE".equals(mainProject.get("status")) && "ACTIVE".equals(subproject.get("status")));
        // The main project must have no tasks at all; the registration task sits only under the
        // subproject.
        assertEquals(0, (int) jdbc.queryForObject("select count(*) from pm_mpp_task where parent_project = ?", Integer.class,
                mainProject.get("id")));
        Map<String, Object> task = jdbc.queryForMap("select id, executor_id from pm_mpp_task where parent_project = ? and name = 'Rejestracja'",
                subproject.get("id"));
        // The executor admin is stored as id 1.
        assertEquals(1L, task.get("executor_id"));
        // The task's documents must be exactly the file of the attached document, no more.
        assertEquals(Collections.singletonList(document.getFile().getId()),
                jdbc.queryForList("select file_id from pm_mpp_document where task_id = ?", Long.class, task.get("id")));
    }
}
