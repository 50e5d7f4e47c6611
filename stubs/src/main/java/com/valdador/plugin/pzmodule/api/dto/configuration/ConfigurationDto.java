// Stand-in for the PZ module's configuration of a PZ view, which the module hands to a CustomRecordSaver.
package com.valdador.plugin.pzmodule.api.dto.configuration;

public class ConfigurationDto {
}
