// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): the variables of a process.
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;

public class DataFields extends ArrayList<DataField> {
}
