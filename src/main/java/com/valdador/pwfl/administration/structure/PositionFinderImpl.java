/*
 * Both the filtered and the user lookups first select position ids in a subquery, then load the
 * positions whose id is in it, so joins used for matching never repeat a position in the results
 * or the count.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.sql.JoinType;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("positionFinder")
@Transactional
public class PositionFinderImpl extends HibernateEditableDao<Position, Long> implements PositionFinder {

    @Override
    @SuppressWarnings("unchecked")
    public CountedResult<Position> findByFilters(GroupHibernateFilter filters, Pagination pagination) {
        DetachedCriteria matching = DetachedCriteria.forClass(Position.class);
        filters.apply(matching);
        // Distinct ids keep a position matched through several joined rows from being counted
        // twice.
        matching.setProjection(Projections.distinct(Projections.id()));

        // The total covers every match, not just the page.
        Long total = (Long) DetachedCriteria.forClass(Position.class).add(Subqueries.propertyIn("id", matching))
                .setProjection(Projections.rowCount()).getExecutableCriteria(getSession()).uniqueResult();

        DetachedCriteria page = DetachedCriteria.forClass(Position.class).add(Subqueries.propertyIn("id", matching));
        Sorter sorter = pagination.getSorter();
        if (sorter != null) {
            String property = sorter.getProperty();
            int dot = property.lastIndexOf('.');
            if (dot > 0) {
                // "organizationalUnit.name" becomes an outer join on organizationalUnit aliased
                // sort_ and the order "sort_.name"; the join is outer, so positions without a unit
                // stay in the page.
                page.createAlias(property.substring(0, dot), "sort_", JoinType.LEFT_OUTER_JOIN);
                property = "sort_" + property.substring(dot);
            }
            page.addOrder(sorter.getDirection() == SortDirection.DESC ? Order.desc(property) : Order.asc(property));
        }
        Criteria criteria = page.getExecutableCriteria(getSession());
        // A null start or limit leaves that bound off, so both null return every match.
        if (pagination.getStart() != null) {
            criteria.setFirstResult(pagination.getStart());
        }
        if (pagination.getLimit() != null) {
            criteria.setMaxResults(pagination.getLimit());
        }
        return new CountedResult<>(criteria.list(), total);
    }

    @Override
    public List<Position> findByUserName(String userName, String... fetch) {
        // Position ids reached from the user of that name through positions; an unknown name
        // matches none and yields an empty list.
        DetachedCriteria positionIds = DetachedCriteria.forClass(User.class).createAlias("positions", "pos")
                .add(Restrictions.eq("userName", userName)).setProjection(Projections.property("pos.id"));
        // The fetch paths apply to the outer query, so associations are loaded on the returned
        // positions.
        return findByCriteria(fetch(DetachedCriteria.forClass(Position.class), fetch)
                .add(Subqueries.propertyIn("id", positionIds)));
    }

    @Override
    public List<Position> findByCriteria(DetachedCriteria criteria) {
        // Publishes the inherited query through the interface without change.
        return super.findByCriteria(criteria);
    }
}
