// Stand-in for the PZ module's extension point: saves the PZ lines the user linked to a process.
package com.valdador.plugin.pzmodule.api.saver.record;

import com.valdador.plugin.pzmodule.api.dto.configuration.ConfigurationDto;
import com.valdador.plugin.pzmodule.api.info.SaveInfo;
import com.valdador.plugin.pzmodule.api.record.Record;
import com.valdador.plugin.pzmodule.api.result.CustomSaveResult;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;

public interface CustomRecordSaver {

    CustomSaveResult save(SharkTransaction st, ConfigurationDto conf, SaveInfo si, List<Record> records);
}
