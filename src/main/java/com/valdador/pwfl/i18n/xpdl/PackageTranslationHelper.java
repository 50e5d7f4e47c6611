/*
 * Builds the lookup key of a process from its package id and definition id with XpdlKey, then
 * reads its text through a new I18Nxpdl on each call.
 */
package com.valdador.pwfl.i18n.xpdl;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;

/** Translated names of the XPDL packages' elements, in the current request's locale. */
public class PackageTranslationHelper {

    public static String getProcessName(String packageId, String processDefinitionId) {
        return new I18Nxpdl().getString(XpdlKey.forPackage(packageId).forProcess(processDefinitionId).getKey());
    }
}
