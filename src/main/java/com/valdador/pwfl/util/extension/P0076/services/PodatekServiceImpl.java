/*
 * Spring-managed tax service that forwards its one lookup to the injected PodatekDao. The setter
 * fills the inherited dao field, which must be set before any call.
 */
package com.valdador.pwfl.util.extension.P0076.services;

import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.extension.P0076.model.Podatek;
import com.valdador.pwfl.util.extension.P0076.repositories.PodatekDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("podatekService")
public class PodatekServiceImpl extends EditableServiceImpl<Podatek, Long, PodatekDao> implements PodatekService {
    /**
     * Spring calls this setter while building the bean, so the inherited dao field is set before
     * any service method runs.
     */
    @Autowired
    public void setDao(PodatekDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public Podatek get(final String kod, final String nazwa, final String stawka) {
        return dao.get(kod, nazwa, stawka);
    }
}
