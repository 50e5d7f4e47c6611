/*
 * Declares data access for ZamowieniePozycja entities keyed by Long, adding one lookup by order
 * number, position and delivery.
 */
package com.valdador.pwfl.util.extension.P0076.repositories;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.ZamowieniePozycja;

public interface ZamowieniePozycjaDao extends EditableDao<ZamowieniePozycja, Long>  {

	ZamowieniePozycja get(String nrZamowienia, String nrPozycji, String dostawa);
}
