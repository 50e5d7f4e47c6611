// Stand-in for the component library's component factory (com.valdador.cuf): its query executor and mail sender.
package com.valdador.cuf.util;

import com.valdador.cuf.mail.MailSender;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;

public class CufComponentFactory {

    public static QueryExecutor getQueryExecutor() {
        return SpringContext.getBean(QueryExecutor.class);
    }

    public static MailSender getMailSender() {
        return new MailSender();
    }
}
