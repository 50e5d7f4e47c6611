/*
 * Picks the next user who gets a task, based on the "obserwujacy" list in the process context, and
 * writes that choice back. A blank list gives one task for the current handler. One observer while
 * the sender is also the handler gives one task for the sender. Any other list gives one task per
 * observer, chosen by the counter. Each call removes the chosen user from the receivers table
 * through Controller.removeCurrentUserFromReceiversTable, saves the context, clears the first
 * checkbox and increments the counter. Create state is set to "true" once the counter reaches the
 * task count. The counter doubles as a zero-based index into the observer list, so repeated calls
 * walk it in order.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.automatic;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters.SetParticipant;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdeslijCheckBoxSetter{
  private static Logger log = LoggerFactory.getLogger(OdeslijCheckBoxSetter.class);
  public static final ProcessService processService = ServiceFactory.getProcessService();
  public static final ActivityService activityService = ServiceFactory.getActivityService();
  
  public static void execute(AppParameter check_box_value_in_out, 
		  						   AppParameter check_box2_value_in_out, 
		  						   AppParameter process_id_in, 
                      AppParameter activity_id_in,
                      AppParameter counter_param_in_out,
                      AppParameter create_state_in_out) throws Exception {
    log.trace("*** OdeslijCheckBoxSetter ***");
    
    try
    {
    	// Each branch below overwrites this, and the incremented counter is compared with it at
    	// the end.
    	Long maxTasksToCreate = new Long(0);
    	// A null counter throws when it is unboxed for the index or the increment.
    	Long counter = (Long) counter_param_in_out.the_value;
    	String processId = (String)process_id_in.the_value;
    	
    	// Pobieram ProcessContext
    	Map<String, Object> contextMap = processService.getProcessContext(processId);
    	
    	// Wyciagam loginy 
    	String sender = (String)contextMap.get("przeslane_przez_login");
    	String receiver = (String)contextMap.get("uzytkownik_obslugujacy");
    	// The blank test below runs first, so the split result, which is null for null input, is
    	// only read when the string has content.
    	String observeReceivers = (String)contextMap.get("obserwujacy");
    	
    	// W zmiennej "observeReceiversList" - dostane liste uzytkownikow, do ktorych stworze taski
    	String[] observeReceiversList = StringUtils.split(observeReceivers, ";");
    	
    	// Jesli dictionary "obserwujacy" jest puste
		if (StringUtils.isBlank(observeReceivers)) {
			
			// The single task goes to the current handler, who also joins the participant list.
			maxTasksToCreate = new Long(1);			
			contextMap.put("uzytkownik_obslugujacy", receiver);
			check_box2_value_in_out.the_value = false;
			
			// Dodaje do uczestnikow procesu
			SetParticipant.addToParticipantList(receiver, contextMap, "uczestnik_procesu");
			
			// Usuwam z lity odbiorcow
			Controller.removeCurrentUserFromReceiversTable(receiver, contextMap);			
			log.info("Użytkownik <{}> został usunięty z tabeli odbiorców korespondencji." , receiver);
		}
		// Jesli w dictionary "obserwujacy" jest wylacznie jeden uzytkownik, a odbiorca jest nadawca
		else if(observeReceiversList.length == 1 && StringUtils.equals(sender, receiver)){
			
			// Only the sender, who is both handler and sole observer, gets a task, and is not
			// added to the participants.
			maxTasksToCreate = new Long(1);
			
			contextMap.put("uzytkownik_obslugujacy", sender);
			check_box2_value_in_out.the_value = true;
						
			// Nie dodaje do uczestnikow procesu
			
			// Usuwam z lity odbiorcow
			Controller.removeCurrentUserFromReceiversTable(sender, contextMap);
			log.info("Użytkownik <{}> został usunięty z tabeli odbiorców korespondencji." , sender);
		}
		// Jesli w dictionary "obserwujacy" sa jakies wartosci
		else{
			
			// With observers "a;b;c" and counter 1, this call serves "b"; three calls in all reach
			// the task count.
			maxTasksToCreate = new Long(observeReceiversList.length);
			
			contextMap.put("uzytkownik_obslugujacy", observeReceiversList[counter.intValue()]);
			
			// Usuwam z lity odbiorcow
			Controller.removeCurrentUserFromReceiversTable(observeReceiversList[counter.intValue()], contextMap);
			log.info("Użytkownik <{}> został usunięty z tabeli odbiorców korespondencji." , observeReceiversList[counter.intValue()]);
			
			// Ustawiam odpowiedni stan checBox z pierwszej zakladki formularza
			if(observeReceiversList[counter.intValue()].equals(sender)){
				
				// If the chosen observer is neither the sender nor the handler, the second
				// checkbox keeps its incoming value and no participant is added.
				check_box2_value_in_out.the_value = true;
			}
			else if(observeReceiversList[counter.intValue()].equals(receiver)){
				
				// Here receiver is the handler read before the context key was overwritten above,
				// so this compares with the previous handler.
				check_box2_value_in_out.the_value = false;
				
				// Dodaje do uczestnikow procesu
				SetParticipant.addToParticipantList(receiver, contextMap, "uczestnik_procesu");	
			}			
		}
		
		// Wprowadzenie zmian w ProcessContext na formularzu
		if (contextMap != null) {
			// One write saves the handler, the participants and the receivers table rebuilt by
			// Controller.
			processService.setProcessContext(processId, contextMap);
			log.info("Wprowadzono zmiany w ProcessContext dla zmiennej [uzytkownik_obslugujacy] na formularzu");
		}
		
		// Zerowanie wartosci checkboxa
		check_box_value_in_out.the_value = false;
		
		counter = Long.valueOf(counter +1);
		counter_param_in_out.the_value = counter;
		
		// Counter 0, 1, 2 become 1, 2, 3 with three observers, so only the third call sets create
		// state.
		if (Long.compare(counter, maxTasksToCreate) == 0) {
			create_state_in_out.the_value = "true";
		}
		
    }
	catch(Exception e)
	{
		// Logs with the stack trace and rethrows, so the workflow engine still sees the failure.
		log.error(e.getMessage(), e);
		throw e;
	}
    
  }

}
