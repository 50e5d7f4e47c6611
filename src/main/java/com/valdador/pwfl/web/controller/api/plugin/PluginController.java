/*
 * Exposes a JSON API under /plugins to install, update, list, read, delete, start and stop plugins
 * held by the injected PluginFramework. The two upload handlers copy the multipart file into a
 * temp file, act on it and delete it in a finally block. They build their JSON text with their own
 * ObjectMapper and send it under a text/html content type. Every successful change calls
 * auditSuccess, which stores two request-scope audit attributes. Failures caught in the handlers
 * are reported through the root cause's localized message, and two exception handlers turn
 * dependency and key-conflict exceptions into localized RestResult messages.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.PluginKeyConflictException;
import com.valdador.plugin.framework.PluginUnresolvedDependenciesException;
import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.config.PluginDescriptorReader;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.support.ajax.EntityRestResult;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.plugin.PluginInformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = "/plugins", produces = "application/json")
public class PluginController {

    private static final Logger log = LoggerFactory.getLogger(PluginController.class);

    /**
     * Only installPlugin and updatePlugin use this mapper, and each returns the serialized String
     * itself; the other endpoints leave serialization of their returned objects to Spring.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private PluginFramework framework;

    @Autowired
    private PluginDescriptorReader pluginDescriptorReader;

    @RequestMapping(value = "/install", method = RequestMethod.POST, produces = {"text/html;charset=UTF-8"})
    @ResponseBody
    public String installPlugin(@RequestParam MultipartFile file) throws IOException, InvalidPluginException {
        // The uploaded original name becomes the temp file prefix, and File.createTempFile rejects
        // prefixes shorter than three characters with IllegalArgumentException. This call sits
        // outside the try, so that error and any IOException reach the caller instead of becoming
        // a failure JSON.
        File temp = File.createTempFile(file.getOriginalFilename(), ".tmp");
        try {
            file.transferTo(temp);
            // Only the descriptor key is read first, so an upload whose key is already registered
            // returns the existing plugin instead of being installed again.
            String pluginKey = pluginDescriptorReader.readDescriptor(temp).getKey();
            Plugin plugin = framework.getPlugin(pluginKey);
            // Sent back to the client so it can tell a fresh install from a reuse of the existing
            // plugin.
            Boolean alreadyInstalled = plugin != null;
            if (alreadyInstalled) {
                log.debug("Plugin {} is already installed", pluginKey);
            } else {
                plugin = framework.installPlugin(temp);
            }
            // Runs on both paths, so uploading an already installed plugin is still audited as a
            // success.
            auditSuccess(plugin);
            PluginInstallationResult result = new PluginInstallationResult(true);
            result.setEntity(PluginInformation.convertFrom(plugin));
            result.setAlreadyInstalled(alreadyInstalled);
            return mapper.writeValueAsString(result);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            EntityRestResult<PluginInformation> result = new EntityRestResult<>(false);
            result.setMessage(errorMessage(rootCause(ex)));
            return mapper.writeValueAsString(result);
        } finally {
            // Runs after both the success and the failure response are built, and deleteQuietly
            // ignores any error while deleting.
            FileUtils.deleteQuietly(temp);
        }
    }


    @RequestMapping(value = "/{key}/update", method = RequestMethod.POST, produces = {"text/html;charset=UTF-8"})
    @ResponseBody
    public String updatePlugin(@PathVariable String key, @RequestParam MultipartFile file) throws IOException, InvalidPluginException {
        // An unknown key returns success=false with no message, before any temp file is created.
        Plugin plugin = framework.getPlugin(key);
        if (plugin == null) {
            return mapper.writeValueAsString(new EntityRestResult<>(false));
        }

        File temp = File.createTempFile(file.getOriginalFilename(), ".tmp");
        try {
            file.transferTo(temp);
            // The same Plugin instance is updated and then converted, so the response shows its
            // state after the update.
            plugin.update(temp);
            auditSuccess(plugin);
            EntityRestResult<PluginInformation> result = new EntityRestResult<>(true);
            result.setEntity(PluginInformation.convertFrom(plugin));
            return mapper.writeValueAsString(result);
        } catch (Exception e) {
            EntityRestResult<PluginInformation> result = new EntityRestResult<>(false);
            result.setMessage(errorMessage(rootCause(e)));
            return mapper.writeValueAsString(result);
        } finally {
            FileUtils.deleteQuietly(temp);
        }
    }

    @RequestMapping(value = "", method = RequestMethod.GET)
    @ResponseBody
    public List<PluginInformation> getPlugins() {
        // Every plugin the framework reports is converted in its iteration order, and an empty
        // framework gives an empty JSON array.
        List<PluginInformation> result = new ArrayList<>();
        Collection<Plugin> plugins = framework.getPlugins();
        for (Plugin plugin : plugins) {
            result.add(PluginInformation.convertFrom(plugin));
        }
        return result;
    }

    @RequestMapping(value = "/{key}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<PluginInformation> getPlugin(@PathVariable String key) {
        Plugin plugin = framework.getPlugin(key);
        if (plugin == null) {
            // An unknown key yields 404 with an empty body rather than a RestResult.
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }

        return new ResponseEntity<>(PluginInformation.convertFrom(plugin), HttpStatus.OK);
    }

    @RequestMapping(value = "/{key}", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult deletePlugin(@PathVariable String key) {
        // If the key is unknown, the result goes back without setSuccess being called. Exceptions
        // from uninstall are not caught here, so they reach Spring and, if their type matches, the
        // handlers below.
        RestResult result = new RestResult();
        Plugin plugin = framework.getPlugin(key);
        if (plugin != null) {
            plugin.uninstall();
            result.setSuccess(true);
            auditSuccess(plugin);
        }
        return result;
    }

    @RequestMapping(value = "/{key}/start", method = RequestMethod.POST)
    @ResponseBody
    public RestResult startPlugin(@PathVariable String key) {
        RestResult result = new RestResult();
        // Because start is inside this try, a PluginUnresolvedDependenciesException thrown by it
        // is reported here with the root cause message, not by handleConstraintException.
        try {
            Plugin plugin = framework.getPlugin(key);
            if (plugin != null) {
                plugin.start();
                result.setSuccess(true);

                auditSuccess(plugin);
            }
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(errorMessage(rootCause(e)));
        }
        return result;
    }

    private String errorMessage(Throwable exception) {
        // Returns whatever the throwable's getLocalizedMessage gives, which can be null when it
        // was created without a message.
        return exception.getLocalizedMessage();
    }

    /**
     * Walks getCause down to the deepest throwable. For example, a RuntimeException wrapping an
     * IOException that wraps a FileNotFoundException yields the FileNotFoundException.
     */
    private Throwable rootCause(Throwable sourceException) {
        Throwable rootException = sourceException;
        while (rootException.getCause() != null) {
            rootException = rootException.getCause();
        }
        return rootException;
    }

    @RequestMapping(value = "/{key}/stop", method = RequestMethod.POST)
    @ResponseBody
    public RestResult stopPlugin(@PathVariable String key) {
        // stop is not wrapped in try, so its exceptions reach Spring directly. An unknown key
        // returns the result without calling setSuccess.
        RestResult result = new RestResult();
        Plugin plugin = framework.getPlugin(key);
        if (plugin != null) {
            plugin.stop();
            result.setSuccess(true);
            auditSuccess(plugin);
        }
        return result;
    }

    /**
     * Must run on a thread bound to a request by Spring, because it writes to the current
     * RequestAttributes. For key "abc" the extra parameter is "pluginId=abc".
     */
    private void auditSuccess(Plugin plugin) {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        request.setAttribute("auditSuccess", true, RequestAttributes.SCOPE_REQUEST);
        request.setAttribute("auditExtraParam", "pluginId=" + plugin.getKey(), RequestAttributes.SCOPE_REQUEST);
    }

    /**
     * Receives only exceptions that escape a handler method; installPlugin, updatePlugin and
     * startPlugin catch everything inside their try blocks themselves.
     */
    @ExceptionHandler(PluginUnresolvedDependenciesException.class)
    @ResponseBody
    private RestResult handleConstraintException(PluginUnresolvedDependenciesException e) {
        log.error("Plugin has unresolved dependencies", e);
        return new RestResult(false, MessageHelper.getMessage("plugin.error.unresolved"));
    }

    @ExceptionHandler(PluginKeyConflictException.class)
    @ResponseBody
    private RestResult handlePluginKeyException(PluginKeyConflictException e) {
        log.error("", e);
        // The localized message takes two arguments, the exception's key and its conflicting key.
        return new RestResult(false, MessageHelper.getMessage("plugin.error.keyconflict", e.getKey(), e.getConflictKey()));
    }
}
