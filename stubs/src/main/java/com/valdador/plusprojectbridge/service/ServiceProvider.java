// Stand-in for the project-management bridge's service provider: the call context and transactions over the program's database.
package com.valdador.plusprojectbridge.service;

import com.valdador.pwfl.transaction.TransactionManagerFactory;

import org.springframework.transaction.support.TransactionTemplate;

public class ServiceProvider {

    private final ServiceContext context = new ServiceContext();

    public ServiceContext getContext() {
        return context;
    }

    public TransactionTemplate getTransactionTemplate() {
        return new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
    }
}
