/*
 * Declares data access for Klient entities keyed by Long, adding one lookup that matches three
 * string fields together.
 */
package com.valdador.pwfl.util.extension.P0076.repositories;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.util.extension.P0076.model.Klient;

public interface KlientDao extends EditableDao<Klient, Long> {

	Klient get(String nrSap, String spolka, String typ);
}
