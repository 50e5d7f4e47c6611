/*
 * Implements the Podatek lookup as a Hibernate criteria query that requires exact matches on kod,
 * opis and stawka together, and returns the first matching row or null when none match.
 */
package com.valdador.pwfl.util.extension.P0076.repositories;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.util.extension.P0076.model.Podatek;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("podatekDao")
public class PodatekDaoImpl extends HibernateEditableDao<Podatek, Long> implements PodatekDao {

	@Override
	@Transactional
	public Podatek get(String kod, String opis, String stawka) {
		DetachedCriteria criteria = DetachedCriteria.forClass(Podatek.class);
		criteria.add(Restrictions.eq("kod", kod));
		criteria.add(Restrictions.eq("opis", opis));
		criteria.add(Restrictions.eq("stawka", stawka));

		List<Podatek> list = findByCriteria(criteria);
		// If several rows match, only the first in the list from findByCriteria is used, and the
		// query sets no ordering.
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}

		return null;
	}
}
