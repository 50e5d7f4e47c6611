/*
 * Implements queries over PzZamowieniePozycja rows as Hibernate DetachedCriteria on processId,
 * order number and order position. deleteAll loads every row of a process and deletes them one at
 * a time. get returns the first match. getAll lists a process's rows sorted by order and then by
 * position. getQSumWithOutCurrentProcessId totals the connected quantity of one order position
 * over all other processes.
 */
package com.valdador.pwfl.util.extension.P0076.repositories;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.util.extension.P0076.model.pz.PzZamowieniePozycja;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("pzZamowieniePozycjaDao")
public class PzZamowieniePozycjaDaoImpl extends HibernateEditableDao<PzZamowieniePozycja, Long>
		implements PzZamowieniePozycjaDao {

	@Override
	@Transactional
	public void deleteAll(String processId) {
		DetachedCriteria criteria = DetachedCriteria.forClass(PzZamowieniePozycja.class);
		criteria.add(Restrictions.eq("processId", processId));
		// Rows are loaded and passed to delete one by one rather than removed with a bulk
		// statement. A null list deletes nothing.
		List<PzZamowieniePozycja> list = findByCriteria(criteria);
		if (list != null) {
			for (PzZamowieniePozycja i : list) {
				delete(i);
			}
		}

	}

	@Override
	@Transactional
	public PzZamowieniePozycja get(String processId, String nrZamowienia, String nrPozycji) {
		DetachedCriteria criteria = DetachedCriteria.forClass(PzZamowieniePozycja.class);
		criteria.add(Restrictions.eq("processId", processId));
		criteria.add(Restrictions.eq("numerZamowienia", nrZamowienia));
		criteria.add(Restrictions.eq("pozycjaZamowienia", nrPozycji));
		List<PzZamowieniePozycja> list = findByCriteria(criteria);
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}

		return null;
	}

	@Override
	@Transactional
	public BigDecimal getQSumWithOutCurrentProcessId(String processId, String nrZamowienia, String nrPozycji) {
		DetachedCriteria criteria = DetachedCriteria.forClass(PzZamowieniePozycja.class);
		// Excludes the caller's own process, so the sum counts only quantities held by other
		// processes for this order and position.
		criteria.add(Restrictions.not(Restrictions.eq("processId", processId)));
		criteria.add(Restrictions.eq("numerZamowienia", nrZamowienia));
		criteria.add(Restrictions.eq("pozycjaZamowienia", nrPozycji));

		List<PzZamowieniePozycja> list = findByCriteria(criteria);
		// Starting at zero means that when no rows match, the result is BigDecimal.ZERO rather
		// than null. For example, rows holding 3 and 2.5 give 5.5.
		BigDecimal sum = BigDecimal.ZERO; 
		if (list != null) {			
			for (PzZamowieniePozycja i : list) {
				BigDecimal ilosc = i.getIloscPodlaczona();
				sum = sum.add(ilosc);
			}					
		}

		return sum;
	}
	
	@Override
	@Transactional
	public List<PzZamowieniePozycja> getAll(String processId) {
		DetachedCriteria criteria = DetachedCriteria.forClass(PzZamowieniePozycja.class);
		// Sorting by order number and then by position within it gives each process a fixed
		// listing order.
		criteria.add(Restrictions.eq("processId", processId)).addOrder(Order.asc("numerZamowienia"))
																.addOrder(Order.asc("pozycjaZamowienia"));
		return findByCriteria(criteria);
	}

}
