/*
 * Saves positions under two superiors and queries PositionFinder with a LIKE filter on the
 * superior's name, sorted by symbol in descending order with a limit of two rows. The test checks
 * that the total counts every match while the data holds only the requested page. The class-level
 * transaction keeps the saved positions out of other tests.
 */
package com.valdador.pwfl.administration.structure;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class PositionFinderTest extends ContextTest {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PositionFinder positionFinder;

    @Test
    public void searchByHigherPositionNameGivesOnePageAndTheTotal() {
        // Positions have no unit here, only a name, a symbol and an optional superior.
        Position director = position("Dyrektor handlowy", "DH", null);
        Position other = position("Prezes", "PR", null);
        // Saved out of symbol order, so the sort, not the insertion order, must yield H3 then H2.
        position("Handlowiec", "H3", director);
        position("Handlowiec", "H1", director);
        position("Handlowiec", "H2", director);
        // Its superior "Prezes" does not match the filter, so it must not count.
        position("Asystent", "A1", other);

        GroupHibernateFilter filters = new GroupHibernateFilter();
        // The property path filters through the association to the superior's name. "Dyrektor%"
        // matches "Dyrektor handlowy".
        filters.addFilter(new SimpleHibernateFilter("higherPosition.name", "Dyrektor%", FilterOperator.LIKE));
        CountedResult<Position> page = positionFinder.findByFilters(filters,
                Pagination.create(new Sorter("symbol", SortDirection.DESC), 0, 2));

        // Three subordinates match (H1 to H3), but only two rows come back: H3 and H2, with H1
        // beyond the limit.
        assertEquals(3, page.getTotal());
        assertEquals(2, page.getData().size());
        assertEquals("H3", page.getData().get(0).getSymbol());
        assertEquals("H2", page.getData().get(1).getSymbol());
    }

    /**
     * Saves a position in the current session of the test transaction.
     */
    private Position position(String name, String symbol, Position higherPosition) {
        Session session = sessionFactory.getCurrentSession();
        Position position = new Position();
        position.setName(name);
        position.setSymbol(symbol);
        position.setHigherPosition(higherPosition);
        session.save(position);
        return position;
    }
}
