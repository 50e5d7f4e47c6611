/*
 * Serves form endpoints under /form. It returns a form definition for a process activity and runs
 * an autoupdate by forwarding a wrapped request to a custom servlet. It then maps the XML items
 * that servlet writes back onto destination variables. It also loads data chooser pages, either
 * through the component caller or by invoking a chooser class by name, and lists form scripts from
 * the web application's external scripts folder. The autoupdate path always runs convertParams,
 * then executeAutoUpdate, then parseAutoUpdateXml.
 */
package com.valdador.pwfl.web.controller.api.workflow.form;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.script.ScriptHelper;
import com.valdador.pwfl.util.script.ScriptType;
import com.valdador.pwfl.web.dto.workflow.form.AutoUpdateDto;
import com.valdador.pwfl.web.dto.workflow.form.DataChooserParams;
import com.valdador.pwfl.web.jsonp.RequestWrapper;
import com.valdador.pwfl.web.jsonp.ResponseWrapper;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.AutoUpdate;
import com.valdador.pwfl.workflow.form.Form;
import com.valdador.pwfl.workflow.form.FormService;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserCaller;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Controller("apiFormController")
@RequestMapping("/form")
public class FormController {

    private static final Logger log = LoggerFactory.getLogger(FormController.class);

    /**
     * Resolved against the web application root through ServletContext.getRealPath before being
     * handed to the script helper.
     */
    private final String SCRIPTS_ROOT = "scripts/external/";

    @Autowired
    private FormService formService;

    @Autowired
    private ScriptHelper scriptHelper;

    @Autowired
    private ServletContext ctx;

    @Autowired
    private DataChooserCaller dataChooserCaller;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public Form getForm(@RequestParam String processId, @RequestParam String activityId)
            throws Exception {
        Form form = formService.getForm(processId, activityId);
        return form;
    }

