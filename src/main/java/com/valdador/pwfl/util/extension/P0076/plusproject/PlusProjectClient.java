package com.valdador.pwfl.util.extension.P0076.plusproject;

import com.valdador.pwfl.administration.user.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Client for the PlusProject plugin REST API. Each instance resolves the base URL and logs in
 * during construction.
 */
public class PlusProjectClient {

	private static final Logger log = LoggerFactory.getLogger(PlusProjectClient.class);

	/**
	 * These are static and rewritten by every constructor, so all instances share the last
	 * resolved address.
	 */
	private static String BASE_URL;
	private static String API_BASE;
	
	private String userName = "admin";
	private String password = "<PASSWORD>";

	private RestTemplate restTemplate;
	
	public PlusProjectClient() throws IOException {
		this.restTemplate = new RestTemplate();

		// The form converter is put first, so MultiValueMap bodies are sent as form data.
		restTemplate.getMessageConverters().add(0, new FormHttpMessageConverter());
       
		HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
		// 60000 ms is 60 seconds, for both reading and connecting.
		httpRequestFactory.setReadTimeout(60000);
		httpRequestFactory.setConnectTimeout(60000);
		restTemplate.setRequestFactory(httpRequestFactory);

		// The URL must be resolved before login, because login builds its address from BASE_URL.
		getUrl();
		login(restTemplate);
	
	}	
	
	private static void getUrl() throws MalformedURLException {
		//Obiekt klasy Shark umozliwia obsluge metod i parametrow silnika WorkFlow
		String baseUrl = Shark.getInstance().getProperties().getProperty("HTTPLink");
		URL url = new URL(baseUrl);
		BASE_URL = new URL(
				url.getProtocol(), 
				url.getHost(), 
				url.getPort(), 
				url.getFile()
		).toString();

		API_BASE = BASE_URL + "/plugin/com.valdador.plugin-plusproject";
		log.debug("Adres URL wykorzystywany przez PlusProject REST API: " + API_BASE);
	}
	
	/**
	 * Tworzy projekt
	 * @param name nazwa projektu
	 * @param type id typy projektu
	 * @return projekt
	 */
	public Project createProject(String name, Long type) {
		// Both arguments are checked before any request is sent, and an IllegalArgumentException
		// is thrown on failure.
		Assert.hasText(name, "Project name must not be empty");
		Assert.notNull(type, "Project type must not be null");
		MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
		body.add("projectName", name);
		body.add("projectTypeId", type.toString());
		HttpEntity<?> entity = new HttpEntity<MultiValueMap<String, String>>(body, null);

		log.debug("Tworzę projekt o nazwie " + name + 
				" należący do typu projektów o id: " + type);
		String action = API_BASE + "/projects";
		Project project = restTemplate.postForObject(action, entity, Project.class);
		log.debug("Utworzony projekt: " + project);

		return project;
	}
	
	/**
	 * Definiuje indeksy dla istniejącego projektu
	 * TODO: uproscic - samo project id powinno wystarczyc
	 * @param project projekt 
	 * @param indexes indeksy do ustawienia
	 */
	public void setProjectIndexes(Project project, Map<String, Object> indexes) {
		setProjectIndexes(project.getId(), indexes);
	}
	
	/**
	 * Definiuje indeksy dla istniejącego projektu
	 * @param projectId id projektu
	 * @param indexes indeksy do ustawienia
	 */
	public void setProjectIndexes(Long projectId, Map<String, Object> indexes) {
		// Each entry becomes a symbol/value pair. For example, {"calk":123} becomes
		// [{"symbol":"calk","value":123}]. An empty map sends an empty list.
		List<Map<String, Object>> newIndexes = new ArrayList<>();
		for(String indexName : indexes.keySet()) {
			Map<String, Object> index = new HashMap<>();
			index.put("symbol", indexName);
			index.put("value", indexes.get(indexName));
			newIndexes.add(index);
		}
		Map<String, Object> project = new HashMap<>();
		project.put("id", projectId);
		project.put("indexes", newIndexes);
		
		// The response body is ignored, and the log shows the request that was sent.
		restTemplate.put(API_BASE + "/projects", project);
		log.debug("Projekt z nowododanymi indeksami: " + project);
	}
	
