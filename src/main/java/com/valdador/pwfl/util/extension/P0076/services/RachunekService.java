/*
 * Declares the bank account service contract: editable operations plus a lookup by four
 * identifying strings.
 */
package com.valdador.pwfl.util.extension.P0076.services;

import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.util.extension.P0076.model.Rachunek;

public interface RachunekService extends EditableService<Rachunek, Long> {
    Rachunek get(String nrIban, String nrBankowy, String sap, String ksiegowania);
}
