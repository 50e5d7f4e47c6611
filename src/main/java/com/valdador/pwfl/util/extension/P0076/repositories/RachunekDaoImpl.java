/*
 * Implements the Rachunek lookup as a Hibernate criteria query that requires exact matches on four
 * account properties together, and returns the first matching row or null when none match.
 */
package com.valdador.pwfl.util.extension.P0076.repositories;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.util.extension.P0076.model.Rachunek;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("rachunekDao")
public class RachunekDaoImpl extends HibernateEditableDao<Rachunek, Long> implements RachunekDao {

	@Override
	public Rachunek get(String iBAN, String accountNumber, String supplierNumber, String corporateGroupID) {
		DetachedCriteria criteria = DetachedCriteria.forClass(Rachunek.class);
		// The property names here are capitalised and must match the Rachunek mapping exactly as
		// written.
		criteria.add(Restrictions.eq("IBAN", iBAN));
		criteria.add(Restrictions.eq("AccountNumber", accountNumber));
		criteria.add(Restrictions.eq("SupplierNumber", supplierNumber));
		criteria.add(Restrictions.eq("CorporateGroupID", corporateGroupID));

		List<Rachunek> list = findByCriteria(criteria);
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}

		return null;
	}

}
