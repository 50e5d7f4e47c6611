/*
 * Implements the Klient lookup as a Hibernate criteria query that requires exact matches on nrSAP,
 * spolka and typ together, and returns the first matching row or null when none match.
 */
package com.valdador.pwfl.util.extension.P0076.repositories;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.util.extension.P0076.model.Klient;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("klientDao")
public class KlientDaoImpl extends HibernateEditableDao<Klient, Long> implements KlientDao {

	@Override
	@Transactional
	public Klient get(String nrSap, String spolka, String typ) {
		DetachedCriteria criteria = DetachedCriteria.forClass(Klient.class);
		criteria.add(Restrictions.eq("nrSAP", nrSap));
		criteria.add(Restrictions.eq("spolka", spolka));
		criteria.add(Restrictions.eq("typ", typ));

		List<Klient> list = findByCriteria(criteria);
		// If several rows match, only the first in the list from findByCriteria is used, and the
		// query sets no ordering.
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}

		return null;
	}
}
