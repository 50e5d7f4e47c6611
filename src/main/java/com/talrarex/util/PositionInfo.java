/*
 * Builds display rows from position entities: convertFromPositions copies each position's id,
 * symbol and translated name, then the higher position's and the unit's translated names and
 * symbols when they exist.
 */
package com.talrarex.util;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/** A row of the positions list: the position, its higher position and its organizational unit. */
@Getter
public class PositionInfo {

    private String m_sPositionId;

    private String m_sName;

    private String m_sSymbol;

    /**
     * Null when the position has no higher position; the same holds for the symbol below.
     */
    private String m_sHigherPositionName;

    private String m_sHigherPositionSymbol;

    /**
     * Null when the position has no organizational unit, as is the unit symbol.
     */
    private String m_sOrgUnitName;

    private String m_sOrgUnitSymbol;

    /** The rows of the positions, with the names in the customer's texts. */
    public static List<PositionInfo> convertFromPositions(List<Position> positions, I18NCustom i18n) {
        // One row per position, in input order; an empty list gives an empty result.
        List<PositionInfo> rows = new ArrayList<>();
        for (Position position : positions) {
            PositionInfo row = new PositionInfo();
            row.m_sPositionId = String.valueOf(position.getId());
            // Names go through i18n, while symbols are copied as they are.
            row.m_sName = i18n.getString(position.getName());
            row.m_sSymbol = position.getSymbol();
            Position higher = position.getHigherPosition();
            if (higher != null) {
                row.m_sHigherPositionName = i18n.getString(higher.getName());
                row.m_sHigherPositionSymbol = higher.getSymbol();
            }
            OrganizationalUnit unit = position.getOrganizationalUnit();
            if (unit != null) {
                row.m_sOrgUnitName = i18n.getString(unit.getName());
                row.m_sOrgUnitSymbol = unit.getSymbol();
            }
            rows.add(row);
        }
        return rows;
    }
}
