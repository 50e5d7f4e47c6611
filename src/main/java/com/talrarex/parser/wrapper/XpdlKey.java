/*
 * Builds keys by appending dot-separated ids: forPackage("p").forProcess("q").forActivity("a")
 * gives "p.q.a", and getKeyDesc gives "p.q.a.desc".
 */
package com.talrarex.parser.wrapper;

/** The key of a package's, process's or activity's text: "package.process.activity", with ".desc" for its description. */
public class XpdlKey {

    private final String key;

    private XpdlKey(String key) {
        this.key = key;
    }

    public static XpdlKey forPackage(String packageId) {
        return new XpdlKey(packageId);
    }

    public XpdlKey forProcess(String processDefinitionId) {
        return new XpdlKey(key + "." + processDefinitionId);
    }

    public XpdlKey forActivity(String activityDefinitionId) {
        // Appends to whatever key this is; called on a package key, it gives a two-part key, which
        // I18Nxpdl reads as a process.
        return new XpdlKey(key + "." + activityDefinitionId);
    }

    public String getKey() {
        return key;
    }

    public String getKeyDesc() {
        return key + ".desc";
    }
}
