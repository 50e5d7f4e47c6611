/*
 * Spring-managed account service that forwards its four-key lookup to the injected RachunekDao
 * within a transaction. The setter must fill the inherited dao field first.
 */
package com.valdador.pwfl.util.extension.P0076.services;

import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.extension.P0076.model.Rachunek;
import com.valdador.pwfl.util.extension.P0076.repositories.RachunekDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("rachunekService")
public class RachunekServiceImpl extends EditableServiceImpl<Rachunek, Long, RachunekDao> implements RachunekService {
    /**
     * Spring calls this setter while building the bean, so the inherited dao field is set before
     * any lookup runs.
     */
    @Autowired
    public void setDao(RachunekDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public Rachunek get(final String nrIban, final String nrBankowy, final String sap, final String ksiegowania) {
        return dao.get(nrIban, nrBankowy, sap, ksiegowania);
    }
}