    @RequestMapping("autoupdate")
    @ResponseBody
    public Map<String, Object> getAutoUpdate(@RequestBody AutoUpdateDto autoUpdate,
                                             HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException, SAXException,
            ParserConfigurationException {

        AutoUpdate autoUpdateDefinition = autoUpdate.getAutoUpdate();
        Map<String, Object> dataSources = autoUpdate.getVariables();

        // The wrappers let this controller add request parameters and read back what the forwarded
        // servlet writes.
        RequestWrapper reqWrapper = new RequestWrapper(req);
        ResponseWrapper respWrapper = new ResponseWrapper(resp);

        // Must run before the forward, or the target servlet would not see the data source values
        // as parameters.
        convertParams(autoUpdateDefinition, dataSources, reqWrapper);
        String xml = executeAutoUpdate(autoUpdateDefinition.getTaskName(), reqWrapper,
                respWrapper);

        // The destination list is matched to the returned items by position, not by name.
        Map<String, Object> map = parseAutoUpdateXml(xml, autoUpdateDefinition.getDestination());
        return map;
    }

    private Map<String, Object> parseAutoUpdateXml(String xml, List<String> destinations)
            throws ParserConfigurationException, SAXException, IOException {
        Map<String, Object> map = new HashMap<>();
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // no external entities are resolved while parsing the response
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setXIncludeAware(false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        // Trimming drops whitespace before an XML declaration, which the parser would otherwise
        // reject as content before the prolog.
        Document doc = dBuilder.parse(new InputSource(new StringReader(xml.trim())));
        doc.getDocumentElement().normalize();
        // Matches are in document order and include nested item elements at any depth.
        NodeList items = doc.getElementsByTagName("item");
        // The loop is driven by the destination count, so extra items are ignored and missing ones
        // give null; with three destinations and two items, the third destination maps to null.
        for (int i = 0; i < destinations.size(); i++) {
            String varId = destinations.get(i);
            Node node = items.item(i);
            if (node == null) {
                log.debug("Brak wartości dla zmiennej: {}", varId);
                map.put(varId, null);
            } else {
                // The text of the first child of the item's last child element is taken, so
                // <item><a>x</a><b>42</b></item> yields "42".
                String value = node.getLastChild().getFirstChild().getNodeValue();
                map.put(varId, value);
            }
        }
        return map;
    }

    private String executeAutoUpdate(String taskName, RequestWrapper reqWrapper,
                                     ResponseWrapper respWrapper)
            throws ServletException, IOException {
        // only a custom servlet is forwarded to, never another path of the application
        if (!taskName.matches("[\\w.$]+\\.customServlet")) {
            // matches must cover the whole name, so "com.x.Foo.customServlet" passes while a name
            // containing a slash fails.
            throw new ServletException("Autoupdate nie wskazuje servletu: " + taskName);
        }
        // The leading slash makes the dispatcher resolve the name from the context root rather
        // than relative to the current request path.
        RequestDispatcher rd = reqWrapper.getRequestDispatcher("/" + taskName);
        rd.forward(reqWrapper, respWrapper);
        // Read only after forward returns. The bytes are decoded as UTF-8 whatever encoding the
        // servlet declared.
        byte[] bytes = respWrapper.getData();
        String text = new String(bytes, "UTF-8");
        log.debug("odpowiedź autoupdate: " + text);
        return text;
    }

    private void convertParams(AutoUpdate definition, Map<String, Object> variables,
                               RequestWrapper req) {
        // The first source becomes "param" and later ones take their index, so three sources give
        // param, param1 and param2. A missing or null variable is sent as an empty string.
        int i = 0;
        for (String varId : definition.getDataSource()) {
            Object value = variables.get(varId);
            String text = value == null ? "" : value.toString();
            if (i == 0) {
                req.addParameter("param", text);
            } else {
                req.addParameter("param" + i, text);
            }
            i++;
        }
    }

    @RequestMapping(value = "datachooser", method = RequestMethod.POST)
    @ResponseBody
    public CountedResult<Map<String, String>> getDataChooserData(
            @RequestBody DataChooserParams params) throws Exception {

        CountedResult<Map<String, String>> result = new CountedResult<>();
        Map<String, String> customKeys = params.getCustomKeys();

        // The presence of a componentId key picks the component path; its own value is never read,
        // only the process, activity and variable ids.
        if (customKeys != null && customKeys.containsKey("componentId")) {
            String processId = customKeys.get("processId");
            String activityId = customKeys.get("activityId");
            String variableId = customKeys.get("variableId");
            // SortDirection.valueOf throws IllegalArgumentException for an order string that names
            // no constant, and NullPointerException for null.
            Pagination pagination = Pagination
                    .create(new Sorter(params.getOrderProperty(),
                            SortDirection.valueOf(params.getOrder())), params.getStart(),
                            params.getLimit());
            String query =
                    (String) params.getCriteria().get("GetDataChooserContentServlet_parameter_" +
                            "query");
            // Blank search text is turned into null, so the caller receives null rather than a
            // whitespace string.
            if (StringUtils.isBlank(query))
                query = null;
            ComponentQueryData queryData = new ComponentQueryData(pagination, query);
            DataChooserResult dcResult = dataChooserCaller
                    .call(variableId, processId, activityId, queryData, params.getContext());
            // Data and total both come from the same caller result.
            result.setData(dcResult.getData());
            result.setTotal(dcResult.getTotal());
        } else {
            // Loading with initialize set to false checks the type without running the class's
            // static initializers. A class that is not a DataChooser is rejected before any method
            // runs, and an unknown name throws ClassNotFoundException.
            if (!DataChooser.class.isAssignableFrom(Class.forName(params.getClassName(), false,
                    Thread.currentThread().getContextClassLoader()))) {
                throw new IllegalArgumentException("Klasa nie jest data chooserem: " + params.getClassName());
            }
            // Methods are looked up by name with explicit parameter types, int, int, String,
            // String, Map and Map, so the chooser class must declare exactly these signatures.
            PlusClassLoader classLoader = new PlusClassLoader();
            @SuppressWarnings("unchecked")
            List<Map<String, String>> data = (List<Map<String, String>>) classLoader
                    .executeClassMethod(
                            params.getClassName(), "getDataChooserResult",
                            new Object[]{params.getStart(), params.getLimit(),
                                    params.getOrderProperty(),
                                    params.getOrder(),
                                    params.getCriteria(), params.getCustomKeys()
                            },
                            new Class[]{int.class, int.class, String.class, String.class,
                                    Map.class, Map.class});
            // The total comes from a separate call with only the criteria and custom keys, so it
            // can count all matching rows rather than just the requested page. A null return would
            // fail on unboxing.
            int size = (Integer) classLoader.executeClassMethod(
                    params.getClassName(),
                    "getDataChooserResultSize", new Object[]{
                            params.getCriteria(),
                            params.getCustomKeys()
                    }, new Class[]{Map.class, Map.class});

            result.setData(data);
            result.setTotal(size);
        }
        return result;
    }

    @RequestMapping(value = "scripts", method = RequestMethod.GET)
    @ResponseBody
    public List<String> getFormScripts(String processId, String activityId,
                                       @RequestParam(required = true) ScriptType type) {
        // processId and activityId carry no annotation, so Spring binds them as optional request
        // parameters that may be null. type is required and converted from its name to the enum.
        return scriptHelper.getScripts(processId, activityId,
                ctx.getRealPath(SCRIPTS_ROOT), type);
    }

}
