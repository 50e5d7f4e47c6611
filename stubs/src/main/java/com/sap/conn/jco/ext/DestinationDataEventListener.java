// Stand-in for SAP JCo's DestinationDataEventListener (com.sap.conn.jco.ext): tells the library that a destination changed.
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {

    void deleted(String destinationName);

    void updated(String destinationName);
}
