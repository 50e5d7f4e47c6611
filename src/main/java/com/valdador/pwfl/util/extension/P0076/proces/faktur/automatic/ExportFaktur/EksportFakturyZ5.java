/*
 * Provides export settings for Z5 invoices by reusing the Z4 export logic and overriding two
 * hooks: one maps item parameter keys to names, the other returns the accounting-table headers.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ExportFaktur;

import com.valdador.pwfl.util.extension.P0076.Z;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementacja EksportFaktury dla typu faktury Z5.
 */
class EksportFakturyZ5 extends EksportFakturyZ4
{

	private static Map<String,String> customItemDataParameters = new HashMap<String,String>();	
	private static String[] naglowkiTabelaDekretacji;
	
	static
	{		
		customItemDataParameters.put("PO_NUMBER", "nr_zamowienia_t1");
		customItemDataParameters.put("PO_ITEM", "nr_pozycji_t1");
		
		naglowkiTabelaDekretacji = Z.idsTabelaDekretacjiMagazynowe; 
	}
	
	@Override
	protected String getCustomParameter(String parametreKey)
	{
		// Only PO_NUMBER and PO_ITEM are mapped; any other key returns null.
		return customItemDataParameters.get(parametreKey);
	}


	@Override
	protected String[] getNaglowkiTabelaDekretacji()
	{
		return naglowkiTabelaDekretacji;
	}
	
}
