/*
 * Declares data access for PzZamowieniePozycja rows grouped by a process id: bulk delete, ordered
 * listing, a single lookup, and a quantity sum across the other processes.
 */
package com.valdador.pwfl.util.extension.P0076.repositories;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.util.extension.P0076.model.pz.PzZamowieniePozycja;

import java.math.BigDecimal;
import java.util.List;

public interface PzZamowieniePozycjaDao extends EditableDao<PzZamowieniePozycja, Long> {

	void deleteAll(String processId);
	
	List<PzZamowieniePozycja> getAll(String processId);
	
	PzZamowieniePozycja get(String processId, String nrZamowienia, String nrPozycji);

	BigDecimal getQSumWithOutCurrentProcessId(String processId, String nrZamowienia, String nrPozycji);
}
