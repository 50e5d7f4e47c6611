/*
 * Spring-managed client service that hands every call to an injected KlientDao. Spring fills the
 * inherited dao field through the setter before use, and the three-key lookup runs inside a
 * transaction.
 */
package com.valdador.pwfl.util.extension.P0076.services;

import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.extension.P0076.model.Klient;
import com.valdador.pwfl.util.extension.P0076.repositories.KlientDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("klientService")
public class KlientServiceImpl extends EditableServiceImpl<Klient, Long, KlientDao> implements KlientService {
    /**
     * Setter injection writes the dao field declared in EditableServiceImpl, so the inherited
     * operations use this same DAO.
     */
    @Autowired
    public void setDao(KlientDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public Klient get(final String nrSap, final String spolka, final String typ) {
        return dao.get(nrSap, spolka, typ);
    }
}
