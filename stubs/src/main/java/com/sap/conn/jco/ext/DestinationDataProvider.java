// Stand-in for SAP JCo's DestinationDataProvider (com.sap.conn.jco.ext): the program's source of destination properties.
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {

    /**
     * This stub defines only six destination property keys. JCo's interface defines many more,
     * such as message server, pool capacity and peak limit keys.
     */
    String JCO_ASHOST = "jco.client.ashost";
    String JCO_SYSNR = "jco.client.sysnr";
    String JCO_CLIENT = "jco.client.client";
    String JCO_USER = "jco.client.user";
    String JCO_PASSWD = "jco.client.passwd";
    String JCO_LANG = "jco.client.lang";

    Properties getDestinationProperties(String destinationName);

    void setDestinationDataEventListener(DestinationDataEventListener eventListener);

    boolean supportsEvents();
}
