/*
 * Spring-managed order position service that sends its three-key lookup to the injected
 * ZamowieniePozycjaDao inside a transaction. Spring fills the inherited dao field through the
 * setter before use.
 */
package com.valdador.pwfl.util.extension.P0076.services;

import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.ZamowieniePozycja;
import com.valdador.pwfl.util.extension.P0076.repositories.ZamowieniePozycjaDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("zamowieniePozycjaService")
public class ZamowieniePozycjaServiceImpl extends EditableServiceImpl<ZamowieniePozycja, Long, ZamowieniePozycjaDao>
        implements ZamowieniePozycjaService {
    /**
     * Spring calls this setter while building the bean, so the inherited dao field is set before
     * any lookup runs.
     */
    @Autowired
    public void setDao(ZamowieniePozycjaDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public ZamowieniePozycja get(final String nrZamowienia, final String nrPozycji, final String nrDostawy) {
        return dao.get(nrZamowienia, nrPozycji, nrDostawy);
    }
}
