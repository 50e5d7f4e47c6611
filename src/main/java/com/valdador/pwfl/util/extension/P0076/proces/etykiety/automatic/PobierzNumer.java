/*
 * Builds a document number and stores it in the process context under "numer_dokumentu". The
 * number is made of the concatenated "spolka_identyfikator" and "typ_dokumentu_identyfik" values
 * followed by a six-digit zero-padded value drawn from a database sequence named after that
 * prefix. generujNowyNumer is also used by PobierzNumerSegregatora.
 */
package com.valdador.pwfl.util.extension.P0076.proces.etykiety.automatic;

import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * 
 * @ToolAgentClass(setoriginator=true, ignorestatus=true)
 *
 */
public class PobierzNumer {

	public static Logger log = Logger.getLogger(PobierzNumer.class);

	/**
	 * 
	 * @param trans
	 * @ToolAgentParam(formalparam="activityId", actualparament="activityId",
	 *                 fieldtype="NONE")
	 * 
	 * @param activityId
	 * @ToolAgentParam(formalparam="activityId", actualparament="activityId",
	 *                 fieldtype="NONE")
	 * 
	 * @param processId
	 * @ToolAgentParam(formalparam="processId", actualparament="processId",
	 *                 fieldtype="NONE")
	 * @throws Exception
	 */

	public static void execute(AppParameter trans, AppParameter activityId, AppParameter processId)
			throws Exception
	{
		try {
			String sProcessId = (String) processId.the_value;

			ProcessService processService = ServiceFactory.getProcessService();

			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);

			String sSpolka = (String) processContextMap.get("spolka_identyfikator");
			String sKategoria = (String) processContextMap.get("typ_dokumentu_identyfik");
			// Must be a non-null Long; null fails on unboxing and any other type fails on the
			// cast.
			long lKodow = (Long) processContextMap.get("liczba_kodow_do_wydruko");

			StringBuffer sb = new StringBuffer();
			// A null context value is appended as the text "null" and so becomes part of the
			// prefix and of the sequence name.
			sb.append(sSpolka);
			sb.append(sKategoria);
			String sKod = sb.toString();
			
			String sNumer = "";
			// With 3 codes the sequence advances three times and only the first value is stored.
			// With 0 or fewer codes, no sequence value is drawn and the stored number is just the
			// prefix.
			if (lKodow > 0)
			{
				sNumer = generujNowyNumer(sKod, 6);
			
				for (int i = 1; i < lKodow; i++)
				{
					generujNowyNumer(sKod, 6);
				}
			}
			// zlaczenie klucza
			StringBuffer sb2 = new StringBuffer();
			sb2.append(sKod);
			sb2.append(sNumer);
			sNumer = sb2.toString();
			
            log.debug(sNumer);
		
			processContextMap.put("numer_dokumentu", sNumer);
			processService.setProcessContext(sProcessId, processContextMap);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		return ;
	}
	
	public static String generujNowyNumer(String sValue, int iPosNr) {
		// Slashes become underscores before the sequence name is formed, so "A/B" uses seq_A_B.
		// The format pads 42 at width 6 to "000042"; longer values are kept whole.
		sValue = sValue.replace("/", "_");
		long lNr = SequenceUtils.nextValue("seq_"+sValue);
		
		return (String.format("%0"+iPosNr+"d", lNr)).toString();
	}
}
