/*
 * Lists an activity's script files in two steps. It first loads the activity with its process and
 * process definition. It then scans two folders under the scripts root: the process definition's
 * folder first, then its activity definition subfolder. The matches of each folder are sorted by
 * name and returned as paths relative to the root, so process-wide scripts always come before the
 * activity's own.
 */
package com.valdador.pwfl.util.script;

import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The external scripts of an activity's form: the files of the type in the scripts folder under
 * processDefId/ (for every activity of the process) and processDefId/activityDefId/, relative to that folder.
 */
@Component
@Transactional(readOnly = true)
public class ScriptHelper {

    @Autowired
    private ActivityService activityService;

    public List<String> getScripts(String processId, String activityId, String scriptsRoot, ScriptType type) {
        Activity activity = activityService.getActivity(processId, activityId, "process", "process.processDefinition");
        String processDir = activity.getProcess().getProcessDefinition().getProcessDefinitionId();
        List<String> scripts = new ArrayList<>();
        addScripts(scripts, scriptsRoot, processDir, type);
        // E.g. process definition P and activity definition A give entries such as P/x.js followed
        // by P/A/y.js.
        addScripts(scripts, scriptsRoot, processDir + "/" + activity.getActivityDefinitionId(), type);
        return scripts;
    }

    private void addScripts(List<String> scripts, String scriptsRoot, String dir, ScriptType type) {
        // A null root, or a folder that is missing so that list returns null, adds nothing. The
        // suffix test ignores case, so for JS both a.js and B.JS match.
        String[] names = scriptsRoot == null ? null
                : new File(scriptsRoot, dir).list((folder, name) -> name.toLowerCase().endsWith("." + type.name().toLowerCase()));
        if (names != null) {
            Arrays.sort(names);
            Arrays.stream(names).forEach(name -> scripts.add(dir + "/" + name));
        }
    }
}
