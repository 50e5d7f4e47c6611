/*
 * Declares the order position service contract: editable operations plus a lookup by order number,
 * position number and delivery number.
 */
package com.valdador.pwfl.util.extension.P0076.services;

import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.ZamowieniePozycja;

public interface ZamowieniePozycjaService extends EditableService<ZamowieniePozycja, Long> {
    ZamowieniePozycja get(String nrZamowienia, String nrPozycji, String nrDostawy);
}
