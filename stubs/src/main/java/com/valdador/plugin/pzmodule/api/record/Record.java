// Stand-in for the PZ module's record: one PZ line as column name to value.
package com.valdador.plugin.pzmodule.api.record;

import java.util.HashMap;

public class Record extends HashMap<String, Object> {
}
