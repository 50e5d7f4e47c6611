/*
 * Declares data access for Rachunek entities keyed by Long, adding one lookup by IBAN, account
 * number, supplier number and group id.
 */
package com.valdador.pwfl.util.extension.P0076.repositories;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.util.extension.P0076.model.Rachunek;

public interface RachunekDao extends EditableDao<Rachunek, Long> {

	Rachunek get(String iBAN, String accountNumber, String supplierNumber, String corporateGroupID);

}
