/*
 * Offers JSON endpoints under /system/parameters to list parameter categories and parameters,
 * update several parameters in one request, create one and delete one. The session attribute
 * "username" controls visibility: only the exact value "admin" sees or updates hidden parameters.
 * Reads of categories go through SystemParameterFinder, and single lookups and all writes go
 * through SystemParameterService. The writing endpoints record auditSuccess and auditExtraParam on
 * the request, with auditExtraParam built from addAuditParam entries of the form name=value
 * followed by the @AUDIT_PARAM@ marker.
 */
package com.valdador.pwfl.web.controller.api.system;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.ImmutableSystemParameters;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterNotExists;
import com.valdador.pwfl.administration.system.CategoryDto;
import com.valdador.pwfl.administration.system.ComboValueDto;
import com.valdador.pwfl.administration.system.SystemParameterDto;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.util.JsonMessage;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/system/parameters")
public class SystemParameterController {

    private final static Logger log = LoggerFactory.getLogger(SystemParameterController.class);

    @Autowired
    private SystemParameterService paramService;

    @Autowired
    private SystemParameterFinder paramFinder;


    @ResponseBody
    @RequestMapping(value = "all", method = RequestMethod.GET)
    public List<CategoryDto> getAll(HttpSession session) {
        // The session must hold a username, because equals is called on it. The comparison is
        // exact and case-sensitive.
        String username = (String) session.getAttribute("username");
        boolean showHiddenParameters = username.equals("admin");
        List<Category> categories = paramFinder.getAllCategories(new String[]{"systemParameters"});
        // Categories are converted to DTOs first, so hidden parameters are removed from the DTO
        // lists and not from the Category objects. Then each category's parameters are sorted, and
        // the categories are sorted by their own natural order.
        return categories
                .stream()
                .map(category -> CategoryDto.create(category))
                .peek(category -> category.getSystemParameters().removeIf(parameter -> !showHiddenParameters && parameter.isHidden()))
                .peek(category -> Collections.sort(category.getSystemParameters()))
                .sorted()
                .collect(Collectors.toList());
    }

    @ResponseBody
    @RequestMapping(value = "category", method = RequestMethod.GET)
    public List<SystemParameterDto> getParameters(String category, HttpSession session) {
        String username = (String) session.getAttribute("username");
        boolean showHiddenParameters = username.equals("admin");
        List<SystemParameter> parameters = paramFinder.findByCategory(category);
        // Here hidden parameters are filtered out before conversion, and the resulting DTOs are
        // sorted by their natural order.
        return parameters
                .stream()
                .filter(parameter -> showHiddenParameters || !parameter.isHidden())
                .map(parameter -> SystemParameterDto.create(parameter))
                .sorted()
                .collect(Collectors.toList());
    }

    @ResponseBody
    @RequestMapping(value = "update/multiple", method = RequestMethod.POST)
    public JsonMessage updateParameters(@RequestBody List<SystemParameterDto> systemParameters, HttpServletRequest request, HttpSession session) throws ParseException {
        String username = (String) session.getAttribute("username");
        boolean updateHiddenParameters = username.equals("admin");
        try {
            // peek runs over the whole list before filter, so one parameter that cannot be
            // changed aborts the whole batch before any parameter is stored.
            Set<SystemParameterDto> updatedParameters = systemParameters.stream()
                    .peek(parameter -> {
                        String parameterKey = parameter.getParameterKey();
                        if (!ImmutableSystemParameters.canChange(parameterKey)) {
                            throw new IllegalArgumentException(MessageHelper.getMessage("Parametr_nie_moze_zostac_zmieniony", parameterKey));
                        }
                    })
                    .collect(Collectors.toList()).stream()
                    .filter(parameter -> {
                        // The hidden flag comes from the stored parameter rather than from the
                        // request body. For a non-admin, hidden parameters are skipped without an
                        // error and left out of the audit.
                        if (!updateHiddenParameters && isStoredParameterHidden(parameter.getParameterKey())) {
                            return false;
                        }
                        // This call does the store. Only parameters whose value or combo values
                        // actually changed pass the filter and reach the audit.
                        return updateParameter(parameter);
                    })
                    .collect(Collectors.toCollection(HashSet::new));

            // These attributes are set only when the whole stream finishes; after any exception
            // neither is set.
            request.setAttribute("auditExtraParam", prepareChangedAudit(updatedParameters));
            request.setAttribute("auditSuccess", true);

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // The client gets the raw exception message, for example the localized
            // immutable-parameter text thrown by the peek step.
            return new JsonMessage(false, ex.getMessage());
        }
        return new JsonMessage();
    }

    private boolean isStoredParameterHidden(String parameterKey) {
        SystemParameter storedParameter = paramService.getParameter(parameterKey);
        // A key with no stored parameter counts as not hidden.
        return storedParameter != null && storedParameter.isHidden();
    }

