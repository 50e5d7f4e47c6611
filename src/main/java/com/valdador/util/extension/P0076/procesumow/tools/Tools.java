/*
 * Static helpers, plus one instance method, getCurrencyExchange. They join strings with
 * semicolons, convert between yyyy-MM-dd strings and dates, reshape maps through
 * DynamicTableFunctions, filter, sort and page lists of row maps, and look up users, activities
 * and exchange rates. Row lists are lists of string maps keyed by column id, and filterByDCKEY,
 * sortMapping and correctData can be applied in turn to narrow such a list, order it and cut out
 * one page. The date converters share one formatter under its lock, while addDayInWFDate builds
 * its own formatter on each call.
 */
package com.valdador.util.extension.P0076.procesumow.tools;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.text.Collator;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class Tools {

	/**
	 * Used only by getCurrencyExchange to report a failed rate lookup.
	 */
	private static Logger log = Logger.getLogger(Tools.class);

	/**
	 * The pattern gives dates such as 2024-03-05 with no time part. SimpleDateFormat is not
	 * thread-safe, so every use locks this one shared instance.
	 */
	private static final java.text.SimpleDateFormat MPM_DATE_FORMAT = new java.text.SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Joins the values in iteration order with ';' and no trailing separator, e.g. [a, b, c] gives
	 * "a;b;c". An empty collection gives "", and a null element is written as "null".
	 */
	public static String convertToMPMList(Collection<String> listToConvert) {
		StringBuilder sbResult = new StringBuilder();
		boolean firstResult = true;
		for (String record : listToConvert) {
			if (firstResult) {
				sbResult.append(record);
				firstResult = false;
			} else {
				sbResult.append(";" + record);
			}
		}
		return sbResult.toString();
	}

	/**
	 * Parses with the shared yyyy-MM-dd format while holding its lock; a string that does not
	 * begin with such a date throws ParseException.
	 */
	public static Date convertDateFromStringToDate(String sDate) throws ParseException {
		synchronized (MPM_DATE_FORMAT) {
			return MPM_DATE_FORMAT.parse(sDate);
		}
	}

	public static String convertDateFromDateToString(Date dDate) {
		synchronized (MPM_DATE_FORMAT) {
			return MPM_DATE_FORMAT.format(dDate);
		}
	}

	/**
	 * konwersja typu Date->String->Date z czyszczeniem godzin i minut
	 */
	public static Date getCurrentDate(){
		// Formatting and then reparsing drops the time of day, giving today's midnight in the
		// default time zone. If the round trip fails, the exception is swallowed and the full
		// current time is returned instead.
		Date result = new Date();
		try{
			String sResult = convertDateFromDateToString(result);
			result = convertDateFromStringToDate(sResult);
		}catch(Exception e){}
		return result;
	}

	/**
	 * Copies the column ids into an array so the list form can reuse the varargs overload below.
	 */
	public static List<Map<String, String>> convertFromMapStringToListOfMaps(Map<String, String> contextMap, List<String> columnIds) {
		String[] aColumnIds = new String[columnIds.size()];
		for(int i=0;i<columnIds.size();i++){
			aColumnIds[i] = columnIds.get(i);
		}
		return convertFromMapStringToListOfMaps(contextMap, aColumnIds);
	}

	/**
	 * Widens the values to Object so the map fits DynamicTableFunctions, which does the
	 * conversion.
	 */
	public static List<Map<String, String>> convertFromMapStringToListOfMaps(Map<String, String> contextMap, String... args) {
		Map<String, Object> objectMap = Tools.parseToMapObjectValues(contextMap);
		return convertFromMapToListOfMaps(objectMap, args);
	}

	public static List<Map<String, String>> convertFromMapToListOfMaps(Map<String, Object> contextMap, String... args) {
		List<Map<String, String>> result =  DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, args);
		return result;
	}

	/**
	 * DynamicTableFunctions builds an Object-valued map from the rows, and each value is then
	 * turned back into a string with toString, so every value it yields must be non-null.
	 */
	public static Map<String, String> convertFromListOfMapsToMap(List<Map<String, String>> listOfMap, String... args) {
		Map<String, Object> resultObject = DynamicTableFunctions.convertFromListOfMapsToMap(listOfMap, args);
		Map<String, String> result = parseToMapStringValues(resultObject);
		return result;
	}

	/**
	 * Copies the entries into a new HashMap; the values stay the same String objects and only the
	 * declared type widens.
	 */
	public static Map<String, Object> parseToMapObjectValues(Map<String, String> toParse) {
		Map<String, Object> result = new HashMap<String, Object>();
		for(String id : toParse.keySet()){
			result.put(id, toParse.get(id));
		}
		return result;
	}

	/**
	 * Each value is replaced by its toString; a null value throws NullPointerException, so callers
	 * must pass maps without null values.
	 */
	public static Map<String, String> parseToMapStringValues(Map<String, Object> toParse) {
		Map<String, String> result = new HashMap<String, String>();
		for(String id : toParse.keySet()){
			result.put(id, toParse.get(id).toString());
		}
		return result;
	}

	/**
	 * Builds a comment stamped with the current time in milliseconds and the user id admin, then
	 * stores it through the comment service.
	 */
	public static void addCommentAsAdmin(String sComment, String sActivityId, String sProcessId){
		CommentService commentService = ServiceFactory.getCommentService();
		Date date = new Date();

		Comment comment = new Comment();
		comment.setActivityId(sActivityId);
		comment.setComment(sComment);
		comment.setProcessId(sProcessId);
		comment.setTimestamp(date.getTime());
		comment.setUserId("admin");

		commentService.createComment(comment);
	}

	/**
	 * Keeps the records whose value under sDCKEYId contains sDCKEYValue, ignoring case, e.g.
	 * filter "pol" keeps "Polska" and "Opole". An empty filter keeps every record. Each record
	 * must hold a non-null value for that key, and the input list itself is left unchanged.
	 */
	public static List<Map<String, String>> filterByDCKEY(List<Map<String, String>> records, String sDCKEYId, String sDCKEYValue){
		String sLowerDCKEYValue = sDCKEYValue.toLowerCase();
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for(Map<String, String> record:records){
			String sValueOnList = record.get(sDCKEYId).toLowerCase();
			if(sValueOnList.indexOf(sLowerDCKEYValue)>-1){
				result.add(record);
			}
		}
		return result;
	}

	/**
	 * Sorts a copy of the key values with Polish collation (null last), then maps each key back to
	 * the first record with it that is not yet placed, so records sharing a key all stay.
	 */
	public static List<Map<String, String>> sortMapping(List<Map<String, String>> result, String dcKeyColumn){

		// Null keys are collected too, so the sorted list has one entry per record.
		List<String> sortValue = new ArrayList<String>();
		for (Map<String, String> map : result) {
			sortValue.add(map.get(dcKeyColumn));
		}


		//collator take into consideration polish letters
		Collections.sort(sortValue, Comparator.nullsLast(Collator.getInstance(new Locale("pl", "PL"))));

		List<Map<String,String>> sortResult = new ArrayList<Map<String,String>>();
		// Working copy from which each placed record is removed, so the next record with the same
		// key is matched next time. For example, keys [B, A, B] sort to [A, B, B] and place A,
		// then the first B, then the second B.
		List<Map<String,String>> notPlaced = new ArrayList<Map<String,String>>(result);
		for(String name : sortValue) {
			for(Map<String,String> data : notPlaced) {
				String userNameInMap = data.get(dcKeyColumn);
				if(Objects.equals(userNameInMap, name)) {
					sortResult.add(data);
					// Removing from notPlaced while iterating it is followed at once by break, so
					// the loop never advances the invalidated iterator.
					notPlaced.remove(data);
					break;
				}
			}
		}
		return sortResult;
	}

	/**
	 * Cuts out the page [start, start+limit) clamped to size, e.g. start 20, limit 10 and size 25
	 * give rows 20 to 24 as a subList view backed by result. When start is at or past size, the
	 * whole list comes back unpaged, and a null list passes through. size must not exceed
	 * result.size().
	 */
	public static List<Map<String, String>> correctData(List<Map<String, String>> result, int start, int limit, int size){
		int stop = limit + start;
		if (result == null || start >= size){
			return result;
		}
		else {
			stop = (stop > size) ? size : stop;
			return result.subList(start, stop);
		}
	}

	/**
	 * The set removes duplicate names, because getUsersBySuperiorName can return the same user
	 * once for each superior position that user reports to.
	 */
	public static Collection<String> getUserNamesBySuperiorName(String superiorName) {
		List<User> usersList = getUsersBySuperiorName(superiorName);
		Set<String> userNames = new HashSet<String>();
		for(User user : usersList) {
			userNames.add(user.getUserName());
		}
		return userNames;
	}

	/**
	 * Finds every position held by superiorName, then for each one queries users holding any
	 * position whose higher position has that symbol. The results of all positions are appended,
	 * so a user may appear more than once.
	 */
	public static List<User> getUsersBySuperiorName(String superiorName) {
		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		List<Position> superiorPositions = positionFinder.findByUserName(superiorName,new String[0]);
		List<User>resultList = new ArrayList<User>();
		UserFinder userFinder = FinderFactory.getUserFinder();
		for(Position position : superiorPositions) {
			DetachedCriteria dc = DetachedCriteria.forClass(User.class);
			dc.createAlias("positions", "pos");
			dc.createAlias("pos.higherPosition", "higherPos");
			dc.add(Restrictions.eq("higherPos.symbol", position.getSymbol()));
			resultList.addAll(userFinder.findByCriteria(dc, 0, 1000, true));
		}
		return resultList;
	}

	/**
	 * Adds dNo days to a yyyy-MM-dd string (a negative value subtracts), rolling over months and
	 * years, e.g. "2024-02-28" plus 2 gives "2024-03-01". A fresh formatter per call avoids the
	 * shared lock. Any failure, including an unparsable date, becomes one generic Exception.
	 */
	public static String addDayInWFDate(String sDate, int dNo) throws Exception{
		String sResult = "";

		try{
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Date date = df.parse(sDate);

			Calendar cNowDay = Calendar.getInstance();
			cNowDay.setTime(date);
			cNowDay.add(Calendar.DATE, dNo);
			sResult = df.format(cNowDay.getTime());
		}catch(Exception ex){
			throw new Exception("Metoda addDayInWFDate cant return correct date");
		}

		return sResult;
	}

	/**
	 * PostgreSQL query for the newest rate whose date lies strictly before the given day. ilike
	 * makes the currency code match ignore case, and the two placeholders are bound by position,
	 * code first and then date.
	 */
	private static String sExchangeQuery = "select rate,date,code from pm_cuf_currencyexchangerate " +
			"where code ilike ? " +
			"and date < to_date(?,'YYYY-MM-DD') " +
			"order by date desc limit 1";

	/**
	 * Fills kurs_waluty on each record in place and returns the same list. PLN gets 1, other
	 * currencies get the queried rate, and a currency with no earlier rate is left without the
	 * key. Each record needs a non-null waluta. On any error, records already filled keep their
	 * rates, the rest stay unset, and the list is still returned; the session is closed in every
	 * case.
	 */
	public List<Map<String,String>> getCurrencyExchange(List<Map<String, String>> dcList, String sExchangeDate){
		Session session = null;
		String sQuery = "";
		try {
			session = HibernateUtil.getSessionFactory().openSession();

			String sWaluta = "";

			for(Map<String,String> record:dcList){
				sWaluta = record.get("waluta");

				if(sWaluta.equalsIgnoreCase("pln")){
					record.put("kurs_waluty", "1");
				}else{
					sQuery = sExchangeQuery;

					Query query = session.createSQLQuery(sQuery);
					query.setParameter(0, sWaluta);
					query.setParameter(1, sExchangeDate);
					query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

					@SuppressWarnings("unchecked")
					Map<String,Object> queryResult = (Map<String, Object>) query.uniqueResult();
					if(queryResult != null){

						record.put("kurs_waluty", String.valueOf(queryResult.get("rate")));
					}
				}
			}

		} catch (Exception ex) {
			log.error("Nie powiod\u0142o si\u0119 przypisanie kurs\u00f3w ");
			log.error(ex.getMessage());
			return dcList;
		}finally{
			if (session != null && session.isOpen())
				session.close();
		}
		return dcList;
	}
	/**
	 * Returns, among the process's activities of the given definition, the one with the latest
	 * start time, or null when none matches. On equal start times the one found first is kept,
	 * because the comparison is strict.
	 */
	public static Activity getLastActivityByProcesIdAndActivityDefinitionId(String sProcessId, String sActivityDefId) {


		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
		List<Activity> activitis = activityFinder.findByProcessId(sProcessId, new String[0]);

		Activity result = null;

		for(Activity activity: activitis){
			if(result==null && activity.getActivityDefinitionId().equals(sActivityDefId)){
				result = activity;
			}else{
				if(activity.getActivityDefinitionId().equals(sActivityDefId)){
					if(result.getStartedTime().getTime()<activity.getStartedTime().getTime()){
						result = activity;
					}
				}
			}
		}
		return result;
	}
}
