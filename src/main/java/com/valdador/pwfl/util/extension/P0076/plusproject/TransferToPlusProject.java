/*
 * Creates project records from a workflow process and links the process's documents to them.
 * Depending on the case list and the project id, it builds one project, or a main project plus a
 * subproject, or a subproject under an existing project. For each project it sets the type, copies
 * index values from the process context through a JSON key mapping, adds one task per executor,
 * attaches the process documents, activates the project and moves its documents onto its tasks.
 * The bridge context's current user is set to the creator at the start and cleared in a finally
 * block, so every bridge call in between runs as that user.
 */
package com.valdador.pwfl.util.extension.P0076.plusproject;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.plusprojectbridge.PlusProjectBridge;
import com.valdador.plusprojectbridge.model.project.IndexValue;
import com.valdador.plusprojectbridge.model.project.Project;
import com.valdador.plusprojectbridge.model.project.ProjectAction;
import com.valdador.plusprojectbridge.model.project.ProjectDefinition;
import com.valdador.plusprojectbridge.model.project.UpdateProjectDefinition;
import com.valdador.plusprojectbridge.model.projecttype.ProjectType;
import com.valdador.plusprojectbridge.model.task.Task;
import com.valdador.plusprojectbridge.model.task.TaskDefinition;
import com.valdador.plusprojectbridge.model.task.UpdateTaskDefinition;
import com.valdador.plusprojectbridge.service.DocumentService;
import com.valdador.plusprojectbridge.service.ProjectService;
import com.valdador.plusprojectbridge.service.ProjectTypeService;
import com.valdador.plusprojectbridge.service.ServiceProvider;
import com.valdador.plusprojectbridge.service.TaskService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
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
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.util.StringUtils;

/**
 * @ToolAgentClass(setoriginator=true, ignorestatus=true)
 */
public class TransferToPlusProject {

	/**
	 * Looked up once, when the class loads, and shared by every call of execute and the helpers.
	 */
	private static final ProcessService processService = ServiceFactory.getProcessService();
	private static final UserService userService = ServiceFactory.getUserService();
	private static final DocumentFinder documentFinder = FinderFactory.getDocumentFinder();

	private static final Logger logger = LoggerFactory.getLogger(TransferToPlusProject.class);

