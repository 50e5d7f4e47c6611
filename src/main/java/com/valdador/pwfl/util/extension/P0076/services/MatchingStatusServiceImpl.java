/*
 * Decides the status text kept on matching objects, both for the whole document and for each
 * position. updateStatusBasedOnPositionsStatuses builds a document status from a ';'-separated
 * list of position statuses and then passes it through updateStatus. The same overwrite rule
 * therefore guards both computed and direct updates. A status is replaced only while it is blank
 * or still neutral, unless the new value is the manual-pairing text.
 */
package com.valdador.pwfl.util.extension.P0076.services;

import com.valdador.pwfl.util.extension.P0076.model.status.MatchingStatus;
import com.valdador.pwfl.util.extension.P0076.model.status.PositionMatchingStatus;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service("matchingStatusService")
public class MatchingStatusServiceImpl implements MatchingStatusService {
    @Override
    public String getStatus(final MatchingStatus status) {
        return status.getStatus();
    }

    @Override
    public void updateStatus(final MatchingStatus currentStatus, final String newStatus) throws IllegalArgumentException {
        if (StringUtils.isBlank(newStatus)) {
            throw new IllegalArgumentException("'newStatus' parameter can't be blank.");
        }

        // Worked example: if the current status is ROZBIEŻNOŚĆ and the new one is BRAK
        // ROZBIEŻNOŚCI., none of the three checks holds and the status stays the same. Only the
        // full manual-pairing text overrides a non-neutral status.
        final boolean isBlankOrHasBrakStatusOrShouldBeChangedWithRecznyStatus =
                StringUtils.isBlank(currentStatus.getStatus())
                        || currentStatus.getStatus().equals("BRAK ROZBIE\u017bNO\u015aCI.")
                        || newStatus.equals("SPAROWANIE R\u0118CZNE - pozycje faktury zosta\u0142y sparowane r\u0119cznie w module PZ.");

        if (isBlankOrHasBrakStatusOrShouldBeChangedWithRecznyStatus) {
            currentStatus.setStatus(newStatus);
        }
    }

    @Override
    public void updateStatusBasedOnPositionsStatuses(final MatchingStatus status, final String positionsStatuses) {
        // A computed status never equals the manual-pairing text. It therefore lands only when the
        // current status is blank or BRAK ROZBIEŻNOŚCI.
        final String newStatus = selectStatusBasedOnPositionsStatuses(positionsStatuses);
        updateStatus(status, newStatus);
    }

    /**
     * Method that creates status based on positions statuses.
     *
     * @param positions String with positions statuses separated with ';'.
     * @return String with status.
     */
    private String selectStatusBasedOnPositionsStatuses(final String positions) {
        if (StringUtils.isBlank(positions)) {
            return "BRAK SPAROWANIA LUB SPAROWANIE CZ\u0118\u015aCIOWE - istniej\u0105 niesparowane pozycje w Tabeli Danych Faktury.";
        }

        // Any token other than the two neutral values makes the result ROZBIEŻNOŚĆ. For example,
        // "Nie;X" returns it on X. "Nie;;Nie" also returns it, because the empty middle token is
        // not neutral. Trailing empty tokens are dropped by split.
        for (String stat : positions.split(";")) {
            if (!stat.equals("Nie") && !stat.equals("Wi\u0119cej ni\u017c jedna pasuj\u0105ca pozycja na fakturze")) {
                return "ROZBIE\u017bNO\u015a\u0106 - przynajmniej jedna ze sparowanych pozycji faktury jest rozbie\u017cna.";
            }
        }

        // Reached only when every token is "Nie" or the "Więcej niż jedna…" text.
        return "BRAK ROZBIE\u017bNO\u015aCI.";
    }

    @Override
    public String getPositionStatus(final PositionMatchingStatus positionStatus) {
        return positionStatus.getStatus();
    }

    @Override
    public void updatePositionStatus(final PositionMatchingStatus positionStatus, final String status) {
        final String currentStatus = positionStatus.getStatus();
        // This method has no blank check, unlike updateStatus. The new value is compared last, so
        // the three checks on the current status decide first.
        final boolean isBlankOrNieOrMoreStatusOrShouldBeChangedWithReczny = StringUtils.isBlank(currentStatus)
                || currentStatus.equals("Nie")
                || currentStatus.equals("Wi\u0119cej ni\u017c jedna pasuj\u0105ca pozycja na fakturze")
                || status.equals("Sparowane r\u0119cznie");

        if (isBlankOrNieOrMoreStatusOrShouldBeChangedWithReczny) {
            positionStatus.setStatus(status);
        }
    }
}
