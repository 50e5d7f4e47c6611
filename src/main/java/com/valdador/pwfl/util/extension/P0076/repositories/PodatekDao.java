/*
 * Declares data access for Podatek entities keyed by Long, adding one lookup by code, description
 * and rate.
 */
package com.valdador.pwfl.util.extension.P0076.repositories;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.util.extension.P0076.model.Podatek;

public interface PodatekDao extends EditableDao<Podatek, Long> {

	Podatek get(String kod, String opis, String stawka);
}
