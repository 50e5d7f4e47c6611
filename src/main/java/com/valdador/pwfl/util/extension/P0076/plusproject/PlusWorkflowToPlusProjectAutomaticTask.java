/*
 * Workflow step that mirrors a process into a PlusProject project. It creates the project, copies
 * chosen process context variables into project indexes, opens one task per executor, attaches the
 * files of the process documents and finally activates the project. The project id passes between
 * these steps through a static field, which is why execute is synchronized.
 */
package com.valdador.pwfl.util.extension.P0076.plusproject;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class PlusWorkflowToPlusProjectAutomaticTask {
	
    final static ProcessService processService = ServiceFactory.getProcessService();
    final static DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
    private static final Logger logger = LoggerFactory.getLogger(PlusWorkflowToPlusProjectAutomaticTask.class);
    /**
     * Set by createProject and read by every later step of execute. Being static, it is shared by
     * all callers.
     */
    static Long projectId;
    /**
     * After execute it holds the id of the last task created; earlier ones from the same run are
     * overwritten.
     */
    static Long taskId;

    public static synchronized void execute(AppParameter projectTypeId, 
                               AppParameter customProjectName, 
                               AppParameter processId, 
                               AppParameter mappings, 
                               AppParameter taskName, 
                               AppParameter executors
    ) throws IOException {
        UserService userService = ServiceFactory.getUserService();
        Process process = processService.getProcess((String) processId.the_value);
        
        PlusProjectClient plusProject = new PlusProjectClient();
        
        // Must run before any other client call here, because the steps below use the projectId it
        // stores.
        createProject(process, plusProject, (String) customProjectName.the_value, (String) processId.the_value, (Long) projectTypeId.the_value);
        
        Map<String, Object> mMappings = getMapFromJson(mappings.the_value.toString());
        Map<String, Object> context = processService.getProcessContext(process.getProcessId());
        Map<String, Object> indexes = new HashMap<String, Object>();
        
        // mappings is a JSON object from process variable to index symbol. For {"kwota":"KWOTA"},
        // the context value of kwota is stored under KWOTA, and an absent variable gives a null
        // value.
        for(String key : mMappings.keySet()) {
            Object fieldValue = context.get(key);
            indexes.put((String)mMappings.get(key), fieldValue);
        }
        
        plusProject.setProjectIndexes(projectId, indexes);
        
        // Executors are user names separated by semicolons, so "u1;u2" opens two tasks with the
        // same name, one per user.
        String[] sExecutors = executors.the_value.toString().split(";");
        
        for(String executor : sExecutors) {
            taskId = plusProject.createTask(projectId, (String) taskName.the_value, userService.getUser(executor)).getId();
        }
        
        List<WfDocument> documents = documentFinder.getDocumentsFromProcess(processId.the_value.toString());
        List<Long> fileIds = new ArrayList<>();
        
        for(WfDocument document : documents) {
            fileIds.add(Long.valueOf(document.getFile().getId()));
        }
        
        if (!fileIds.isEmpty()) {           
            plusProject.copyDocuments(projectId, fileIds);
        }
        
        // Activation comes last, once indexes, tasks and documents are in place.
        plusProject.activateProject(projectId);
    }
    
    private static void createProject(Process process, PlusProjectClient client, String projectName, String processId, Long projectTypeId) {
        // A null or blank custom name falls back to the process name.
        if(StringUtils.hasText(projectName)) {
            Project p = client.createProject(projectName, projectTypeId);
            projectId = p.getId();
            logger.debug("Created project [{}]", p);
        } else {
            Project p = client.createProject(process.getName(), projectTypeId);
            projectId = p.getId();
            logger.debug("Created project [{}]", p);
        }
    }
    
    private static Map<String,Object> getMapFromJson(String data) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        //convert JSON string to Map
        TypeReference<HashMap<String,Object>> typeRef = new TypeReference<HashMap<String,Object>>() {};
        return mapper.readValue(data, typeRef);
    }
}
