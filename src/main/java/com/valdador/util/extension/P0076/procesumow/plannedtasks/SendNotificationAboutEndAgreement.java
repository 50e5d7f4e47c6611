/*
 * Sends end-of-agreement notice mails for each process in the "box_umowy" set whose
 * notification-date index equals today's date. The static send method finds those processes and
 * reads the responsible person from each process context. It passes that person as a one-recipient
 * list to CustMailSender, which renders the "notificationAboutEndAgreement" template.
 */
package com.valdador.util.extension.P0076.procesumow.plannedtasks;

import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.util.extension.P0076.procesumow.tools.CustMailSender;
import com.valdador.util.extension.P0076.procesumow.tools.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SendNotificationAboutEndAgreement 
{
	public static Logger log = Logger.getLogger(SendNotificationAboutEndAgreement.class);
	
	public static void send()
	{
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		Map<String, Object> indexes = new HashMap<String, Object>();
		Date currentDate = new Date();
		
		// The index is matched as text, so the date string from Tools must be in the same format
		// the processes store. A process stamped for another day is not found.
		indexes.put("data_wyslania_powiadomi", Tools.convertDateFromDateToString(currentDate));
		log.debug("Rozpoczynam wyszukiwanie procesów z data wysłania powiadomienia na dzisiaj");
		List<com.valdador.pwfl.workflow.process.Process> searchResult = processFinder.findByIndexes("box_umowy", indexes);
		
		String sLogin = "";
		Map<String, Object> processMap = null;
		
		ProcessService processService = ServiceFactory.getProcessService();
		for (com.valdador.pwfl.workflow.process.Process proces : searchResult) {
			
			processMap = processService.getProcessContext(proces.getProcessId());
			sLogin = (String) processMap.get("osoba_odpowiedzialna_lo");
			
			log.debug("Wysyłam powiadomienie o zakończeniu umowy dla processId " + proces.getProcessId() + ", do użytkownika " + sLogin);
			
			List<String> iUserIds = new ArrayList<String>();
			iUserIds.add(sLogin);
			
			// Each process is tried on its own. A missing template or a lookup failure is logged,
			// and the loop moves on to the next process.
			try{
				Map<String, String> mExtraMailValues = new HashMap<String, String>();
				
				CustMailSender custMailSender = new CustMailSender(iUserIds, "Powiadomienie o kończącej się umowie", 
						"notificationAboutEndAgreement", proces.getProcessId());
				custMailSender.setmExtraMailValues(mExtraMailValues);
				// Activity definitions are tried in this order, and the first one with any
				// activity in the process sets the link. If none has one, the whole-process
				// history link set by the constructor stays.
				custMailSender.setHistoryActivityLinkToProcess("akceptacja_umowy", "zmiana_danych_rejestrac", "rejestracja_umowy");
				custMailSender.sendMessages();
			}catch (Exception ex){
				log.error("Nie udało się wysłać wiadomośći o kończącej się umowie ");
				log.error(ex.getMessage(), ex);
			}
		}	
	}

}
