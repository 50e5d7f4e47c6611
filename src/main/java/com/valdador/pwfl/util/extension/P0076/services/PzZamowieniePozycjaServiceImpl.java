/*
 * Spring-managed order position service whose four methods each pass their arguments straight to
 * PzZamowieniePozycjaDao. Each method runs under @Transactional, so the DAO work shares one
 * transaction per call. The process id is the common key. getAll and deleteAll act on all rows of
 * one process, while getQSumWithOutCurrentProcessId gathers a figure from the other processes for
 * one order and position.
 */
package com.valdador.pwfl.util.extension.P0076.services;

import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.extension.P0076.model.pz.PzZamowieniePozycja;
import com.valdador.pwfl.util.extension.P0076.repositories.PzZamowieniePozycjaDao;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("pzZamowieniePozycjaService")
public class PzZamowieniePozycjaServiceImpl extends EditableServiceImpl<PzZamowieniePozycja, Long, PzZamowieniePozycjaDao>
        implements PzZamowieniePozycjaService {

    /**
     * Spring calls this setter while building the bean and fills the inherited dao field that
     * every method below reads.
     */
    @Autowired
    public void setDao(PzZamowieniePozycjaDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public PzZamowieniePozycja get(final String processId, final String nrZamowienia, final String nrPozycji) {
        return dao.get(processId, nrZamowienia, nrPozycji);
    }

    @Override
    @Transactional
    public void deleteAll(final String processId) {
        dao.deleteAll(processId);
    }

    @Override
    @Transactional
    public BigDecimal getQSumWithOutCurrentProcessId(final String processId,
                                                     final String nrZamowienia, final String nrPozycji) {
        return dao.getQSumWithOutCurrentProcessId(processId, nrZamowienia, nrPozycji);
    }

    @Override
    @Transactional
    public List<PzZamowieniePozycja> getAll(final String processId) {
        return dao.getAll(processId);
    }
}
