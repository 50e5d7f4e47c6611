/*
 * Handles a POST that creates workflow tasks and, where needed, projects and subprojects in the
 * project module, linked to a process activity. The endpoint parses the JSON request and sets the
 * logged-in creator as the current user on the bridge context. It then either adds a task to a
 * project found by name, or builds new projects through createProject. createProject runs creation
 * inside one transaction, and afterwards sets planned end dates, copies activity documents and
 * activates the project. Helpers grant the creator permissions, map process context values into
 * project indexes and write task end dates with direct SQL.
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.pocztap;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.cuf.sql.query.DMLQuery;
import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.plusprojectbridge.PlusProjectBridge;
import com.valdador.plusprojectbridge.model.permission.Permission;
import com.valdador.plusprojectbridge.model.project.IndexValue;
import com.valdador.plusprojectbridge.model.project.Project;
import com.valdador.plusprojectbridge.model.project.ProjectAction;
import com.valdador.plusprojectbridge.model.project.ProjectDefinition;
import com.valdador.plusprojectbridge.model.project.UpdateProjectDefinition;
import com.valdador.plusprojectbridge.model.projecttype.ProjectType;
import com.valdador.plusprojectbridge.model.task.Task;
import com.valdador.plusprojectbridge.model.task.TaskAction;
import com.valdador.plusprojectbridge.model.task.TaskDefinition;
import com.valdador.plusprojectbridge.model.task.UpdateTaskDefinition;
import com.valdador.plusprojectbridge.service.DocumentService;
import com.valdador.plusprojectbridge.service.PermissionService;
import com.valdador.plusprojectbridge.service.ProjectService;
import com.valdador.plusprojectbridge.service.ProjectTypeService;
import com.valdador.plusprojectbridge.service.ServiceProvider;
import com.valdador.plusprojectbridge.service.TaskService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.jooq.tools.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping({"/custom/servlet"})
public class CreateNewTask {
  // Service and finder handles are fetched once when the class loads and shared by all requests;
  // the static helpers, createProject included, depend on them.
  private static final ProcessService processService = ServiceFactory.getProcessService();
  
  private static final UserService userService = ServiceFactory.getUserService();
  
  private static final DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
  
  private static final Logger log = LoggerFactory.getLogger(CreateNewTask.class);
  
  // Answers projectCreated true or false. On success it also sends projectCreatedForCaseID, which
  // holds the new main project id only on the path that creates one and otherwise stays 0. Any
  // exception inside the outer try is logged and turned into projectCreated false, so failures
  // reach the caller only through that flag.
  @RequestMapping(value = {"getCreateNewTaksState"}, method = {RequestMethod.POST})
  @ResponseBody
  public String getCreateNewTaksState(@RequestParam String jSon) {
    Map<String, String> respData = new HashMap<>();
    Long newCaseId = new Long(0L);
    boolean projectExists = false;
    try {
      ObjectMapper mapper = new ObjectMapper();
      // The request is read as a map of String to Object and each field is cast to String, so a
      // non-text value in those fields throws ClassCastException and ends in the catch below; only
      // projectId goes through String.valueOf and may be a JSON number.
      JavaType javaType = mapper.getTypeFactory().constructMapLikeType(Map.class, String.class, Object.class);
      Map<String, Object> reqData = mapper.readValue(jSon, javaType);
      String projectType = (String)reqData.get("projectType");
      String caseList = (String)reqData.get("caseList");
      String projectName = (String)reqData.get("projectName");
      String projectDescription = (String)reqData.get("projectDescription");
      String taskName = (String)reqData.get("taskName");
      String taskDescription = (String)reqData.get("taskDescription");
      String subprojectName = (String)reqData.get("subprojectName");
      String subprojectDescription = (String)reqData.get("subprojectDescription");
      // The creator comes from the session, not the request, and serves as creator of tasks and
      // projects and as holder of the granted permissions.
      String creator = SessionUtils.getLoggedUserName();
      String executors = (String)reqData.get("executors");
      String plannedEndDate = (String)reqData.get("plannedEndDate");
      // mappings and subprojectMappings are themselves JSON texts, parsed later by getMapFromJson.
      String mappings = (String)reqData.get("mappings");
      String subprojectMappings = (String)reqData.get("subprojectMappings");
      String subprojectType = (String)reqData.get("subprojectType");
      String projectId = String.valueOf(reqData.get("projectId"));
      String processId = (String)reqData.get("processId");
      String activityId = (String)reqData.get("activityId");
      ServiceProvider serviceProvider = (ServiceProvider)PlusProjectBridge.getService(ServiceProvider.class);
      try {
        // Bridge services act as this user until the finally block clears the context; the clear
        // runs even when a step throws, so the user does not stay set for later work on the same
        // context.
        serviceProvider.getContext().setCurrentUser(creator);
        ProjectService projectService = (ProjectService)PlusProjectBridge.getService(ProjectService.class);
        PermissionService permissionService = (PermissionService)PlusProjectBridge.getService(PermissionService.class);
        TaskService taskService = (TaskService)PlusProjectBridge.getService(TaskService.class);
        ProjectTypeService projectTypeService = (ProjectTypeService)PlusProjectBridge.getService(ProjectTypeService.class);
        // The process name is the fallback project name, both for the lookup below and for naming
        // new projects that have no given name.
        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, new String[0]);
        String processName = process.getName();
        // Without caseList the task goes into one project found by name or newly created with no
        // parent; with caseList a main project and a subproject below it are handled.
        if (!StringUtils.hasText(caseList)) {
          Project existingProject = null;
          // The lookup uses subprojectName when it has text; processName is tried only when
          // subprojectName is blank, so a given but unmatched subprojectName goes straight to
          // creating a new project. Of several matches, the first returned is used.
          if (!org.apache.commons.lang.StringUtils.isBlank(subprojectName)) {
            CountedResult<Project> result = projectService.findByName(subprojectName);
            List<Project> projects = result.getData();
            if (projects.size() > 0)
              existingProject = projects.get(0); 
          } else if (org.apache.commons.lang.StringUtils.isBlank(subprojectName) || existingProject == null) {
            CountedResult<Project> result = projectService.findByName(processName);
            List<Project> projects = result.getData();
            if (projects.size() > 0)
              existingProject = projects.get(0); 
          } 
          if (existingProject != null) {
            // Adding to an existing project makes one task only, assigned to the first name in the
            // semicolon-separated executors; for example executors a;b gives executor a, and b is
            // not used here.
            TaskDefinition taskDefinition = taskService.createTaskDefinition(taskName, creator);
            taskDefinition.setParentProjectId(existingProject.getId());
            Task task = taskService.createTask(taskDefinition);
            UpdateTaskDefinition updateTaskDefinition = taskService.updateTaskDefinition(task.getId());
            updateTaskDefinition.setExecutorId(userService
                .getUser(executors.split(";")[0], new String[0]).getObjectId());
            updateTaskDefinition.setDescription(taskDescription);
            taskService.updateTask(updateTaskDefinition);
            // The task is activated right after its executor and description are saved, unlike
            // tasks made in createProject, which are not activated one by one.
            taskService.execute(task.getId(), TaskAction.ACTIVATE);
            setPlannedEndDate(task.getId(), plannedEndDate);
            // The creator gets the permission set on both the project and the new task; activity
            // documents are attached, then moved to the task by the document service.
            setProjectPermission(permissionService, existingProject.getId(), getUserObjectIdByUserName(creator));
            setTaskPermission(permissionService, task.getId(), getUserObjectIdByUserName(creator));
            copyDocuments(processId, activityId, existingProject.getId(), task.getId());
            rewriteDocumentsToTask(existingProject.getId(), task.getId());
          } else {
            // No match: a new top-level project is made with one task per executor, its indexes
            // taken from subprojectMappings.
            createProject(projectService, taskService, subprojectName, creator, 
                process.getName(), 
                subprojectType, 
                subprojectMappings, 
                processId, executors
                .toString().split(";"), taskName, taskDescription, subprojectDescription, null, serviceProvider, projectTypeService, activityId, plannedEndDate);
          } 
        } else {
          Project existingProject = null;
          // An explicit projectId picks the main project by id; findById takes the id as an int.
          if (StringUtils.hasText(projectId)) {
            Long projId = Long.valueOf(Long.parseLong(projectId));
            existingProject = projectService.findById(projId.intValue());
          } 
          if (existingProject == null) {
            // With no main project found, caseList is matched against existing project names; any
            // match means the case already has a project, nothing is created and the answer is
            // projectCreated false.
            List<Map<String, Object>> result = getPlusProjectDescAndNameByProjectName(caseList);
            if (result != null && result.size() > 0)
              projectExists = true; 
            if (!projectExists) {
              // The main project gets an empty taskName, so createProject makes no tasks for it;
              // its id becomes projectCreatedForCaseID and the parent of the subproject made next,
              // which carries the tasks.
              Project mainProject = createProject(projectService, taskService, projectName, creator, 
                  process.getName(), 
                  projectType, 
                  mappings, 
                  processId, executors.toString().split(";"), "", "", projectDescription, null, serviceProvider, projectTypeService, activityId, plannedEndDate);
              newCaseId = mainProject.getId();
              createProject(projectService, taskService, subprojectName, creator, 
                  process.getName(), 
                  subprojectType, 
                  subprojectMappings, 
                  processId, executors
                  .toString().split(";"), taskName, taskDescription, subprojectDescription, mainProject.getId(), serviceProvider, projectTypeService, activityId, plannedEndDate);
            } 
          } else {
            // Same name lookup as the branch without caseList: subprojectName if it has text,
            // otherwise processName.
            Project existingSubProject = null;
            if (!org.apache.commons.lang.StringUtils.isBlank(subprojectName)) {
              CountedResult<Project> result = projectService.findByName(subprojectName);
              List<Project> projects = result.getData();
              if (projects.size() > 0)
                existingSubProject = projects.get(0); 
            } else if (org.apache.commons.lang.StringUtils.isBlank(subprojectName) || existingSubProject == null) {
              CountedResult<Project> result = projectService.findByName(processName);
              List<Project> projects = result.getData();
              if (projects.size() > 0)
                existingSubProject = projects.get(0); 
            } 
            if (existingSubProject == null) {
              // No subproject matched, so a new one is created under the existing main project.
              createProject(projectService, taskService, subprojectName, creator, 
                  process.getName(), 
                  subprojectType, 
                  subprojectMappings, 
                  processId, executors
                  .toString().split(";"), taskName, taskDescription, subprojectDescription, existingProject.getId(), serviceProvider, projectTypeService, activityId, plannedEndDate);
            } else {
              TaskDefinition taskDefinition = taskService.createTaskDefinition(taskName, creator);
              taskDefinition.setParentProjectId(existingSubProject.getId());
              Task task = taskService.createTask(taskDefinition);
              UpdateTaskDefinition updateTaskDefinition = taskService.updateTaskDefinition(task.getId());
              updateTaskDefinition.setExecutorId(userService
                  .getUser(executors.split(";")[0], new String[0]).getObjectId());
              updateTaskDefinition.setDescription(taskDescription);
              taskService.updateTask(updateTaskDefinition);
              taskService.execute(task.getId(), TaskAction.ACTIVATE);
              setPlannedEndDate(task.getId(), plannedEndDate);
              // Project permissions go to the main project, while documents are copied and moved
              // for the matched subproject and its task.
              setProjectPermission(permissionService, existingProject.getId(), getUserObjectIdByUserName(creator));
              setTaskPermission(permissionService, task.getId(), getUserObjectIdByUserName(creator));
              copyDocuments(processId, activityId, existingSubProject.getId(), task.getId());
              rewriteDocumentsToTask(existingSubProject.getId(), task.getId());
            } 
          } 
        } 
      } finally {
        serviceProvider.getContext().clear();
      } 
      // projectExists is set only on the caseList path when a matching project name is found.
      if (projectExists) {
        respData.put("projectCreated", "false");
      } else {
        respData.put("projectCreatedForCaseID", Long.toString(newCaseId.longValue()));
        respData.put("projectCreated", "true");
      } 
    } catch (Exception ex) {
      respData.put("projectCreated", "false");
      log.error(ex.getMessage(), ex);
    } 
    return JSONObject.toJSONString(respData);
  }
  
  // Grants CREATE, EDIT, READ and the three document permissions one call at a time, passing null
  // as the third argument each time.
  private void setProjectPermission(PermissionService permissionService, Long projectId, Long userId) {
    permissionService.addProjectPermission(projectId, userId, null, Permission.CREATE);
    permissionService.addProjectPermission(projectId, userId, null, Permission.DOCUMENT_ADD);
    permissionService.addProjectPermission(projectId, userId, null, Permission.DOCUMENT_READ);
    permissionService.addProjectPermission(projectId, userId, null, Permission.DOCUMENT_REMOVE);
    permissionService.addProjectPermission(projectId, userId, null, Permission.EDIT);
    permissionService.addProjectPermission(projectId, userId, null, Permission.READ);
  }
  
  // Grants the same six permissions as setProjectPermission, on a task id.
  private void setTaskPermission(PermissionService permissionService, Long taskId, Long userId) {
    permissionService.addTaskPermission(taskId, userId, null, Permission.CREATE);
    permissionService.addTaskPermission(taskId, userId, null, Permission.DOCUMENT_ADD);
    permissionService.addTaskPermission(taskId, userId, null, Permission.DOCUMENT_READ);
    permissionService.addTaskPermission(taskId, userId, null, Permission.DOCUMENT_REMOVE);
    permissionService.addTaskPermission(taskId, userId, null, Permission.EDIT);
    permissionService.addTaskPermission(taskId, userId, null, Permission.READ);
  }
  
  // Creates a project and its tasks in one transaction, then, outside it, sets planned end dates,
  // copies and moves documents for each task, and activates the project. A null parentId makes a
  // top-level project, and an empty taskName creates no tasks. Otherwise one task is made per
  // entry of executors, all with the same name and description. Returns the project as given back
  // by updateProject.
  public static Project createProject(ProjectService projectService, TaskService taskService, String projectName, String creator, String processName, String projectType, String mappings, String processId, String[] executors, String taskName, String taskDescription, String description, Long parentId, ServiceProvider serviceProvider, ProjectTypeService projectTypeService, String activityId, String plannedEndDate) {
    // Task ids are gathered inside the callback for the steps that run after the transaction; the
    // list itself is never reassigned, so the anonymous class can add to it.
    List<Long> taksIds = new ArrayList<>();
    // If the callback throws, TransactionTemplate rolls back the project, its tasks and index
    // updates, and the exception reaches the caller.
    Project project = (Project)serviceProvider.getTransactionTemplate().execute(new TransactionCallback<Project>() {
          public Project doInTransaction(TransactionStatus status) {
            // The definition starts with an empty name, replaced below by projectName or, when
            // that is blank, by the process name.
            ProjectDefinition projectDefinition = projectService.createProjectDefinition("", creator);
            if (StringUtils.hasText(projectName)) {
              projectDefinition.setName(projectName);
            } else {
              projectDefinition.setName(processName);
            } 
            if (parentId != null)
              projectDefinition.setParentId(parentId); 
            projectDefinition.setDescription(description);
            // projectType is a symbol resolved through findBySymbol; only the returned type id is
            // stored on the definition.
            ProjectType type = projectTypeService.findBySymbol(projectType);
            projectDefinition.setTypeId(type.getId());
            Project project = projectService.createProject(projectDefinition);
            if (StringUtils.hasText(taskName))
              for (String executor : executors) {
                TaskDefinition taskDefinition = taskService.createTaskDefinition(taskName, creator);
                taskDefinition.setParentProjectId(project.getId());
                Task task = taskService.createTask(taskDefinition);
                taksIds.add(task.getId());
                UpdateTaskDefinition updateTaskDefinition = taskService.updateTaskDefinition(task.getId());
                // Each executor name is resolved to its user object id; executors a;b yields two
                // tasks, one for a and one for b.
                Long executorId = CreateNewTask.userService.getUser(executor, new String[0]).getObjectId();
                updateTaskDefinition.setExecutorId(executorId);
                updateTaskDefinition.setDescription(taskDescription);
                taskService.updateTask(updateTaskDefinition);
              }  
            // Once the tasks exist, the project is updated a second time, setting the description
            // again and copying index values from the process context.
            UpdateProjectDefinition updateProjectDefinition = projectService.updateProjectDefinition(project.getId());
            updateProjectDefinition.setDescription(description);
            CreateNewTask.copyIndexValues(mappings, processId, updateProjectDefinition);
            project = projectService.updateProject(updateProjectDefinition);
            return project;
          }
        });
    // These steps run after the transaction has committed, so a failure here leaves the committed
    // project and tasks in place.
    for (Long taskId : taksIds) {
      setPlannedEndDate(taskId.longValue(), plannedEndDate);
      // Copying documents is skipped when activityId is null; moving documents to the task still
      // runs.
      if (activityId != null)
        copyDocuments(processId, activityId, project.getId(), taskId); 
      rewriteDocumentsToTask(project.getId(), taskId);
    } 
    // The project is activated only after its tasks have end dates and documents.
    projectService.execute(project.getId(), ProjectAction.ACTIVATE);
    return project;
  }
  
  // mappings maps process context keys to project index names. For example {"amount":"IDX1"} with
  // a context where amount is 42 sets index IDX1 to 42, and a key absent from the context gives a
  // null index value. Blank mappings leave the indexes unchanged.
  private static void copyIndexValues(String mappings, String processId, UpdateProjectDefinition updateProjectDefinition) {
    if (StringUtils.hasText(mappings)) {
      Map<String, Object> indexMap = getMapFromJson(mappings);
      Map<String, Object> context = processService.getProcessContext(processId);
      Map<String, Object> indexes = new HashMap<>();
      for (String key : indexMap.keySet()) {
        Object fieldValue = context.get(key);
        indexes.put((String)indexMap.get(key), fieldValue);
      } 
      setProjectIndexes(indexes, updateProjectDefinition);
      log.debug("*** Przepisano indeksy: " + indexes);
    } 
  }
  
  // Any parse failure is logged and rethrown unchecked; inside createProject that rolls back the
  // transaction, and the endpoint then answers projectCreated false.
  private static Map<String, Object> getMapFromJson(String json) {
    ObjectMapper mapper = new ObjectMapper();
    TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};
    try {
      return (Map<String, Object>)mapper.readValue(json, typeRef);
    } catch (JsonParseException e) {
      log.error("*** Błąd parsowania mapy indeksów!");
      throw new RuntimeException(e);
    } catch (JsonMappingException e) {
      log.error("*** Błąd parsowania mapy indeksów!");
      throw new RuntimeException(e);
    } catch (IOException e) {
      log.error("*** Błąd parsowania mapy indeksów!");
      throw new RuntimeException(e);
    } 
  }
  
  // Long values from the process context are narrowed to int with intValue, so 42L is stored as
  // 42; other types pass through unchanged.
  private static void setProjectIndexes(Map<String, Object> indexes, UpdateProjectDefinition updateDef) {
    for (String key : indexes.keySet()) {
      Object value = indexes.get(key);
      if (value instanceof Long)
        value = ((Long)value).intValue(); 
      updateDef.setIndex(new IndexValue(key, value));
    } 
  }
  
  // Collects the file id of every document on the given process activity and attaches them all in
  // one addDocument call; with no documents the document service is not called.
  private static void copyDocuments(String processId, String activityId, Long projectId, Long taskId) {
    List<WfDocument> documents = documentFinder.getDocumentsFromActivity(processId, activityId, new String[0]);
    List<Long> fileIds = new ArrayList<>();
    for (WfDocument document : documents)
      fileIds.add(Long.valueOf(document.getFile().getId())); 
    if (!fileIds.isEmpty()) {
      DocumentService documentService = (DocumentService)PlusProjectBridge.getService(DocumentService.class);
      documentService.addDocument(fileIds, projectId, taskId);
    } 
  }
  
  // Passes the project and task ids to rewriteDocuments on the document service; every caller runs
  // it after copyDocuments, or in its place when copying is skipped.
  private static void rewriteDocumentsToTask(Long projectId, Long taskId) {
    DocumentService documentService = (DocumentService)PlusProjectBridge.getService(DocumentService.class);
    documentService.rewriteDocuments(projectId, taskId);
  }
  
  // Uses ilike, so the match ignores case and the name acts as a pattern in which % and _ are
  // wildcards. Returns rows of id and description; here it only decides whether any row exists.
  public static List<Map<String, Object>> getPlusProjectDescAndNameByProjectName(String projectName) {
    SQLFinder finder = FinderFactory.getSQLFinder();
    SQLBuilder builder = new SQLBuilder();
    builder.setQuery("select id, description from pm_mpp_project where name ilike :name");
    builder.setParameter("name", projectName);
    List<Map<String, Object>> projectDesc = finder.find(builder);
    return projectDesc;
  }
  
  // Resolves the session user's name to the object id used for permission grants.
  private Long getUserObjectIdByUserName(String userName) {
    UserFinder userFinder = FinderFactory.getUserFinder();
    User user = userFinder.findByUserName(userName, new String[0]);
    return user.getObjectId();
  }
  
  // A blank plannedEndDate leaves the task untouched. Otherwise Joda DateTime.parse reads the text
  // in ISO-8601 form and the value is written straight into pm_mpp_task by SQL, not through the
  // task service; unparsable text throws IllegalArgumentException.
  private static void setPlannedEndDate(long taskId, String plannedEndDate) {
    if (!org.apache.commons.lang.StringUtils.isBlank(plannedEndDate)) {
      Date date = DateTime.parse(plannedEndDate).toDate();
      QueryExecutor executor = CufComponentFactory.getQueryExecutor();
      DMLQuery query = new DMLQuery();
      query.setQuery("update pm_mpp_task set plannedenddate=:plannedenddate where id=:id");
      query.addParameter(new ParamValue("id", Long.valueOf(taskId), SqlTypes.LONG));
      query.addParameter(new ParamValue("plannedenddate", date, SqlTypes.DATE));
      executor.executeUpdate(query);
    } 
  }
}
