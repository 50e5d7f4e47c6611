/*
 * Adds a fallback to the loaded XPDL definitions for keys the bundle lacks: the key is split at
 * dots into package, process and activity ids, and each is looked up inside the one before it.
 */
package com.talrarex.i18n;

import com.talrarex.util.XpdlPackageManager;

import javax.servlet.http.HttpServletRequest;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Texts of the XPDL packages by XpdlKey: the messages bundle's translation when it has one, else the name
 * (or the description) that the loaded package gives, else the key itself.
 */
public class I18Nxpdl extends I18N {

    public I18Nxpdl() {
        super();
    }

    public I18Nxpdl(HttpServletRequest request) {
        super(request);
    }

    @Override
    public String getString(String key) {
        String translation = super.getString(key);
        // A miss is detected by getting the key back, so a bundle text equal to its own key also
        // falls through to the XPDL lookup.
        if (!translation.equals(key)) {
            return translation;
        }
        boolean description = key.endsWith(".desc");
        // For example "pkg.proc.desc" gives ids [pkg, proc] and reads the process description,
        // while "pkg.proc.act" gives [pkg, proc, act] and reads the activity name.
        String[] ids = (description ? key.substring(0, key.length() - ".desc".length()) : key).split("\\.");
        Package pack = XpdlPackageManager.getInstance().getPackage(ids[0]);
        WorkflowProcess process = pack == null || ids.length < 2 ? null : pack.getWorkflowProcesses().getWorkflowProcess(ids[1]);
        Activity activity = process == null || ids.length < 3 ? null : process.getActivity(ids[2]);
        String text = null;
        // Activities and packages give only names; asking for their description, or naming an id
        // that is not found, returns the key itself.
        if (activity != null) {
            text = description ? null : activity.getName();
        } else if (process != null && ids.length == 2) {
            text = description ? process.getDescription() : process.getName();
        } else if (pack != null && ids.length == 1) {
            text = description ? null : pack.getName();
        }
        return text == null ? key : text;
    }
}