	/**
	 * Otwiera i przypisuje zadanie
	 * @param project projekt, do ktorego ma byc przypisane zadanie
	 * @param taskName nazwa zadania
	 * @param executor wykonawca zadania
	 * @return task zadanie
	 */
	public Task createTask(Project project, String taskName, User executor) {
		return createTask(project.getId(), taskName, executor);
	}
	
	/**
	 * Otwiera i przypisuje zadanie
	 * @param projectId id projektu, do ktorego ma byc przypisane zadanie
	 * @param taskName nazwa zadania
	 * @param executor wykonawca zadania
	 * @return task zadanie
	 */
	public Task createTask(Long projectId, String taskName, User executor) {
		MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
		body.add("taskName", taskName);
		body.add("parentProjectId", projectId.toString());
		HttpEntity<?> entity = new HttpEntity<MultiValueMap<String, String>>(body, null);
		String action = API_BASE + "/tasks";
		// This takes two requests: one creates the task and a second PUT assigns the executor. If
		// the second fails, the task stays without an executor.
		Task task = restTemplate.postForObject(action, entity, Task.class);
		log.debug("Utworzone zadanie: " + task);
		Map<String, Object> users = new HashMap<>();
		users.put("id", task.getId());
		// The executor must not be null, or this line throws after the task already exists.
		users.put("executorId", executor.getObjectId());
		restTemplate.put(action, users);
		
		return task;
	}
	
	/**
	 * Dodanie załącznika z archiwum do zadania
	 * @param projectId id projektu
	 * @param archiveFiles zalaczniki
	 */
	public void copyDocuments(Long projectId, List<Long> archiveFiles) {
		MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
		// The fileIds field repeats once per id. An empty list sends only projectId.
		for (Long id : archiveFiles) {
			body.add("fileIds", id.toString());
		}
		
		body.add("projectId", projectId.toString());
		String action = API_BASE + "/documents/attach";
		HttpEntity<?> entity = new HttpEntity<MultiValueMap<String, String>>(body,null);
		
		restTemplate.postForEntity(action, entity, String.class);
		log.debug("Dodano dokumenty o identyfikatorach: " + archiveFiles);
	}
	
	/**
	 * Aktywacja utworzonego projektu
	 * @param projectId id projektu
	 * @return project zaktualizowany projekt
	 */
	public Project activateProject(Long projectId) {
		MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
		body.add("action", "ACTIVATE");
		HttpEntity<?> entity = new HttpEntity<MultiValueMap<String, String>>(body, null);
		// The project id goes into the path, and the action name goes in the form body.
		String action = API_BASE + "/projects/actions/"+ projectId.toString();
		Project project = restTemplate.postForObject(action, entity, Project.class);
		log.debug("Aktywowany projekt: " + project);
		return project;
	}
	
	/**
	 * Aktywacja utworzonego zadania
	 * @param taskId id zadanienia
	 * @return task aktywowane zadanie
	 */
	public Task activateTask(Long taskId) {
		MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
		body.add("action", "ACTIVATE");
		HttpEntity<?> entity = new HttpEntity<MultiValueMap<String, String>>(body, null);
		String action = API_BASE + "/tasks/actions/"+ taskId.toString();
		Task task = restTemplate.postForObject(action, entity, Task.class);
		log.debug("Aktywowane zadanie: " + task);
		return task;
	}
	
	private void login(RestTemplate client) throws IOException {
		Map<String, String> params = new HashMap<>();
		params.put("userName", userName);
		params.put("password", password);

		// The credentials are filled into the query string from the params map.
		String auth = "/api/authentication/login?userName={userName}&password={password}";
		String username = client.getForObject(BASE_URL + auth, String.class, params);
		log.debug("Zalogowano: " + username);
	}
}
