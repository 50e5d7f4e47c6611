// Stand-in for the component library's access to the program's own database (com.talrarex.CUF): a connection of its DataSource.
package com.talrarex.CUF.util.extension;

import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class InternalDataBase {

    /** A new connection; the caller closes it. */
    public static Connection connect() throws SQLException {
        return SpringContext.getBean(DataSource.class).getConnection();
    }
}
