// Stand-in for the workflow engine's tool-agent parameter (org.enhydra.shark.api.internal.toolagent.AppParameter): what an automatic task receives.
package org.enhydra.shark.api.internal.toolagent;

public class AppParameter {

    public String the_formal_name;

    public Object the_value;

    public AppParameter(String formalName, Object value) {
        the_formal_name = formalName;
        the_value = value;
    }
}
