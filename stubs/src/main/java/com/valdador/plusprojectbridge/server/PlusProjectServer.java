// Stand-in for the project-management server's REST API that PlusProjectClient calls (login and the plugin's project, task and document endpoints), over the bridge's pm_mpp_* tables.
package com.valdador.plusprojectbridge.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valdador.plusprojectbridge.PlusProjectBridge;
import com.valdador.plusprojectbridge.model.project.IndexValue;
import com.valdador.plusprojectbridge.model.project.ProjectAction;
import com.valdador.plusprojectbridge.model.project.ProjectDefinition;
import com.valdador.plusprojectbridge.model.project.UpdateProjectDefinition;
import com.valdador.plusprojectbridge.model.task.TaskDefinition;
import com.valdador.plusprojectbridge.model.task.UpdateTaskDefinition;
import com.valdador.plusprojectbridge.service.DocumentService;
import com.valdador.plusprojectbridge.service.ProjectService;
import com.valdador.plusprojectbridge.service.ServiceProvider;
import com.valdador.plusprojectbridge.service.TaskService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Component
public class PlusProjectServer implements InitializingBean, DisposableBean {

    /** The port of the stand-in when it starts with the program; empty: it does not start. */
    public static final String PORT_SETTING = "PlusProject.StandIn.Port";

    private static final String API = "/plugin/com.valdador.plugin-plusproject";

    private static final String USER_COOKIE = "PLUSPROJECT_USER";

    private static final Logger log = Logger.getLogger(PlusProjectServer.class);

    private final ObjectMapper mapper = new ObjectMapper();

    private HttpServer server;

    @Override
    public void afterPropertiesSet() throws IOException {
        String port = Shark.getInstance().getProperties().getProperty(PORT_SETTING);
        if (StringUtils.isNotBlank(port)) {
            start(Integer.parseInt(port.trim()));
        }
    }

    /** Listens on localhost at the port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/authentication/login", this::login);
        server.createContext(API, this::api);
        server.start();
        log.info("Project-management server stand-in on port " + server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    @Override
    public void destroy() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        String userName = form(exchange.getRequestURI().getRawQuery()).getFirst("userName");
        exchange.getResponseHeaders().add("Set-Cookie", USER_COOKIE + "=" + userName + "; Path=/");
        respond(exchange, 200, "text/plain", userName);
    }

    private void api(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(API.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        ServiceProvider serviceProvider = PlusProjectBridge.getService(ServiceProvider.class);
        try {
            serviceProvider.getContext().setCurrentUser(loggedUser(exchange));
            Object result = serviceProvider.getTransactionTemplate().execute(status -> handle(method, path, body));
            respond(exchange, 200, "application/json", mapper.writeValueAsString(result));
        } catch (UnsupportedOperationException e) {
            respond(exchange, 404, "text/plain", method + " " + path);
        } catch (RuntimeException e) {
            log.error("Project-management request failed: " + method + " " + path, e);
            respond(exchange, 500, "text/plain", String.valueOf(e.getMessage()));
        } finally {
            serviceProvider.getContext().clear();
        }
    }

    @SuppressWarnings("unchecked")
    private Object handle(String method, String path, String body) {
        ProjectService projectService = PlusProjectBridge.getService(ProjectService.class);
        TaskService taskService = PlusProjectBridge.getService(TaskService.class);
        String user = PlusProjectBridge.getService(ServiceProvider.class).getContext().getCurrentUser();
        String route = method + " " + path.replaceFirst("/\\d+$", "/{id}");
        switch (route) {
            case "POST /projects": {
                MultiValueMap<String, String> form = form(body);
                ProjectDefinition definition = projectService.createProjectDefinition(form.getFirst("projectName"), user);
                definition.setTypeId(Long.valueOf(form.getFirst("projectTypeId")));
                return projectService.createProject(definition);
            }
            case "PUT /projects": {
                Map<String, Object> json = json(body);
                UpdateProjectDefinition definition = projectService.updateProjectDefinition(((Number) json.get("id")).longValue());
                for (Map<String, Object> index : (List<Map<String, Object>>) json.get("indexes")) {
                    definition.setIndex(new IndexValue((String) index.get("symbol"), index.get("value")));
                }
                return projectService.updateProject(definition);
            }
            case "POST /projects/actions/{id}": {
                long id = Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
                projectService.execute(id, ProjectAction.valueOf(form(body).getFirst("action")));
                return projectService.findById((int) id);
            }
            case "POST /tasks": {
                MultiValueMap<String, String> form = form(body);
                TaskDefinition definition = taskService.createTaskDefinition(form.getFirst("taskName"), user);
                definition.setParentProjectId(Long.valueOf(form.getFirst("parentProjectId")));
                return taskService.createTask(definition);
            }
            case "PUT /tasks": {
                Map<String, Object> json = json(body);
                UpdateTaskDefinition definition = taskService.updateTaskDefinition(((Number) json.get("id")).longValue());
                definition.setExecutorId(((Number) json.get("executorId")).longValue());
                taskService.updateTask(definition);
                return null;
            }
            case "POST /documents/attach": {
                MultiValueMap<String, String> form = form(body);
                List<String> fileIds = form.getOrDefault("fileIds", List.of());
                PlusProjectBridge.getService(DocumentService.class).addDocument(
                        fileIds.stream().map(Long::valueOf).collect(Collectors.toList()), Long.valueOf(form.getFirst("projectId")), null);
                return null;
            }
            default:
                throw new UnsupportedOperationException(route);
        }
    }

    private Map<String, Object> json(String body) {
        try {
            return mapper.readValue(body, Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static MultiValueMap<String, String> form(String encoded) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        for (String pair : StringUtils.split(StringUtils.defaultString(encoded), '&')) {
            String[] nameValue = pair.split("=", 2);
            form.add(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static String loggedUser(HttpExchange exchange) {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith(USER_COOKIE + "=")) {
                    return cookie.substring(USER_COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
