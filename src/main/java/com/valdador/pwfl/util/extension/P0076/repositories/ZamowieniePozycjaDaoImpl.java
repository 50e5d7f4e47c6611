/*
 * Implements the ZamowieniePozycja lookup as a Hibernate criteria query on order number, position
 * and delivery, and returns the first matching row or null when none match.
 */
package com.valdador.pwfl.util.extension.P0076.repositories;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.ZamowieniePozycja;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("zamowieniePozycjaDao")
public class ZamowieniePozycjaDaoImpl extends HibernateEditableDao<ZamowieniePozycja, Long> implements ZamowieniePozycjaDao {

	@Override
	@Transactional
	public ZamowieniePozycja get(String nrZamowienia, String nrPozycji, String dostawa) {
		DetachedCriteria criteria = DetachedCriteria.forClass(ZamowieniePozycja.class);
		criteria.add(Restrictions.eq("nrZamowienia", nrZamowienia));
		// The position argument is matched against the mapped property
		// numerPozycjiDokumentuZaopatrzeniowego, not against a property named after the parameter.
		criteria.add(Restrictions.eq("numerPozycjiDokumentuZaopatrzeniowego", nrPozycji));
		criteria.add(Restrictions.eq("dostawa", dostawa));		
		
		List<ZamowieniePozycja> list = findByCriteria(criteria);
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}

		return null;
	}

}
