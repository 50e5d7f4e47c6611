/*
 * Static helpers for a workflow extension. They format and parse decimal text written with either
 * a comma or a dot, add a comment to a process, return the current date as text, map a trade unit
 * to its stored counterpart in pm_st_jednostki_miar, and collect tax codes from table rows.
 */
package com.valdador.pwfl.util.extension.P0076;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.jooq.tools.StringUtils;

public class Tools {

	private static Logger log = Logger.getLogger(Tools.class);

	/**
	 * DF_KWOTA and DF_0 use the default locale's symbols, so their decimal separator can be a
	 * comma. The two formats built with ds always print a dot.
	 */
	private static final DecimalFormat DF_KWOTA = new DecimalFormat("0.00");
	private static final DecimalFormat DF_0 = new DecimalFormat("0");

	private static final DecimalFormatSymbols ds = new DecimalFormatSymbols(Locale.US);

	private static final DecimalFormat DF_KWOTA_WITHOUT0 = new DecimalFormat("0.##", ds);

	private static final DecimalFormat DF_KWOTA_WITH0 = new DecimalFormat("0.00", ds);

	public static String formatInt(BigDecimal liczba) {
		if (liczba == null) {
			return "";
		}
		// intValue truncates toward zero: 2.9 gives '2' and -2.9 gives '-2'.
		return DF_0.format(liczba.intValue());
	}

	public static String format2(BigDecimal liczba) {
		if (liczba == null) {
			return "";
		}
		// Rounds through a double before printing two decimals. For example, 12.3456 becomes
		// 1234.56, rounds to 1235, and prints as '12.35'.
		return DF_KWOTA.format(round2(liczba));
	}

	public static double round2(BigDecimal liczba) {
		return (double) Math.round(liczba.doubleValue() * 100) / 100;
	}

	public static String format2_without0(BigDecimal liczba) {
		if (liczba == null) {
			return "";
		}
		// The '0.##' pattern drops trailing zeros: 5.10 gives '5.1' and 5 gives '5'. Digits past
		// two places are rounded half-even.
		return DF_KWOTA_WITHOUT0.format(liczba);
	}

	public static String format2_with0(BigDecimal liczba) {
		if (liczba == null) {
			return "";
		}
		// Always prints two decimals with a dot, so 5 gives '5.00'.
		return DF_KWOTA_WITH0.format(liczba);
	}

	public static BigDecimal convertStringToBigDecimal(String value) throws NumberFormatException {
		log.debug("value: " + value);

		// Null or empty text means zero, and a comma becomes a dot, so '12,5' gives 12.5. Text
		// such as '1.234,5' still throws NumberFormatException to the caller.
		if (value == null || value.equals("")) {
			value = "0";
		}

		return new BigDecimal(value.replace(",", "."));
	}
	
	public static BigDecimal convertStringToAmount(String value) {
		return convertStringToFormattedBigDecimal(value, 2);
	}
	
	public static BigDecimal convertStringToQuantity(String value) {
		return convertStringToFormattedBigDecimal(value, 4);
	}
	
	public static BigDecimal convertStringToFormattedBigDecimal(String value, int roundingScale) {
		if (StringUtils.isBlank(value)) {
			return BigDecimal.ZERO;
		}
		
		BigDecimal result = BigDecimal.ZERO;
		
		try {
			result = new BigDecimal(value.replace(",", "."));
			// Uses HALF_EVEN rounding, so '2,345' at scale 2 gives 2.34 and '2,355' gives 2.36.
			// Unparsable text is logged and yields zero instead of throwing.
			result = result.setScale(roundingScale, RoundingMode.HALF_EVEN);
		
		} catch (NumberFormatException | NullPointerException | ArithmeticException e) {
			log.error(e);
			result = BigDecimal.ZERO;
		}
		
		return result;
	}

	public static BigDecimal convertDoubleToBigDecimal(double value) {
		log.debug("value: " + value);

		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes a long decimal
		// expansion rather than 0.1.
		return new BigDecimal(value);
	}

	public static void printMap(Map<String, Object> map) {

		for (String i : map.keySet()) {
			log.debug("key: " + i + ", value: " + map.get(i));
		}
	}

	/**
	 * Does nothing when errorMsg is null. Otherwise it stores the message as a comment by user
	 * 'admin', stamped with the current time in milliseconds.
	 */
	public static void dodajKomentarzDzisiaj(String processId, String activityId, String errorMsg) {
		if (errorMsg == null) {
			return;
		}
		
		Comment comment = new Comment();
		comment.setProcessId(processId);
		comment.setActivityId(activityId);
		Date dDate = new Date();
		Long lTime = dDate.getTime();
		comment.setTimestamp(lTime);
		comment.setUserId("admin");
		comment.setComment(errorMsg);
		CommentService cs = ServiceFactory.getCommentService();
		cs.createComment(comment);
	}

	public static String pobierzAktualnaDate(String sFormat) {
		String sResult = "";

		// sFormat is a SimpleDateFormat pattern such as 'yyyy-MM-dd'. An invalid pattern throws
		// IllegalArgumentException.
		DateFormat df = new SimpleDateFormat(sFormat);
		String sCurrentDate = df.format(new Date());
		sResult = sCurrentDate.toString();

		return sResult;
	}
	
	public static String convertToSAPUnit(String unit) {
		String query = "SELECT DISTINCT handlowo, jedn_sap " + "FROM pm_st_jednostki_miar " + "WHERE handlowo=:handlowo";
		SQLBuilder builder = new SQLBuilder(query);
		builder.addScalar("handlowo", StandardBasicTypes.STRING);
		builder.addScalar("jedn_sap", StandardBasicTypes.STRING);
		Map<String, Object> condition = new HashMap<String, Object>();
		condition.put("handlowo", unit);
		builder.setParameters(condition);
		SQLFinder finder = FinderFactory.getSQLFinder();

		List<Map<String, Object>> result = finder.find(builder);

		// Uses the first matching row and returns its jedn_sap value when that is not blank,
		// otherwise the stored handlowo value. When no row matches, the input unit is returned
		// unchanged.
		if (result.size() > 0) {
			String hUnit = (String) result.get(0).get("handlowo");
			String sapUnit = (String) result.get(0).get("jedn_sap");
			if (StringUtils.isBlank(sapUnit)) {
				return hUnit;
			}
			return sapUnit;
		}
		return unit;
	}
	
	public static Set<String> getAllTaxCode(List<Map<String, String>> tabela){
			
		Set<String> taxCodeSet = new HashSet<>();
		
		for(Map<String, String> row : tabela){
			// A row without zs_t1_ksv adds null to the set. Duplicate codes collapse, so each
			// distinct code appears once.
			String code = row.get("zs_t1_ksv");
			taxCodeSet.add(code);
		}
		
		return taxCodeSet;
	}
	
	
	
}
