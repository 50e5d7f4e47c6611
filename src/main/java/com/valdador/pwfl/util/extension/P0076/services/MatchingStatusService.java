package com.valdador.pwfl.util.extension.P0076.services;

import com.valdador.pwfl.util.extension.P0076.model.status.MatchingStatus;
import com.valdador.pwfl.util.extension.P0076.model.status.PositionMatchingStatus;

/**
 * Reads and updates matching status strings. Once an update has written a non-blank value other
 * than the listed "open" values, later updates keep it, apart from the manual-matching status,
 * which always overrides.
 */
public interface MatchingStatusService {

    /**
     * Method responsible for return value of MatchingStatus#status property.
     *
     * @param status Object that represents MatchingStatus.
     * @return String with MatchingStatus#status.
     */
    String getStatus(final MatchingStatus status);

    /**
     * Method that updates status of MatchingStatus object. Status will be changed if current status is blank or is
     * "BRAK ROZBIEŻNOŚCI.", or if 'newStatus' is the "SPAROWANIE RĘCZNE" status.
     *
     * @param currentStatus Current status object.
     * @param newStatus     New status.
     */
    void updateStatus(final MatchingStatus currentStatus, final String newStatus);

    /**
     * Updates status based on positions statuses separated with ';'.
     *
     * @param status            Status object.
     * @param positionsStatuses Positions statuses as string.
     */
    void updateStatusBasedOnPositionsStatuses(final MatchingStatus status, final String positionsStatuses);


    /**
     * Method responsible for return value of position's status.
     *
     * @param positionStatus Object that represents position status.
     * @return String with position status.
     */
    String getPositionStatus(final PositionMatchingStatus positionStatus);

    /**
     * Method that updates position status string. Status will be changed if current status is blank or is "Nie" or
     * "Więcej niż jedna pasująca pozycja na fakturze", or if new status is "Sparowane ręcznie".
     *
     * @param positionStatus Object that represents position status.
     * @param status         String with new status.
     */
    void updatePositionStatus(final PositionMatchingStatus positionStatus, final String status);
}
