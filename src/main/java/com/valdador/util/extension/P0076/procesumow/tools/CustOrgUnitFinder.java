/*
 * Finds the organizational units that hold at least one position with a given role, and returns
 * them either as entities or as chooser rows. The row form calls the entity form and keeps only
 * each unit's symbol and name.
 */
package com.valdador.util.extension.P0076.procesumow.tools;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class CustOrgUnitFinder 
{
	
	/**
	 * Fragment kodu pobierający jednostki organizacyjne
	 * @return
	 */
	public List<OrganizationalUnit> findOrgUnitsWithUserWithRole(String sRoleId)
	{
		List<OrganizationalUnit> result = new ArrayList<OrganizationalUnit>();
		
		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		
		DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
	
		// Loads each position's unit in the same query, so reading it later needs no further
		// lookup.
		dc.setFetchMode("organizationalUnit", FetchMode.JOIN);
		// Joining the roles collection under an alias lets the role id be matched in the
		// restriction.
		dc.createAlias("roles", "rol");
		dc.add(Restrictions.eq("rol.roleId", sRoleId));
		
		List<Position> positinsWIthRole = positionFinder.findByCriteria(dc);
		// The set removes units shared by several positions, comparing them by equals and
		// hashCode. The result keeps the set's iteration order and is not sorted.
		Set<OrganizationalUnit> organizationalUnit = new HashSet<OrganizationalUnit>();
		for (Position position : positinsWIthRole)
		{
			organizationalUnit.add(position.getOrganizationalUnit());
		}
		
		result.addAll(organizationalUnit);
				
		return result;
	}
	
	/**
	 * Fragment kodu pobierający jednostki organizacyjne
	 * @return
	 */
	public List<Map<String, String>> findOrgUnitsWithUserWithRoleAsDCList(String sRoleId)
	{
		List<OrganizationalUnit> orgUnits = findOrgUnitsWithUserWithRole(sRoleId);
		
		List<Map<String, String>>	result = new ArrayList<Map<String, String>>();
		
		for(OrganizationalUnit orgUnit : orgUnits)
		{
			// A position without a unit puts null into the set, and that entry is skipped here.
			if(orgUnit != null)
			{
				Map<String, String> resultRecord = new HashMap<String, String>();
				
				resultRecord.put("ou_symbol", orgUnit.getSymbol());
				resultRecord.put("ou_name", orgUnit.getName());
				result.add(resultRecord);
			}
		}
		
		
		return result;
		
	}

}
