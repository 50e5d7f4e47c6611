/*
 * Declares the tax service contract: the inherited editable operations plus a lookup by code, name
 * and rate.
 */
package com.valdador.pwfl.util.extension.P0076.services;

import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.util.extension.P0076.model.Podatek;

public interface PodatekService extends EditableService<Podatek, Long> {
    Podatek get(String kod, String nazwa, String stawka);
}