    private boolean updateParameter(SystemParameterDto parameterDto) {
        boolean valueUpdated = false;
        boolean comboUpdated = false;

        final SystemParameter systemParameter = paramService.getParameter(parameterDto.getParameterKey());
        // updateValue reports whether the stored value changed, and that result feeds the return
        // value.
        valueUpdated = paramService.updateValue(parameterDto.getValue(), systemParameter);

        List<ComboValueDto> comboValuesDto = parameterDto.getComboValues();
        // Combo values are replaced only for COMBOBOX parameters with a non-empty list. A null or
        // empty list leaves the stored combo values as they were.
        if (CollectionUtils.isNotEmpty(comboValuesDto) && systemParameter.getParameterType().equals(ParameterType.COMBOBOX)) {
            List<ComboValue> comboValues = comboValuesDto.stream()
                    .map(comboValueDto -> comboValueDto.convert(systemParameter))
                    .collect(Collectors.toList());
            comboUpdated = paramService.updateComboValues(systemParameter, comboValues);
            // The DTO's value is overwritten with the stored parameter's value after the combo
            // update, so the audit shows the value that was stored.
            parameterDto.setValue(systemParameter.getValue().toString());
        }

        return valueUpdated || comboUpdated;
    }

    private String prepareChangedAudit(Collection<SystemParameterDto> parameters) {
        // With changed parameters a=1 and b=null, this gives "changedParameters=a > 1</br>b >
        // null</br>@AUDIT_PARAM@".
        final StringBuilder auditParamBuilder = new StringBuilder();
        parameters.forEach(parameter -> auditParamBuilder.append(createParameterAuditField(parameter)));
        return addAuditParam("changedParameters", auditParamBuilder.toString());
    }

    private String createParameterAuditField(SystemParameterDto parameter) {
        String value = parameter.getValue();
        if (value == null) {
            value = "null";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(parameter.getParameterKey())
                .append(" > ")
                .append(value)
                .append("</br>");
        return builder.toString();
    }

    @ResponseBody
    @RequestMapping(value = "create", method = RequestMethod.POST)
    public JsonMessage createParameter(@RequestBody SystemParameterDto parameterDto, HttpServletRequest request) throws SystemParameterAlreadyExists {
        // A validation failure returns its message and marks the audit as failed before anything
        // is stored.
        try {
            parameterDto.validate();
        } catch (IllegalArgumentException ex) {
            log.error(ex.getMessage(), ex);
            request.setAttribute("auditSuccess", false);
            return new JsonMessage(false, ex.getMessage());
        }
        try {
            // A duplicate key is reported with a localized message instead of the exception's own
            // text.
            paramService.create(parameterDto.convert());
        } catch (SystemParameterAlreadyExists ex) {
            request.setAttribute("auditSuccess", false);
            return new JsonMessage(false, MessageHelper.getMessage("Parametr_juz_istnieje"));
        }

        // Audit data is recorded only after create succeeds.
        request.setAttribute("auditExtraParam", prepareCreatedAudit(parameterDto));
        request.setAttribute("auditSuccess", true);
        return new JsonMessage();
    }

    private String prepareCreatedAudit(SystemParameterDto parameter) {
        // For key "x", type T and an empty value, this yields
        // "parameterKey=x@AUDIT_PARAM@type=T@AUDIT_PARAM@value=@AUDIT_PARAM@".
        StringBuilder builder = new StringBuilder();
        builder.append(addAuditParam("parameterKey", parameter.getParameterKey()));
        builder.append(addAuditParam("type", parameter.getParameterType()));
        // A null or empty value becomes an empty string, so the audit shows "value=" and not
        // "value=null".
        String value = (String) StringUtils.defaultIfEmpty(parameter.getValue(), StringUtils.EMPTY);
        builder.append(addAuditParam("value", value));
        return builder.toString();
    }

    /**
     * The lookup, the removable check and the delete run inside one Spring-managed transaction.
     */
    @ResponseBody
    @Transactional
    @RequestMapping(value = "delete", method = RequestMethod.POST)
    public JsonMessage deleteParameter(@RequestParam String parameterKey, HttpServletRequest request) throws SystemParameterNotExists {
        final SystemParameter param = paramService.getParameter(parameterKey);
        // An unknown key and a non-removable parameter each return their own localized message and
        // set auditSuccess to false.
        if (param == null) {
            request.setAttribute("auditSuccess", false);
            return new JsonMessage(false, MessageHelper.getMessage("Parametr_systemowy_nie_istnieje"));
        }
        if (!param.isRemovable()) {
            request.setAttribute("auditSuccess", false);
            return new JsonMessage(false, MessageHelper.getMessage("Nie_mozna_usunac_parametru"));
        }
        paramService.delete(parameterKey);
        request.setAttribute("auditExtraParam", prepareRemovedAudit(parameterKey));
        request.setAttribute("auditSuccess", true);
        return new JsonMessage();
    }

    private String prepareRemovedAudit(String parameterId) {
        return addAuditParam("parameterKey", parameterId);
    }

    /**
     * addAuditParam("parameterKey", "x") returns "parameterKey=x@AUDIT_PARAM@". A null object is
     * appended as "null".
     */
    private String addAuditParam(String param, Object object) {
        StringBuilder builder = new StringBuilder();
        builder.append(param).append("=").append(object).append("@AUDIT_PARAM@");
        return builder.toString();
    }
}
