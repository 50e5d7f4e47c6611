/*
 * Declares the service for order positions grouped by process id. Besides the inherited editing,
 * it offers lookup, bulk delete, a listing and a quantity sum that skips the given process.
 */
package com.valdador.pwfl.util.extension.P0076.services;

import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.util.extension.P0076.model.pz.PzZamowieniePozycja;

import java.math.BigDecimal;
import java.util.List;

public interface PzZamowieniePozycjaService extends EditableService<PzZamowieniePozycja, Long> {
    PzZamowieniePozycja get(String processId, String nrZamowienia, String nrPozycji);
    void deleteAll(String processId);
    BigDecimal getQSumWithOutCurrentProcessId(String processId, String nrZamowienia, String nrPozycji);
    List<PzZamowieniePozycja> getAll(String processId);
}
