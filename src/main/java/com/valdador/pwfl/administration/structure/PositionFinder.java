/*
 * Queries on positions: a filtered, sorted and paged list with its total, a raw criteria query,
 * and a user's positions.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface PositionFinder {

    /** The page of positions matching the filters, with the number of all matching positions. */
    CountedResult<Position> findByFilters(GroupHibernateFilter filters, Pagination pagination);

    /**
     * Runs a caller-built criteria as is.
     */
    List<Position> findByCriteria(DetachedCriteria criteria);

    /** The user's positions, with the named association paths loaded. */
    List<Position> findByUserName(String userName, String... fetch);
}
