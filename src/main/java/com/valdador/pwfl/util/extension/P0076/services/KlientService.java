/*
 * Declares the client service contract: the inherited editable operations plus a lookup by SAP
 * number, company and type.
 */
package com.valdador.pwfl.util.extension.P0076.services;

import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.util.extension.P0076.model.Klient;

public interface KlientService extends EditableService<Klient, Long> {
    Klient get(String nrSap, String spolka, String typ);
}
