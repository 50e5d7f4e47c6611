// Stand-in for the component library's external-database connector type (com.talrarex.CUF): the class a stored query names for its connection.
package com.talrarex.CUF.util.form.querydatachooser;

import java.sql.Connection;

public interface QueryDataChooser {

    /** A new connection to the external database configured under this name, or null; the caller closes it. */
    Connection GetExternalDBConnection(String externalDBConfName);
}
