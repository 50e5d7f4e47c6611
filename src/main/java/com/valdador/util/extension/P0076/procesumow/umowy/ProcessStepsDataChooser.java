/*
 * Supplies a data chooser with the steps of one process type, read from table pm_st_zadania using
 * the typ_procesu custom key. getDataFromDB runs the parameterised query and renames each row's
 * four columns to step_name, variable_name, variable_login_name and role_name.
 * getDataChooserResult pages that list, and getDataChooserResultSize counts it; each runs the
 * query again.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessStepsDataChooser implements DataChooser {
	private static final Logger log = LoggerFactory.getLogger(ProcessStepsDataChooser.class);
	private static int size;

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		String processType = mCustomKeys.get("typ_procesu");

		log.trace("*** ProcessStepsDataChooser ***");
		List<Map<String, String>> results = null;
		try {
			results = getDataFromDB(processType);
			size = results.size();
			// Clamps the page end to the list length, and a start past that end falls back to 0.
			// With 10 rows, start 20 and limit 10, the end becomes 10 and the start 0, so all 10
			// rows come back instead of an empty page.
			int nEndItem = nStartItem + nLimit;
			int startItem = nStartItem;
			if (nEndItem > results.size()) {
				nEndItem = results.size();
			}
			if (startItem > nEndItem) {
				startItem = 0;
			}

			return results.subList(startItem, nEndItem);
		} catch (Exception e) {
			// Any failure inside the try is logged, and null is returned instead of a list.
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns the count of the steps of the process type in the custom keys.
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return getDataFromDB(mCustomKeys.get("typ_procesu")).size();
	}

	private static List<Map<String, String>> getDataFromDB(String typProcesu) {
		// The typ_procesu value is bound as a named parameter rather than pasted into the SQL, and
		// each row is read only through the four scalar columns declared below.
		String query = "select * from pm_st_zadania where typ_procesu=:typ_procesu";
		SQLBuilder builder = new SQLBuilder(query);
		builder.addScalar("nazwa_zadania", StandardBasicTypes.STRING);
		builder.addScalar("id_zmiennej_login", StandardBasicTypes.STRING);
		builder.addScalar("id_zmiennej_nazwa", StandardBasicTypes.STRING);
		builder.addScalar("id_roli", StandardBasicTypes.STRING);
		Map<String, Object> condition = new HashMap<String, Object>();
		condition.put("typ_procesu", typProcesu);
		builder.setParameters(condition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> results = finder.find(builder);
		String currentTaskName = "";
		String variableLoginId = "";
		String variableId = "";
		String roleId = "";
		List<Map<String, String>> convertedResults = new ArrayList<Map<String, String>>();
		for (Map<String, Object> taskName : results) {
			Map<String, String> newMap = new HashMap<String, String>();
			currentTaskName = (String) taskName.get("nazwa_zadania");
			variableLoginId = (String) taskName.get("id_zmiennej_login");
			variableId = (String) taskName.get("id_zmiennej_nazwa");
			roleId = (String) taskName.get("id_roli");
			newMap.put("step_name", currentTaskName);
			newMap.put("variable_name", variableId);
			newMap.put("variable_login_name", variableLoginId);
			newMap.put("role_name", roleId);
			convertedResults.add(newMap);
		}
		return convertedResults;
	}
}
