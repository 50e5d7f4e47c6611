/*
 * Assigns a binder label to "numer_segregatora" in the process context. Document types other than
 * "P" or "U", compared ignoring case and including null, draw five digits from the shared sequence
 * for prefix "S". "P" and "U" build the prefix "S" + location + type + marking and draw three
 * digits from that prefix's sequence. Both paths go through PobierzNumer.generujNowyNumer and
 * return the prefix followed by the number.
 */
package com.valdador.pwfl.util.extension.P0076.proces.etykiety.automatic;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * 
 * @ToolAgentClass(setoriginator=true, ignorestatus=true)
 *
 */
public class PobierzNumerSegregatora {

	public static Logger log = Logger.getLogger(PobierzNumerSegregatora.class);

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

			String sLokalizacja = (String) processContextMap.get("spolka_identyfikator");
			String sTypDokumentu = (String) processContextMap.get("typ_dokumentu_identyfik");
			String sOznaczenie = (String) processContextMap.get("oznaczenie_segregatora");
			

			String sNumer = "";
			// pobranie numeru segregatora
			if ((!StringUtils.equalsIgnoreCase(sTypDokumentu, "P")) && (!StringUtils.equalsIgnoreCase(sTypDokumentu, "U")))	{		
				//segregator faktur
				sNumer = pobierzNumerDlaFaktur();
				
			}else{
				//segregator pism i umow
				sNumer = pobierzNumerDlaPismIUmow(sOznaczenie,sTypDokumentu, sLokalizacja);
			}
			
			// The whole context map is written back, including the new label.
			processContextMap.put("numer_segregatora", sNumer);
			processService.setProcessContext(sProcessId, processContextMap);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		return ;
	}
	
	/**
	 * With location "01", type "P" and marking "A", the prefix is "S01PA", the sequence is
	 * seq_S01PA, and value 7 gives "S01PA007".
	 */
	private static String pobierzNumerDlaPismIUmow(String sOznaczenie,String sTypDokumentu, String sLokalizacja){
		sOznaczenie = "S"+sLokalizacja+sTypDokumentu+sOznaczenie;
		String sNumer = PobierzNumer.generujNowyNumer(sOznaczenie, 3);
		
		return setLabel(sNumer, sOznaczenie);				
	}
	
	private static String pobierzNumerDlaFaktur(){
		// All such documents share sequence seq_S; value 12 gives "S00012".
		String sNumer = PobierzNumer.generujNowyNumer("S", 5);
		return setLabel(sNumer, "S");		
	}
	
	/**
	 * Returns prefix + value and logs the result at debug level.
	 */
	private static String setLabel(String sVal, String sPrefix){
		StringBuffer sb = new StringBuffer();
		sb.append(sPrefix);
		sb.append(sVal);
				
		log.debug("Etykieta: "+sb.toString());
		return sb.toString();
	}

	}
