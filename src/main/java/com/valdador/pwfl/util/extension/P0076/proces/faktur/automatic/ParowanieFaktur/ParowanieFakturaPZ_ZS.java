/*
 * Picks the invoice pairing and discrepancy check to run from the "typ_faktury" value in the
 * activity context, then writes the updated context back. The context map is shared: the chosen
 * ParowanieFaktur implementation updates it in place. The four declared exception types are
 * caught. Each one downgrades "status_rozbieznosci" only while it still reads "BRAK ROZBIEŻNOŚCI."
 * Saving to both activity and process happens after success or after any caught exception.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ParowanieFaktur;

import com.sap.conn.jco.JCoException;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.P0076.Tools;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Parowanie i sprawdzanie rozbieżności faktury PZ_ZS wg jej typu.
 */
public class ParowanieFakturaPZ_ZS 
{

private static Logger log = Logger.getLogger(ParowanieFakturaPZ_ZS.class);	
		
	private static Map<String, ParowanieFaktur> klasaDoParowania = new HashMap<String, ParowanieFaktur>();

	/**
	 * Beans are resolved once, when the class loads. Z0, Z1 and Z2 share one ParowanieZ0_Z1_Z2
	 * instance, so it must not keep per-invoice state.
	 */
	static 
	{
		klasaDoParowania.put("Z0", SpringContext.getBean(ParowanieZ0_Z1_Z2.class));
		klasaDoParowania.put("Z1", klasaDoParowania.get("Z0"));
		klasaDoParowania.put("Z2", klasaDoParowania.get("Z0"));
		klasaDoParowania.put("Z4", SpringContext.getBean(ParowanieZ4.class));
		klasaDoParowania.put("Z5", SpringContext.getBean(ParowanieZ5.class));
	}

	
	/**
	 * To jest nasz punkt wejściowy do parowania i sprawdzania dla faktury PZ_ZS.
	 * @param parameter
	 * @param ActivityId		// You receive the Activity's ID under this name
	 * @param ProcessId			// You receive the Process's ID under this name
	 * @throws Exception 
	 */
	public static void execute(AppParameter parameter, AppParameter ActivityId, AppParameter ProcessId) throws Exception 
	{		
		log.debug("*** Rozpoczęcie ParowanieFakturaPZ_ZS w procesie "+ProcessId.the_formal_name+" ***");
		
		String processId = (String) ProcessId.the_value;	
		String activityId = (String) ActivityId.the_value;
		ActivityService activityService = ServiceFactory.getActivityService();

		// The context is fetched outside the try, so a failure here propagates and nothing is
		// saved.
		Map<String, Object> activityContextMap = activityService.getActivityContext(processId, activityId);

		try 
		{		
			String typ_faktury = (String) activityContextMap.get("typ_faktury");
			// This IllegalStateException, and the one for an unmapped type such as Z3, is caught
			// by the IllegalStateException handler below. The status is downgraded and the context
			// is still saved.
			if (typ_faktury == null) throw new IllegalStateException("Nie jest możliwe określenie typu faktury na podstawie zmiennej 'typ_faktury'.");

			/* Parowanie wg typu faktury. */
			ParowanieFaktur parowanie = klasaDoParowania.get(typ_faktury);
			if (parowanie == null) throw new IllegalStateException("Typ faktury ["+typ_faktury+"] nie jest obsługiwany w : "+ParowanieFakturaPZ_ZS.class.getSimpleName());
			parowanie.execute(processId, activityId, activityContextMap);
		} 
		catch (IllegalArgumentException iae)
		{
			// The status is replaced only if it still says there is no discrepancy, so a
			// discrepancy already recorded by the pairing is kept.
			if (activityContextMap != null && "BRAK ROZBIEŻNOŚCI.".equals(activityContextMap.get("status_rozbieznosci"))) activityContextMap.put("status_rozbieznosci", "NIE MOŻLIWE SPRAWDZANIE - błąd techniczny uniemożliwiający parowanie i sprawdzanie rozbieżności faktury.");
			log.debug(iae.getMessage());
		}
		catch (JCoException jcoe) 
		{
			// On an SAP connection or logon failure, a dated comment is also added to the
			// activity, so the cause shows up in the process history.
			if (activityContextMap != null && "BRAK ROZBIEŻNOŚCI.".equals(activityContextMap.get("status_rozbieznosci")) == true) activityContextMap.put("status_rozbieznosci", "BŁĄD POŁĄCZENIA/LOGOWANIA do SAP przy próbie pobierania danych.");
			Tools.dodajKomentarzDzisiaj(processId, activityId, "Nie można się połączyć lub zalogować do systemu SAP.");
		}
		catch (IllegalStateException ise)
		{
			if (activityContextMap != null && "BRAK ROZBIEŻNOŚCI.".equals(activityContextMap.get("status_rozbieznosci"))) activityContextMap.put("status_rozbieznosci", "NIE MOŻLIWE SPRAWDZANIE - błąd techniczny uniemożliwiający parowanie i sprawdzanie rozbieżności faktury.");
		} 
		catch (ArithmeticException ae) 
		{
			if (activityContextMap != null && "BRAK ROZBIEŻNOŚCI.".equals(activityContextMap.get("status_rozbieznosci"))) activityContextMap.put("status_rozbieznosci", "NIE MOŻLIWE SPRAWDZANIE - błąd techniczny uniemożliwiający parowanie i sprawdzanie rozbieżności faktury.");
			Tools.dodajKomentarzDzisiaj(processId, activityId,"Błąd 'ArithmeticException' przy porównywaniu wartości faktury."+ae.getMessage());
			log.debug(ae);
		}
		

		// Reached only through normal completion or one of the four handlers. Other exceptions,
		// such as TooManyRowsException, leave the method before this and the changes are not
		// saved.
		if (activityContextMap != null)
		{	
			activityService.setActivityContext(processId, activityId, activityContextMap);
			// The same map is also copied into the process context, so later activities see the
			// status and pairing results.
			ProcessService processService = ServiceFactory.getProcessService();
			processService.setProcessContext(processId, activityContextMap);			
		}

	}
	
}
