/*
 * Stamps a binder number onto a range of barcoded documents in the index table "pm_idx_" + the
 * process definition id, in the column named by a parameter. The first and last document codes
 * from the context are each split into a three-character prefix and a numeric rest. The update
 * runs only when both prefixes match and both rests are all digits. The same range is then read
 * back, and each row is logged as assigned or not assigned by comparing its column with the binder
 * number. When the codes do not meet that form, an error is logged and the method returns without
 * throwing.
 */
package com.valdador.pwfl.util.extension.P0076.proces.etykiety.automatic;

import com.valdador.cuf.sql.query.DMLQuery;
import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrzypiszNumerSegregatora {

	private static Logger log = LoggerFactory.getLogger(PrzypiszNumerSegregatora.class);

	/**
	 * Table-name prefix; for example definition id "abc" gives the table pm_idx_abc.
	 */
	private static final String PM_IDX_ = "pm_idx_";

	/**
	 * @ToolAgentParam(formalparam="in_activityId", actualparament="activityId",
	 *                 fieldtype="NONE") String in_activityId,
	 * @ToolAgentParam(formalparam="in_processId", actualparament="processId",
	 *                 fieldtype="NONE") String in_processId,
	 * @ToolAgentParam(formalparam="in_processDefId",
	 *                 actualparament="ST_FAKTURY_ID_DEF", fieldtype="NONE")String
	 *                 in_processDefId
	 */
	public static void execute(AppParameter in_activityId, AppParameter in_processId, AppParameter in_processDefId, AppParameter in_columnName)
			throws Exception {

		log.trace("*** PrzypiszNumerSegregatora application ***");

		ProcessService processService = ServiceFactory.getProcessService();

		final String ST_FAKTURY_ID_DEF = (String) in_processDefId.the_value;
		final String processId = (String) in_processId.the_value;
		final String columnName = (String) in_columnName.the_value;
		// Table and column names are concatenated into the SQL text, not bound as parameters, so
		// both must be valid identifiers.
		final String tableName = PM_IDX_ + ST_FAKTURY_ID_DEF;

		try {
			Map<String, Object> processContextMap = processService.getProcessContext(processId);
			// A missing code throws NullPointerException, and a code shorter than three characters
			// throws on substring. For example, "FAK000123" splits into prefix "FAK" and number
			// "000123", which becomes 123.
			String rodzajKodu1 = ((String) processContextMap.get("pierwszy_dokument_w_seg")).substring(0, 3);
			String rodzajKodu2 = ((String) processContextMap.get("ostatni_dokument_w_seg")).substring(0, 3);
			String nrSegregatora = (String) processContextMap.get("numer_segregatora");
			String nrPoczatkowy = ((String) processContextMap.get("pierwszy_dokument_w_seg")).substring(3);
			String nrKoncowy = ((String) processContextMap.get("ostatni_dokument_w_seg")).substring(3);

			// Requires the same prefix on the first and last code and digits-only numbers;
			// Long.valueOf can still throw for more than 19 digits.
			if (StringUtils.equals(rodzajKodu1, rodzajKodu2) && isNumeric(nrPoczatkowy) && isNumeric(nrKoncowy)) {
				String rodzajKodu = rodzajKodu1;
				Long nrPierwszegoDoc = Long.valueOf(nrPoczatkowy);
				Long nrOstatniegoDoc = Long.valueOf(nrKoncowy);

				log.debug("Nr segregatora{}, Pierwszy dokument w segregatorze {}, Ostatni dokument w segregatorze {}",
						nrSegregatora, nrPierwszegoDoc, nrOstatniegoDoc);

				// The read-back runs after the update so each row's column can be compared with
				// the binder number.
				setValuesForColumnInPM_IDXTable(tableName, columnName, nrSegregatora, rodzajKodu, nrPierwszegoDoc,
						nrOstatniegoDoc);

				List<Map<String, Object>> processIds = getProcessIdsFromPM_IDX(tableName, columnName, rodzajKodu,
						nrPierwszegoDoc, nrOstatniegoDoc);

				for (Map<String, Object> currentProcessId : processIds) {
					String sCurrentProcessId = (String) currentProcessId.get("processid");
					String sCurrentBarcodeNmb = (String) currentProcessId.get("nr_barcode");
					String sCurrentColumnValue = (String) currentProcessId.get(columnName);
					// StringUtils.equals handles null, so a null binder number matches rows whose
					// column is also null.
					if (StringUtils.equals(nrSegregatora, sCurrentColumnValue)) {
						log.debug("Nr segregatora {} został przypisany dla faktury z kodem kreskowym {} dla procesu {}",
								nrSegregatora, sCurrentBarcodeNmb, sCurrentProcessId);
					} else {
						log.debug(
								"Nr segregatora {} nie został przypisany dla faktury z kodem kreskowym {} dla procesu {}",
								nrSegregatora, sCurrentBarcodeNmb, sCurrentProcessId);
					}
				}
			} else {
				log.error("Wartosc poczatkowa lub koncowa kodu kreskowego jest niezgodna ze standardem.");
			}

		} catch (Exception e) {
			// Only the cause is passed to the logger, then the same exception is rethrown to the
			// workflow engine.
			log.error(e.getMessage(), e.getCause());
			throw e;
		}
		return;
	}

	/**
	 * Matches rows whose barcode starts with the prefix and whose characters 4 to 9, cast to
	 * bigint, lie between start and end inclusive. For example, start 100 and end 105 cover six
	 * numbers.
	 */
	private static void setValuesForColumnInPM_IDXTable(String tableName, String columnName, String nrSegregatora,
			String rodzajKodu, Long nrPierwszegoDoc, Long nrOstatniegoDoc) {
		QueryExecutor executor = CufComponentFactory.getQueryExecutor();
		DMLQuery query = new DMLQuery();
		query.setQuery("update " + tableName + " set " + columnName
				+ "=:value where substr(nr_barcode, 1, 3)=:prefix AND (cast(substr(nr_barcode, 4, 6) as bigint) between :start AND :end)");
		query.addParameter(new ParamValue("value", nrSegregatora, SqlTypes.STRING));
		query.addParameter(new ParamValue("prefix", rodzajKodu, SqlTypes.STRING));
		query.addParameter(new ParamValue("start", nrPierwszegoDoc, SqlTypes.LONG));
		query.addParameter(new ParamValue("end", nrOstatniegoDoc, SqlTypes.LONG));
		executor.executeUpdate(query);
	}

	/**
	 * Uses the same prefix and range filter as the update and returns distinct rows keyed by
	 * processid, nr_barcode and the column name.
	 */
	private static List<Map<String, Object>> getProcessIdsFromPM_IDX(String tableName, String columnName,
			String barcodePrefix, long start, long end) {
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery("select distinct processid, nr_barcode, " + columnName + " from " + tableName
				+ " where substr(nr_barcode, 1, 3)=:prefix AND (cast(substr(nr_barcode, 4, 6) as bigint) between :start AND :end)");
		builder.addScalar("processid", StandardBasicTypes.STRING);
		builder.addScalar("nr_barcode", StandardBasicTypes.STRING);
		builder.addScalar(columnName, StandardBasicTypes.STRING);
		builder.setParameter("prefix", barcodePrefix);
		builder.setParameter("start", start);
		builder.setParameter("end", end);
		SQLFinder finder = FinderFactory.getSQLFinder();
		return finder.find(builder);
	}

	/**
	 * Null and the empty string give false, because "+" needs at least one character. Only ASCII
	 * digits pass, so "00012" is true and "12a" is false.
	 */
	public static boolean isNumeric(String str) {
		if (str == null) {
			return false;
		}
		return str.matches("[0-9]+");
	}
}
