/*
 * Saves the posted form values of a workflow activity and accepts it: posted strings are converted
 * to their XPDL variable types by formValues, merged with the stored context and checked by the
 * configured validator classes. If accepted, the values pass through the configured setter classes
 * before the activity is completed. Validators and setters are loaded by class name from
 * ActivityCustomClasses and built on every call through their no-argument constructors, and all of
 * them see the variables as text through toText. acceptPreview runs the same validate step on a
 * JSON map without touching any activity, and validateComboBoxes checks enumeration variables
 * against the package's XPDL file.
 */
package com.valdador.pwfl.form.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.service.support.ActivityCustomClasses;
import com.valdador.pwfl.form.service.support.ActivityCustomClasses.CustomClass;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.form.util.object.ComboBoxesValidation;
import com.valdador.pwfl.form.util.object.Confirmation;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ContextVariables;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Saves and accepts the forms of activities. Accepting runs the validators configured for the activity, then its
 * setters, saves the variables and completes the activity.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class FormService {

    /**
     * Date-only pattern shared by parsing, where a time part is optional, and by formatting, where
     * toText always drops the time of a date.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private ActivityService activityService;

    @Autowired
    private ActivityCustomClasses customClasses;

    @Autowired
    private FormTranslator formTranslator;

    /** Saves the posted variables of the open activity; false when the activity is not open. */
    public boolean save(String processId, String activityId, String userId, Map<String, String[]> parameters, Locale locale) {
        // A missing activity returns false here, before processDefId would have to follow its
        // process.
        Activity activity = getActivity(processId, activityId);
        if (activity == null || !ActivityState.isOpen(activity.getState())) {
            return false;
        }
        // Only data fields that were posted are passed, each converted by fromText; a value that
        // fails conversion throws out of save.
        activityService.setActivityContext(processId, activityId, formValues(processDefId(activity), parameters));
        return true;
    }

    public void accept(ActivityAcceptance acceptance, String processId, String activityId, String actionName, String userId,
            String userPassword, Map<String, String[]> parameters, boolean skipConfirmations, Locale locale, String redirect,
            Set<String> confirmedValidators) throws ReflectiveOperationException {
        Activity activity = getActivity(processId, activityId);
        String processDefId = processDefId(activity);
        Map<String, Object> values = formValues(processDefId, parameters);
        // Validators see the stored context overlaid with the posted values, so a posted field
        // overrides the saved one while unposted fields still count.
        Map<String, Object> context = activityService.getActivityContext(processId, activityId);
        context.putAll(values);

        CustomActivityForm form = new CustomActivityForm();
        // Validators get text: null becomes an empty string and dates lose their time.
        form.setVariables(toText(context));
        form.setProcessId(processId);
        form.setProcessDefId(processDefId);
        form.setActivityId(activityId);
        form.setActivityDefId(activity.getActivityDefinitionId());
        form.setActionName(actionName);
        form.setUserId(userId);
        // When validation fails or confirmations must be asked, validate has already filled in
        // acceptance, and nothing is saved or completed.
        if (!validate(acceptance, form, skipConfirmations, confirmedValidators)) {
            return;
        }

        // The posted values are saved before the setters run, so the context loaded on the next
        // lines already holds them.
        activityService.setActivityContext(processId, activityId, values);
        AcceptanceActivityForm acceptanceForm = new AcceptanceActivityForm();
        acceptanceForm.setProcessContext(activityService.getActivityContext(processId, activityId));
        acceptanceForm.setProcessId(processId);
        acceptanceForm.setActivityId(activityId);
        acceptanceForm.setActionName(actionName);
        acceptanceForm.setUserId(userId);
        // Setters run in configured order; each gets the context as left by the previous setters,
        // with its parameters resolved against the text view of that context, and its non-null
        // result is merged over the context.
        for (CustomClass setter : customClasses.find(processDefId, activity.getActivityDefinitionId(), ActivityCustomClasses.SETTER)) {
            // Needs an accessible no-argument constructor; reflective failures propagate, and the
            // class-level rollbackFor rolls the transaction back.
            VariablesSetter instance = (VariablesSetter) Class.forName(setter.getClassName()).getDeclaredConstructor().newInstance();
            Map<String, Object> result = instance.set(acceptanceForm, parameters(setter, toText(acceptanceForm.getProcessContext())));
            if (result != null) {
                acceptanceForm.getProcessContext().putAll(result);
            }
        }
        // The context with all setter results is saved once, before complete is called.
        activityService.setActivityContext(processId, activityId, acceptanceForm.getProcessContext());
        activityService.complete(processId, activityId, userId);

        // These are set only when every step above returned without an exception.
        acceptance.setSuccess(true);
        acceptance.setAuditSuccess(true);
        acceptance.setForwardUrl(redirect);
    }

    /** Runs the validators of the previewed activity on the given variables; nothing is saved. */
    public ActivityAcceptance acceptPreview(String contextMap, String xpdl, String processDefId, String activityDefId, String actionName,
            String userId, String userPassword, Map<String, String[]> parameters, boolean skipConfirmations, Locale locale,
            Set<String> confirmedValidators) throws Exception {
        // contextMap must be a JSON object of string values; the LinkedHashMap keeps its key
        // order.
        Map<String, String> variables = mapper.readValue(contextMap, new TypeReference<LinkedHashMap<String, String>>() {});
        // Only variables already in the map take posted values, the first value of each, and other
        // posted names are ignored. Example: map {a: 1} with posted a=[5, 6] and b=[7] gives {a:
        // 5}.
        for (String name : variables.keySet()) {
            if (parameters.containsKey(name)) {
                variables.put(name, parameters.get(name)[0]);
            }
        }
        CustomActivityForm form = new CustomActivityForm();
        form.setVariables(variables);
        form.setProcessDefId(processDefId);
        form.setActivityDefId(activityDefId);
        form.setActionName(actionName);
        form.setUserId(userId);
        ActivityAcceptance acceptance = new ActivityAcceptance();
        // The form has no process or activity id here, so validators see only the definition ids;
        // on failure or confirmations validate fills acceptance itself.
        if (validate(acceptance, form, skipConfirmations, confirmedValidators)) {
            acceptance.setSuccess(true);
        }
        return acceptance;
    }

    /**
     * Checks the combo boxes of the form (variables of an XPDL enumeration type): a value must be one of the
     * enumeration's values. Only the posted ones, unless checkForm, which checks the saved values of the rest too.
     */
    public ComboBoxesValidation validateComboBoxes(String processId, String activityId, String userId, Map<String, String[]> parameters,
            boolean checkForm, Locale locale) {
        Activity activity = getActivity(processId, activityId);
        // Without checkForm the context is empty, so unposted combo boxes read as empty text and
        // are skipped.
        Map<String, Object> context = checkForm ? activityService.getActivityContext(processId, activityId) : new HashMap<>();
        ComboBoxesValidation validation = new ComboBoxesValidation();
        for (Map.Entry<String, List<String>> comboBox : enumerations(activity).entrySet()) {
            // A posted value takes precedence over the saved one, and only its first element is
            // checked.
            String value = parameters.containsKey(comboBox.getKey()) ? parameters.get(comboBox.getKey())[0]
                    : toText(context.get(comboBox.getKey()));
            // Empty values pass; a non-empty value must equal one of the enumeration's Name
            // attributes exactly, case included.
            if (StringUtils.isNotEmpty(value) && !comboBox.getValue().contains(value)) {
                validation.getErrors().put(comboBox.getKey(), formTranslator.translateMessage(locale, "Niedozwolona_wartosc") + ": " + value);
            }
        }
        // Success only when no combo box added an error.
        validation.setSuccess(validation.getErrors().isEmpty());
        return validation;
    }

    /** Runs the activity's validators; true when the activity may be accepted (no errors, no confirmation to ask). */
    private boolean validate(ActivityAcceptance acceptance, CustomActivityForm form, boolean skipConfirmations,
            Set<String> confirmedValidators) throws ReflectiveOperationException {
        // One errors object is shared by all validators, so each one sees the errors of those
        // before it.
        ValidationErrors errors = new ValidationErrors();
        for (CustomClass validator : customClasses.find(form.getProcessDefId(), form.getActivityDefId(), ActivityCustomClasses.VALIDATOR)) {
            Class<?> type = Class.forName(validator.getClassName());
            CustomValidator annotation = type.getAnnotation(CustomValidator.class);
            // A validator annotated to run only with no errors is skipped once any earlier
            // validator reported one; unannotated validators always run.
            if (annotation != null && annotation.whenToRun() == CustomValidator.Situation.NO_ERRORS && errors.hasErrors()) {
                continue;
            }
            // Counts taken before the call let the errors and confirmations added by this one
            // validator be told apart.
            int errorCount = errorCount(errors);
            int confirmationCount = errors.getConfirmations().size();
            ((CustomValdadorFormValidator) type.getDeclaredConstructor().newInstance()).validate(form, errors,
                    parameters(validator, form.getVariables()));
            // The class name is recorded as a callback validator when this validator added any
            // field, global or cell error.
            if (errorCount(errors) > errorCount) {
                acceptance.getCallbackValidators().add(validator.getClassName());
            }
            // subList is a view of the shared list, so tagging and clearing it change that list;
            // it has to be taken before the next validator adds more. Example: 2 confirmations
            // before and 5 after means entries 2 to 4 belong to this validator.
            List<Confirmation> asked = errors.getConfirmations().subList(confirmationCount, errors.getConfirmations().size());
            asked.forEach(confirmation -> confirmation.setValidator(validator.getClassName()));
            // Confirmations of a validator the user already confirmed are dropped, so they are not
            // asked again.
            if (confirmedValidators.contains(validator.getClassName())) {
                asked.clear();
            }
        }
        // Errors take precedence over confirmations: success is false and the errors are copied to
        // acceptance.
        if (errors.hasErrors()) {
            acceptance.setSuccess(false);
            acceptance.setErrors(errors.getFormFieldErrors());
            acceptance.setMessages(errors.getGlobalErrors());
            acceptance.setErrorCells(errors.getErrorCells());
            return false;
        }
        // Pending confirmations stop acceptance with success true so they can be asked;
        // skipConfirmations bypasses this check.
        if (!skipConfirmations && !errors.getConfirmations().isEmpty()) {
            acceptance.setSuccess(true);
            acceptance.setConfirmations(errors.getConfirmations());
            return false;
        }
        return true;
    }

    /**
     * Sum of the three error kinds, used only to detect whether a validator added any.
     */
    private int errorCount(ValidationErrors errors) {
        return errors.getGlobalErrors().size() + errors.getFormFieldErrors().size() + errors.getErrorCells().size();
    }

    /** The configured parameters: the id as configured, the value that of the variable of that id, else the id itself. */
    private CustomParameter[] parameters(CustomClass customClass, Map<String, String> variables) {
        // Example: parameters [amount, fixed] with variables {amount: 12} give (amount, 12) and
        // (fixed, fixed).
        return customClass.getParameters().stream()
                .map(id -> new CustomParameter(id, variables.containsKey(id) ? variables.get(id) : id)).toArray(CustomParameter[]::new);
    }

    private Activity getActivity(String processId, String activityId) {
        return activityService.getActivity(processId, activityId, "process", "process.processDefinition");
    }

    private String processDefId(Activity activity) {
        return activity.getProcess().getProcessDefinition().getProcessDefinitionId();
    }

    /** The posted values of the process's variables, each as a value of its variable's type. */
    private Map<String, Object> formValues(String processDefId, Map<String, String[]> parameters) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Only the process's declared data fields are read, so other posted parameters are
        // ignored; only the first posted value of each is used.
        for (DataField dataField : SharkFunctions.getWorkflowProcessByDefId(processDefId).getDataFields()) {
            String[] posted = parameters.get(dataField.getId());
            if (posted != null) {
                values.put(dataField.getId(), fromText(dataField.getDataType().getJavaType(), posted[0]));
            }
        }
        return values;
    }

    /**
     * javaType is a fully qualified class name. Strings come back unchanged, blank ones included,
     * while a blank value of any other type becomes null.
     */
    private Object fromText(String javaType, String text) {
        if (String.class.getName().equals(javaType)) {
            return text;
        }
        if (StringUtils.isBlank(text)) {
            return null;
        }
        if (Date.class.getName().equals(javaType)) {
            try {
                // Patterns are tried in order: date with seconds, date with minutes, then date
                // only. If none matches, the ParseException becomes an IllegalArgumentException,
                // which rolls the transaction back.
                return DateUtils.parseDate(text.trim(), DATE_FORMAT + " HH:mm:ss", DATE_FORMAT + " HH:mm", DATE_FORMAT);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException("Niepoprawna data: " + text, e);
            }
        }
        // Every other type is converted by ContextVariables after trimming.
        return ContextVariables.fromText(javaType, text.trim());
    }

    private Map<String, String> toText(Map<String, Object> context) {
        // A HashMap, so the order of the context is not kept.
        Map<String, String> variables = new HashMap<>();
        context.forEach((name, value) -> variables.put(name, toText(value)));
        return variables;
    }

    private String toText(Object value) {
        // A new SimpleDateFormat per call, since that class is not thread-safe and this service
        // instance is shared.
        return value == null ? "" : value instanceof Date ? new SimpleDateFormat(DATE_FORMAT).format((Date) value) : value.toString();
    }

    /** The values of the process's variables of an enumeration type, read from its package's XPDL file. */
    private Map<String, List<String>> enumerations(Activity activity) {
        String processDefId = processDefId(activity);
        // The package file is looked up by the package id of the activity's process definition
        // inside the XPDL repository directory.
        File file = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH,
                XpdlPackageManager.getInstance().getFileNameByPackageId(activity.getProcess().getProcessDefinition().getPackageId()));
        NodeList dataFields;
        try {
            // Every DataField element in the file is collected, package-level and process-level
            // alike; any parsing failure becomes an IllegalStateException.
            dataFields = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("DataField");
        } catch (Exception e) {
            throw new IllegalStateException("Nie można odczytać pakietu z pliku " + file, e);
        }
        Map<String, List<String>> enumerations = new LinkedHashMap<>();
        for (int i = 0; i < dataFields.getLength(); i++) {
            Element dataField = (Element) dataFields.item(i);
            // In XPDL a DataField sits inside a DataFields element, so its grandparent is either
            // the Package or a WorkflowProcess.
            Element process = (Element) dataField.getParentNode().getParentNode();
            NodeList values = dataField.getElementsByTagName("EnumerationValue");
            // Fields with enumeration values are kept when they are package-level or belong to
            // this process, and fields of other processes are skipped. A later field with the same
            // Id replaces an earlier one.
            if (values.getLength() > 0 && (!"WorkflowProcess".equals(process.getTagName()) || processDefId.equals(process.getAttribute("Id")))) {
                List<String> names = new ArrayList<>();
                for (int j = 0; j < values.getLength(); j++) {
                    // The allowed values are the Name attributes of the EnumerationValue elements.
                    names.add(((Element) values.item(j)).getAttribute("Name"));
                }
                enumerations.put(dataField.getAttribute("Id"), names);
            }
        }
        return enumerations;
    }
}
