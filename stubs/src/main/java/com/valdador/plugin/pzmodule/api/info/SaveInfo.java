// Stand-in for the PZ module's save info: the process and activity whose PZ lines are being saved.
package com.valdador.plugin.pzmodule.api.info;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SaveInfo {

    private final String processId;

    private final String activityId;
}
