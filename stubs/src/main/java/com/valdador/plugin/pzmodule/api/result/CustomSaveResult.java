// Stand-in for the PZ module's result of a CustomRecordSaver: success flag and the error shown to the user.
package com.valdador.plugin.pzmodule.api.result;

import lombok.Data;

@Data
public class CustomSaveResult {

    private boolean success;

    private String errorMessage;
}
