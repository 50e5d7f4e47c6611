// Stand-in for the component library's external database configuration (com.talrarex.CUF): a row of pm_externaldbconf.
package com.talrarex.CUF.database.externalDBConf;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExternalDBConf {

    private String name;

    private String driver;

    private String url;

    private String login;

    private String password;
}