	/**
	 * @param projectType
	 * @ToolAgentParam(formalparam="projectType", actualparament="project_type",
	 *                 fieldtype="NONE")
	 *
	 * @param caseList
	 * @ToolAgentParam(formalparam="caseList", actualparament="case_list",
	 *                 fieldtype="NONE")
	 *
	 * @param projectName
	 * @ToolAgentParam(formalparam="projectName", actualparament="project_name",
	 *                 fieldtype="NONE")
	 *
	 * @param projectDescription
	 * @ToolAgentParam(formalparam="projectDescription",
	 *                 actualparament="project_description", fieldtype="NONE")
	 *
	 * @param taskName
	 * @ToolAgentParam(formalparam="taskName", actualparament="task_name",
	 *                 fieldtype="NONE")
	 *
	 * @param subprojectName
	 * @ToolAgentParam(formalparam="subprojectName", actualparament="subproject_name",
	 *                 fieldtype="NONE")
	 *
	 * @param subprojectDescription
	 * @ToolAgentParam(formalparam="subprojectDescription",
	 *                 actualparament="subproject_description", fieldtype="NONE")
	 *
	 * @param creator
	 * @ToolAgentParam(formalparam="creator", actualparament="creator",
	 *                 fieldtype="NONE")
	 *
	 * @param executors
	 * @ToolAgentParam(formalparam="executors", actualparament="executors",
	 *                 fieldtype="NONE")
	 *
	 * @param mappings
	 * @ToolAgentParam(formalparam="mappings", actualparament="mappings",
	 *                 fieldtype="NONE")
	 *
	 * @param subprojectMappings
	 * @ToolAgentParam(formalparam="subprojectMappings",
	 *                 actualparament="subproject_mappings", fieldtype="NONE")
	 *
	 * @param subprojectType
	 * @ToolAgentParam(formalparam="subprojectType", actualparament="subproject_type",
	 *                 fieldtype="NONE")
	 *
	 * @param projectId
	 * @ToolAgentParam(formalparam="projectId", actualparament="project_id",
	 *                 fieldtype="NONE")
	 *
	 * @param processId
	 * @ToolAgentParam(formalparam="processId", actualparament="process_id",
	 *                 fieldtype="NONE")
	 */
	public static void execute(AppParameter projectType, AppParameter caseList, AppParameter projectName,
			AppParameter projectDescription, AppParameter taskName, AppParameter subprojectName,
			AppParameter subprojectDescription, AppParameter creator, AppParameter executors, AppParameter mappings,
			AppParameter subprojectMappings, AppParameter subprojectType, AppParameter projectId,
			AppParameter processId) {
		// Fetched before the try so that the finally block can always reach the same provider to
		// clear its context.
		final ServiceProvider serviceProvider = PlusProjectBridge.getService(ServiceProvider.class);
		try {
			// The creator parameter must hold a String; any other type throws ClassCastException
			// before any project work starts.
			serviceProvider.getContext().setCurrentUser((String) creator.the_value);

			ProjectService projectService = PlusProjectBridge.getService(ProjectService.class);
			TaskService taskService = PlusProjectBridge.getService(TaskService.class);
			ProjectTypeService projectTypeService = PlusProjectBridge.getService(ProjectTypeService.class);

			// Only the process name is used, as the project name when the given name has no text.
			Process process = processService.getProcess((String) processId.the_value);

			// A case list that is null, empty or only whitespace means a single project is built
			// from the subproject parameters, with no parent. Any text takes the parent-project
			// path below.
			if (!StringUtils.hasText((String) caseList.the_value)) {
				// Executors come as one ';'-separated value, so "u1;u2" gives two tasks named
				// taskName. A null executors value throws NullPointerException at toString.
				Project project = createProject(projectService, taskService, (String) subprojectName.the_value,
						(String) creator.the_value, process.getName(), (String) subprojectType.the_value,
						(String) subprojectMappings.the_value, (String) processId.the_value,
						executors.the_value.toString().split(";"), (String) taskName.the_value,
						(String) subprojectDescription.the_value, null, serviceProvider, projectTypeService);
				// By now createProject has already attached the process documents and activated
				// the project.
				rewriteDocumentsToTask(project.getId());
			} else {
				// The project id must arrive as a Long; a null value throws at intValue, because
				// findById takes an int.
				final Long projId = (Long) projectId.the_value;
				Project existingProject = projectService.findById(projId.intValue());
				// With no project under that id, a main project is made first so that the
				// subproject can take its id as parent.
				if (existingProject == null) {
					// The empty task name fails the hasText check in createProject, so the main
					// project gets no tasks.
					Project mainProject = createProject(projectService, taskService, (String) projectName.the_value,
							(String) creator.the_value, process.getName(), (String) projectType.the_value,
							(String) mappings.the_value, (String) processId.the_value,
							executors.the_value.toString().split(";"), "", (String) projectDescription.the_value, null,
							serviceProvider, projectTypeService);
					rewriteDocumentsToTask(mainProject.getId());

					// Same arguments as the single-project branch, except that the parent id is
					// the newly created main project's id.
					Project subProject = createProject(projectService, taskService, (String) subprojectName.the_value,
							(String) creator.the_value, process.getName(), (String) subprojectType.the_value,
							(String) subprojectMappings.the_value, (String) processId.the_value,
							executors.the_value.toString().split(";"), (String) taskName.the_value,
							(String) subprojectDescription.the_value, mainProject.getId(), serviceProvider,
							projectTypeService);
					rewriteDocumentsToTask(subProject.getId());
				} else {
					// An existing project only receives a new subproject beneath it; its own data
					// is not changed here.
					Project subProject = createProject(projectService, taskService, (String) subprojectName.the_value,
							(String) creator.the_value, process.getName(), (String) subprojectType.the_value,
							(String) subprojectMappings.the_value, (String) processId.the_value,
							executors.the_value.toString().split(";"), (String) taskName.the_value,
							(String) subprojectDescription.the_value, existingProject.getId(), serviceProvider,
							projectTypeService);
					rewriteDocumentsToTask(subProject.getId());
				}
			}
		} finally {
			// Runs on success and on any exception, so the creator does not stay set as the
			// bridge's current user afterwards.
			serviceProvider.getContext().clear();
		}
	}

	/**
	 * Definition, type lookup, project creation, tasks, description and index values all run in
	 * one transaction-template callback. Copying documents and activating run after the callback
	 * returns, so they use the committed project's id.
	 */
	private static Project createProject(ProjectService projectService, TaskService taskService, String projectName,
			String creator, String processName, String projectType, String mappings, String processId,
			String[] executors, String taskName, String description, Long parentId,
			ServiceProvider serviceProvider, ProjectTypeService projectTypeService) {
		Project project = serviceProvider.getTransactionTemplate().execute(new TransactionCallback<Project>() {
			@Override
			public Project doInTransaction(TransactionStatus status) {
				// The definition starts with an empty name. It then takes projectName if that has
				// text, or otherwise the process name.
				ProjectDefinition projectDefinition = projectService.createProjectDefinition("", creator);
				if (StringUtils.hasText(projectName)) {
					projectService.createProjectDefinition(projectName, creator);
					projectDefinition.setName(projectName);
				} else {
					projectDefinition = projectService.createProjectDefinition(processName, creator);
					projectDefinition.setName(processName);
				}
				if (parentId != null) {
					projectDefinition.setParentId(parentId);
				}

				// The type symbol must match a project type; if findBySymbol returns null, getId
				// throws and the transaction does not commit.
				ProjectType type = projectTypeService.findBySymbol(projectType);
				projectDefinition.setTypeId(type.getId());

				Project project = projectService.createProject(projectDefinition);
				if (StringUtils.hasText(taskName)) {
					// Each executor gets its own task, all with the same name. The task is created
					// first and then updated to set its executor, whose id comes from looking up
					// the executor string as a user.
					for (String executor : executors) {
						TaskDefinition taskDefinition = taskService.createTaskDefinition(taskName, creator);
						taskDefinition.setParentProjectId(project.getId());
						Task task = taskService.createTask(taskDefinition);
						UpdateTaskDefinition updateTaskDefinition = taskService.updateTaskDefinition(task.getId());
						updateTaskDefinition.setExecutorId(userService.getUser(executor).getObjectId());
						taskService.updateTask(updateTaskDefinition);
					}
				}

				// The update definition is taken from the created project. The description is set
				// only when non-empty, so an empty one leaves the project's description as it was.
				UpdateProjectDefinition updateProjectDefinition = projectService
						.updateProjectDefinition(project.getId());
				if (!StringUtils.isEmpty(description)) {
					updateProjectDefinition.setDescription(description);
				}

				copyIndexValues(mappings, processId, updateProjectDefinition);

				// The project returned by this update becomes the callback's result, and
				// createProject returns it after activation.
				project = projectService.updateProject(updateProjectDefinition);
				return project;
			}

		});
		copyDocuments(processId, project.getId());
		projectService.execute(project.getId(), ProjectAction.ACTIVATE);
		return project;
	}

