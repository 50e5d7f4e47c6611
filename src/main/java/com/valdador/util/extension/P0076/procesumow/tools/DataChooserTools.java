package com.valdador.util.extension.P0076.procesumow.tools;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Zaiwera specyficzne narzędzie biblioteczne do sprwadzania datachoserów
 */
public class DataChooserTools 
{
	public static Logger log = Logger.getLogger(DataChooserTools.class);

	public DataChooserTools()
	{
		
	}
	
	/**
	 * Sprawdza, czy wszystkie wyniki mają we wskazanej kolumnie wartość równą wpisanemu zapytaniu.
	 * Jeśli tak, czyści zapytanie i zwraca wszystkie wyniki ponownie, w przeciwnym razie zwraca poprzednie wyniki.
	 * @param nStartItem
	 * @param nLimit
	 * @param sOrderProperty
	 * @param sOrder
	 * @param mCriteria
	 * @param mCustomKeys
	 * @return
	 */
	public static List<Map<String, String>> checkNoOfResults(int nStartItem ,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys, DataChooser dc, String nameDCKEYColumnForQuery,
			List<Map<String, String>> prevResult)
	{
		// Requires the query parameter to be present; a missing key makes trim throw a
		// NullPointerException.
		String sDCKEY = mCriteria.get("GetDataChooserContentServlet_parameter_query");
		sDCKEY = sDCKEY.trim();
		log.debug("Sprawdzam czy nie jest to pełna nazwa kolumny DCKEY i czy nie jest ona jedna, jeśli tak zwracam wszytskie wyniki, dla klucza DCKEY " + sDCKEY);
		if (!sDCKEY.isEmpty() && prevResult != null && prevResult.size() > 0)
		{
			for (Map<String ,String> record : prevResult)
			{
				// Records without the column do not block the reset; a single record whose value
				// differs from the typed query keeps the filtered results.
				if (record.get(nameDCKEYColumnForQuery) != null && !record.get(nameDCKEYColumnForQuery).trim().equals(sDCKEY))
				{
					
					return prevResult;
				}
			}
			// Every record equals the typed query exactly, so the filter is cleared and the
			// chooser is called again, which makes the list show all entries instead of only the
			// chosen one. The caller's criteria map is changed as a result.
			mCriteria.put("GetDataChooserContentServlet_parameter_query", "");
			log.debug("Zwaracam wszystkie wyniki ponownie");
			// The recursive call happens with an empty query, so it stops at the isEmpty check and
			// cannot loop.
			return dc.getDataChooserResult(nStartItem, nLimit, sOrderProperty, sOrder, mCriteria, mCustomKeys);
		}
		
		return prevResult;
	}
	
	
	/**
	 * Metoda usuwa wszytskie rekordy, które zawierają daną wartość we wskazanym polu
	 * @param records
	 * @param sVarId
	 * @param sVarValueToCompare
	 * @return
	 */
	public static List<Map<String, String>> removerValueFromResults(List<Map<String, String>> records, String sVarId, String sVarValueToCompare)
	{
		List<Map<String, String>> mResult = new ArrayList<Map<String,String>>();
		for (Map<String,String> record : records)
		{
			// Both the field and the comparison value must be non-null; comparison is done after
			// trimming both sides.
			if (!record.get(sVarId).trim().equals(sVarValueToCompare.trim()))
				mResult.add(record);
		}
		return mResult;
	}
	
	
}
