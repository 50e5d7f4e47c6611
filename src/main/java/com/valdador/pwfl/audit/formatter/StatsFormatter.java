/*
 * Describes a statistics request for the audit log. It stores the date range as sent and the
 * statistic type replaced by its localized label. Only for the periodic user statistic does it
 * also store the localized period. Type codes are matched case-insensitively; unknown codes and
 * blank values pass through unchanged. Any exception inside the try is logged and an empty map is
 * returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.support.MessageSourceAccessor;

public class StatsFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(StatsFormatter.class);

	private final String startDateKey = "startDate";
	private final String endDateKey = "endDate";
	private final String statTypeKey = "statType";
	private final String userStatDayTypeKey = "userStatDayType";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		// The accessor is fetched outside the try, so a failure here is not caught by the handler
		// below.
		MessageSourceAccessor messageSource = MessageHelper.getInstance().getMessageSourceAccessor();
		try {
			String statType = params.get(statTypeKey);
			String userStatDayType = params.get(userStatDayTypeKey);
			// Set only for the userStatDay code; it gates the period entry, so userStatDayPerProc,
			// for instance, never gets one even when userStatDayType is sent.
			boolean bUseUserStatDayType = false;
			if (!StringUtils.isBlank(statType)) {
				if (statType.equalsIgnoreCase("userStat")) {
					statType = messageSource.getMessage("Statystyka_uzytkownikow");
				} else if (statType.equalsIgnoreCase("userStatPerProcess")) {
					statType = messageSource.getMessage("Statystyka_uzytkownikow_w_podziale_na_procesy");
				} else if (statType.equalsIgnoreCase("userStatDay")) {
					statType = messageSource.getMessage("Statystyka_okresowa_uzytkownikow");
					bUseUserStatDayType = true;
				} else if (statType.equalsIgnoreCase("userStatDayPerProc")) {
					statType = messageSource.getMessage("Statystyka_okresowa_uzytkownikow_w_przedziale_na_procesy_i_zadania");
				} else if (statType.equalsIgnoreCase("procStat")) {
					statType = messageSource.getMessage("Statystyka_procesow");
				} else if (statType.equalsIgnoreCase("procStatPerTask")) {
					statType = messageSource.getMessage("Statystyka_zadan_w_procesach");
				} else if (statType.equalsIgnoreCase("fullStat")) {
					statType = messageSource.getMessage("Pelna_statystyka");
				}
			}
			LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
			// Dates are copied as raw strings, neither parsed nor reformatted.
			map.put(AuditParamsNames.DATE_FROM.toString(), params.get(startDateKey));
			map.put(AuditParamsNames.DATE_TO.toString(), params.get(endDateKey));
			map.put(AuditParamsNames.STAT_TYPE_NAME.toString(), statType);
			// Example: statType "USERSTATDAY" with userStatDayType "Week" adds the label resolved
			// from the weekly key. With a blank period no period entry is added at all, and an
			// unrecognized period such as "quarter" is stored as sent.
			if (bUseUserStatDayType && !StringUtils.isBlank(userStatDayType)) {
				if (userStatDayType.equalsIgnoreCase("day")) {
					userStatDayType = messageSource.getMessage("Dzienna");
				} else if (userStatDayType.equalsIgnoreCase("week")) {
					userStatDayType = messageSource.getMessage("Tygodniowa");
				} else if (userStatDayType.equalsIgnoreCase("month")) {
					userStatDayType = messageSource.getMessage("Miesieczna");
				} else if (userStatDayType.equalsIgnoreCase("year")) {
					userStatDayType = messageSource.getMessage("Roczna");
				}
				map.put(AuditParamsNames.USER_STAT_DAY_TYPE_NAME.toString(), userStatDayType);
			}
			return map;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

}