	/**
	 * The mappings JSON maps process-context keys to project index names. For example
	 * {"kwota":"idx_kwota"} with a context value kwota=5L gives index idx_kwota=5. A key missing
	 * from the context yields a null index value. Blank mappings skip the whole step. Mapping
	 * values must be strings or the cast throws.
	 */
	private static void copyIndexValues(String mappings, String processId,
			UpdateProjectDefinition updateProjectDefinition) {
		if (StringUtils.hasText(mappings)) {
			Map<String, Object> indexMap = getMapFromJson(mappings);
			Map<String, Object> context = processService.getProcessContext(processId);
			Object fieldValue;
			Map<String, Object> indexes = new HashMap();
			for (String key : indexMap.keySet()) {
				fieldValue = context.get(key);
				indexes.put((String) indexMap.get(key), fieldValue);
			}

			setProjectIndexes(indexes, updateProjectDefinition);
			logger.debug("*** Przepisano indeksy: " + indexes);
		}
	}

	/**
	 * Parses the JSON into a HashMap. Any parse or mapping error is logged and rethrown as
	 * RuntimeException, which aborts the enclosing transaction callback in createProject.
	 */
	private static Map<String, Object> getMapFromJson(String json) {
		ObjectMapper mapper = new ObjectMapper();
		TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
		};
		try {
			return mapper.readValue(json, typeRef);
		} catch (JsonParseException e) {
			logger.error("*** Błąd parsowania mapy indeksów!");
			throw new RuntimeException(e);
		} catch (JsonMappingException e) {
			logger.error("*** Błąd parsowania mapy indeksów!");
			throw new RuntimeException(e);
		} catch (IOException e) {
			logger.error("*** Błąd parsowania mapy indeksów!");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Long values are narrowed with intValue, so 5L becomes 5, and values beyond int range wrap
	 * around. Values of any other type are passed through unchanged.
	 */
	private static void setProjectIndexes(Map<String, Object> indexes, UpdateProjectDefinition updateDef) {
		for (String key : indexes.keySet()) {
			Object value = indexes.get(key);
			if (value instanceof Long) {
				value = ((Long) value).intValue();
			}
			updateDef.setIndex(new IndexValue(key, value));
		}
	}

	/**
	 * Gathers the file id of every document attached to the process and adds them to the project
	 * in one call. When the process has no documents, the document service is never called.
	 */
	private static void copyDocuments(String processId, Long projectId) {
		List<WfDocument> documents = documentFinder.getDocumentsFromProcess(processId);
		List<Long> fileIds = new ArrayList<Long>();
		for (WfDocument document : documents) {
			fileIds.add(document.getFile().getId());
		}
		if (!fileIds.isEmpty()) {
			DocumentService documentService = PlusProjectBridge.getService(DocumentService.class);
			documentService.addDocument(fileIds, projectId, null);
		}
	}

	/**
	 * Finds the tasks whose parent_project is this project and calls rewriteDocuments once per
	 * task. A project without tasks, such as a main project created with an empty task name, gets
	 * no calls.
	 */
	private static void rewriteDocumentsToTask(Long projectId) {
		DocumentService documentService = PlusProjectBridge.getService(DocumentService.class);
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery("select id from pm_mpp_task where parent_project = :project_id");
		builder.setParameter("project_id", projectId);
		builder.addScalar("id", StandardBasicTypes.LONG);
		List<Map<String, Object>> taskIds = finder.find(builder);
		for (Map<String, Object> task : taskIds) {
			documentService.rewriteDocuments(projectId, (Long) task.get("id"));
		}
	}

}
