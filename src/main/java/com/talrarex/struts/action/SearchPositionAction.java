/*
 * Searches organisational positions for a logged-in user and passes one page of results to the
 * positions view. execute picks the search form: the newly submitted one, or the one saved in the
 * session when a display-table link calls back. setupPages reads the page number, the export flag
 * and the sort column from the table's encoded request parameters into instance fields.
 * prepareFilters turns the form into an AND group of property filters, and the position finder is
 * queried with that group and a Pagination built from the fields. Because start, limit, sorter and
 * the export flag live in fields shared by every request, execute and setupPages are synchronized,
 * and setupPages must run before those fields are read.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.struts.form.SearchPositionForm;
import com.talrarex.util.PositionInfo;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;
import org.springframework.context.i18n.LocaleContextHolder;

public class SearchPositionAction extends Action {
    public static Logger log = Logger.getLogger(SearchPositionAction.class);
    
    private static final String WELCOME_FORWARD = "welcome";
    private static final String POSITIONS_FORWARD = "showNewPositions";
    
    /**
     * Position offset used in paging.
     */
    private int start;
    /**
     * Rows per page: the user's page size from setupPages, or the total row count after an export
     * query; published to the view as iPageSize.
     */
    private int limit;
    /**
     * Column and direction for ordering, rebuilt by setupPages on each request.
     */
    private Sorter sorter = null;
    /**
     * Total number of matching positions reported by the last query, narrowed from long to int for
     * the view.
     */
    private int iMaxPageSize;
    /**
     * True when the request carries the table's export parameter, which switches the query to
     * fetch every row.
     */
    private boolean bExport;

    /**
     * Returns the welcome forward when there is no session or no username in it. Otherwise it sets
     * positionsInfo, iPageSize, iMaxPageSize and auditSuccess on the request and returns
     * showNewPositions. It also returns showNewPositions after any exception, which is only
     * logged, so the view may receive none of these attributes.
     */
    @Override
    public synchronized ActionForward execute(ActionMapping mapping, ActionForm form, 
    		HttpServletRequest request, HttpServletResponse response) {
    	log.debug("******************************SearchPositionAction********************");
    	new I18Nxpdl(request);
    	I18NCustom customi18n = new I18NCustom(LocaleContextHolder.getLocale());
		
		try {
			HttpSession session = request.getSession(false);
			if(session != null && session.getAttribute("username") != null){
				String sUserName = (String)session.getAttribute("username");
				SearchPositionForm searchPositionForm = (SearchPositionForm) form;
			
                // A sourceDisplayTag value of "true" marks a paging, sort or export link from the
                // results table, which does not resubmit the search fields, so the form saved by
                // the earlier search is reused. Any other request saves its own form for those
                // later links. If no form was saved, the null form yields an empty filter group.
                if (request.getParameter("sourceDisplayTag") != null && 
                        request.getParameter("sourceDisplayTag").trim().compareTo("true")==0)
                    searchPositionForm = (SearchPositionForm) session.getAttribute("searchPositionForm");
                else 
                    session.setAttribute("searchPositionForm", searchPositionForm);
                
                PositionFinder ps = FinderFactory.getPositionFinder();
				//start, limit & export
				setupPages(request, sUserName);
		        
				CountedResult<Position> positions = null;
				GroupHibernateFilter filters = prepareFilters(searchPositionForm);
	            Pagination pagination = Pagination.create(sorter, start, limit);
				if (!bExport) {
					positions = ps.findByFilters(filters, pagination);
					iMaxPageSize = (int) positions.getTotal();
				} else {
					// An export ignores the page offset: it starts at row 0 with a null limit so
					// that every match is returned. limit is then raised to the total, so the view
					// shows all rows on one page.
					positions = ps.findByFilters(filters, Pagination.create(sorter, 0, null));
					iMaxPageSize = (int) positions.getTotal();
                    //ustawiam limit record to totalList size
                    limit = iMaxPageSize;
				}

				// Converts the entities into view rows, using the custom i18n bundle for
				// translated values.
				List<PositionInfo> positionsInfo = PositionInfo.convertFromPositions(positions.getData(), customi18n);
				
				request.setAttribute("iPageSize", String.valueOf(limit));
				request.setAttribute("iMaxPageSize", String.valueOf(iMaxPageSize));
				request.setAttribute("positionsInfo", positionsInfo);
				request.setAttribute("auditSuccess", true);
		    } else
				return (mapping.findForward(WELCOME_FORWARD));
		} catch (Exception e){			
			log.error(e.getMessage(), e);
		}
		return mapping.findForward(POSITIONS_FORWARD);
	}
    

    /**
     * Converts the form's four text fields so that a user's '*' wildcard becomes the '%' used by
     * LIKE, for example "Dir*" becomes "Dir%". A null field stays null under StringUtils.replace
     * and is later skipped. A null form returns an empty group on which no logic operator was set.
     */
    private GroupHibernateFilter prepareFilters(SearchPositionForm form) {
        GroupHibernateFilter filters = new GroupHibernateFilter();
        if (form != null) {
            String positionName = StringUtils.replace(form.getSearchPositionName(), "*", "%");
            String positionSymbol = StringUtils.replace(form.getSearchPositionSymbol(), "*", "%");
            String higherPositionName = StringUtils.replace(form.getSearchPositionHigherPosition(), "*", "%");
            String ouName = StringUtils.replace(form.getSearchPositionOrganizationalUnit(), "*", "%");
            Long roleId = form.getSearchPositionRoleIdLong();
            filters = buildFilters(positionName, positionSymbol, higherPositionName, ouName, roleId);
        } 
        return filters;
    }
    
	/**
	 * Builds an AND group. Blank texts and a null role id add no filter, so an empty form matches
	 * every position. The four texts are matched with LIKE on the position's name, its symbol, its
	 * higher position's name and its organisational unit's name, and the role id is matched by
	 * equality on roles.id.
	 */
	private GroupHibernateFilter buildFilters(String positionName, String positionSymbol, String higherPositionName, String ouName, Long roleId ) {
        GroupHibernateFilter filters = new GroupHibernateFilter();
        filters.setLogicOperator(LogicOperator.AND);
        createStringFilter(filters, "higherPosition.name", higherPositionName, FilterOperator.LIKE);
        createStringFilter(filters, "organizationalUnit.name", ouName, FilterOperator.LIKE);
        createStringFilter(filters, "symbol", positionSymbol, FilterOperator.LIKE);
        createStringFilter(filters, "name", positionName, FilterOperator.LIKE);
        createLongFilter(filters, "roles.id", roleId, FilterOperator.EQ);
        return filters;
    }
    
    /**
     * Adds the filter only when the value is not null, empty or whitespace-only.
     */
    private void createStringFilter(GroupHibernateFilter filters, String property, String value, FilterOperator operator) {
        if (StringUtils.isNotBlank(value)) {
            filters.addFilter(new SimpleHibernateFilter(property, value, operator));
        }
    }

    /**
     * Adds the filter only when a role id was given.
     */
    private void createLongFilter(GroupHibernateFilter filters, String property, Long value, FilterOperator operator) {
        if (value != null) {
            filters.addFilter(new SimpleHibernateFilter(property, value, operator));
        }
    }

	/**
	 * Reads the display table's parameters, whose names are encoded for the table id "group" with
	 * ParamEncoder: "p" for the page number, "e" for export, "o" for sort order and "s" for the
	 * sort column. It writes the results into start, limit, bExport and sorter. Each part has its
	 * own try block, so a bad value in one part is logged and leaves the defaults of that part in
	 * place.
	 */
	public synchronized void setupPages(HttpServletRequest request, String userName) {
		start = 0;
		int iPageNr = 0;
		int iSortColumnNr = 0;
		int iSortOrderType = 0;
		String sSortColumnName = "";
		// Page size is looked up per user on every call, so a changed setting applies on the next
		// request.
		limit = UsersManagement.getUserDefinedPageSize(userName);

		// pagging
		try {
			String pageNr = new ParamEncoder("group").encodeParameterName("p");
			log.debug("pageNr:" + pageNr);
			String sVal = request.getParameter(pageNr);
			log.debug("sVal:" + sVal);
			if (sVal != null)
				iPageNr = Integer.parseInt(sVal);
			// Page numbers count from 1. For example, page 3 with a limit of 20 gives start = 40.
			// With no parameter, iPageNr stays 0, which gives -limit, and that is clamped to 0. A
			// non-numeric value throws before this line, so start keeps the 0 set above.
			start = (iPageNr - 1) * limit;
			if (start < 0)
				start = 0;
		} catch (Exception e) {
			log.debug("Blad, Brak paging");
			log.error(e.getLocalizedMessage(), e);
		}

		// export
		bExport = false;
		try {
			String exportType = new ParamEncoder("group").encodeParameterName("e");
			log.debug("exportType:" + exportType);
			String sVal = request.getParameter(exportType);
			log.debug("exportType param. value: " + sVal);
			// Only the presence of the export parameter counts, so even an empty value turns
			// export on.
			if (sVal == null)
				bExport = false;
			else
				bExport = true;
		} catch (Exception e) {
			log.debug("Blad, brak exportu");
			log.error(e.getLocalizedMessage(), e);
		}

		// sort
		try {
			String sOrder = new ParamEncoder("group").encodeParameterName("o");
			String sSortColumnNr = new ParamEncoder("group").encodeParameterName("s");

			log.debug("sOrder:" + sOrder);
			String sOrderVal = request.getParameter(sOrder);
			String sSortColumnNrVal = request.getParameter(sSortColumnNr);
			log.debug("sOrderVal:" + sOrderVal);
			// Sorting defaults to name in ascending order when the table sends no order parameter.
			sSortColumnName = "name";
			if (sOrderVal != null) {
				iSortOrderType = Integer.parseInt(sOrderVal);
				iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
				// Table column 1 maps to name, 2 to symbol, 4 to higherPosition.symbol and 6 to
				// organizationalUnit.symbol; any other number keeps name. If the column parameter
				// is missing or not numeric, parseInt throws after the order type has been read,
				// so the sort stays on name but keeps that direction.
				if (iSortColumnNr == 1)
				    sSortColumnName = "name";
				if (iSortColumnNr == 2)
				    sSortColumnName = "symbol";
				if (iSortColumnNr == 4)
				    sSortColumnName = "higherPosition.symbol";
				if (iSortColumnNr == 6)
				    sSortColumnName = "organizationalUnit.symbol";
			}
		} catch (Exception e) {
			log.debug("Blad, brak sort");
			log.error(e.getLocalizedMessage(), e);
		}

		log.debug("iPageNr: " + iPageNr + ", iOffset: " + start);
        // Order type 1 means descending; 0 or any other value means ascending.
        if (StringUtils.isNotBlank(sSortColumnName)) {
            SortDirection direction = SortDirection.ASC;
            if (iSortOrderType == 1)
                direction = SortDirection.DESC;
            sorter = new Sorter(sSortColumnName, direction);
        } 
	}
}
