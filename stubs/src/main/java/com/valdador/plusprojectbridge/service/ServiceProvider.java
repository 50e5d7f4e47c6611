// Stand-in for the project-management bridge's service provider: the call context and transactions over the program's database.
package com.valdador.plusprojectbridge.service;

import com.valdador.pwfl.transaction.TransactionManagerFactory;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

public class ServiceProvider {

    private final ServiceContext context = new ServiceContext();

    public ServiceContext getContext() {
        return context;
    }

    /** The bridge's own work: within a caller's transaction a savepoint, so that its failure rolls back only that work. */
    public TransactionTemplate getTransactionTemplate() {
        TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_NESTED);
        return template;
    }
}
