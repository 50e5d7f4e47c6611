/*
 * Registers an incoming correspondence document as a workflow step and carries its data into
 * related processes, PlusProject and email. execute loads the process context once and hands the
 * same map to each helper in turn. The helpers fill in derived entries: the registering user's
 * full name, a new register number, the copied address, the task description and the status. It
 * then saves the map, builds PlusProject projects from it, and saves it again to both the process
 * and the activity. Recipients are notified by email last.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.automatic;

import com.valdador.plusprojectbridge.PlusProjectBridge;
import com.valdador.plusprojectbridge.model.project.Project;
import com.valdador.plusprojectbridge.service.ProjectService;
import com.valdador.plusprojectbridge.service.ProjectTypeService;
import com.valdador.plusprojectbridge.service.ServiceProvider;
import com.valdador.plusprojectbridge.service.TaskService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.servlet.extension.P0076.proces.pocztap.CreateNewTask;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters.SendEmailNotification;
import com.valdador.pwfl.util.extension.P0076.proces.pocztaw.automatic.NadanieNrDziennika;
import com.valdador.pwfl.util.extension.P0076.proces.pocztaw.automatic.ZapiszDaneDoKorespondencji;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Has only static members; execute is the single entry point, and every helper reads or writes the
 * context map passed down from it.
 */
public class ZapisDanychZProcesu {

	public static Logger log = Logger.getLogger(ZapisDanychZProcesu.class);
	 
	/**
	 * Each AppParameter carries its value in the_value, which is cast to String here. Any
	 * exception is logged and then rethrown to the tool agent.
	 */
	public static void execute(AppParameter trans,AppParameter activityid, AppParameter processid) throws Exception {
		log.debug("ZAPIS DANYCH");
		try{
			String sProcessId = (String)processid.the_value;
			String sActivityId = (String)activityid.the_value;
		
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();

			// Nothing written into this map is persisted until setProcessContext is called below.
			// If a step throws before that call, none of the earlier changes are stored in this
			// process.
			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);

			//nazwa i imiona osoby rejestrującej
			setUserName(processContextMap);
			
			//nadanie numeru dziennika
			String nrDziennika = getRegisterNumber(processContextMap);
			//przepisanie numeru dziennika do procesu faktur - jeśli dokument rejestrowany automatycznie 
			przepiszNrDziennikaDoProcesuFaktur(nrDziennika, (String)processContextMap.get("sposob_obslugi"), processContextMap);

			//kopiowanie adresu korespondencyjnego z "Adres"
			copyAddress(processContextMap);

			// Runs after copyAddress. When adres_korespondencyjny is "inny", copyAddress leaves
			// the _inny entries as the user typed them, so these are the values saved here.
			saveCorrespondanceData(processContextMap);
			
			//opis zadania w PP
			setTaskDescription(processContextMap);

			// This runs after the register number is assigned and the task description is built,
			// because both are used for the subproject name, the task name and the field mappings;
			// the mappings are read from the stored process context, so the map is saved first.
			processService.setProcessContext(sProcessId, processContextMap);
			createPPTaskAssignedToProject(nrDziennika, sProcessId, (String)processContextMap.get("sposob_obslugi"), processContextMap);
			
			// Saved again for the id_sprawy set during PlusProject task creation.
			processService.setProcessContext(sProcessId, processContextMap);
			// The activity gets the same final map, including id_sprawy when a case was resolved.
			activityService.setActivityContext(sProcessId, sActivityId, processContextMap);
			
			// Runs last, so the context it passes on already holds the register number, the task
			// description, the status and any case id.
			sendEmailNotification(sProcessId, sActivityId, processContextMap);
		}catch(Exception e){
			// The stack trace is logged before rethrowing the same exception, so the caller still
			// sees the failure.
			log.error(e.getMessage(),e);
			throw e;
		}
	}

	private static void createPPTaskAssignedToProject(String nrDziennika, String processId,
			String sposobObslugi, Map<String, Object> processContextMap) {

		ProcessService processService = ServiceFactory.getProcessService();
		
		// Stays 0 unless a case number is given. Only that branch writes it to id_sprawy.
		Long caseId = new Long(0);

		String creator = null;
		String executors = null;	
		
		//Rejestracja automatyczna??
		if (sposobObslugi.equalsIgnoreCase(StartProcesuPP.SPOSOB_OBSLUGI_AUTOMATYCZNY))
		{
			//kto wysłał dokument?
			String rejestrujacy = (String)processContextMap.get("osoba_rejestrujaca_logi");
			// For automatic registration, both creator and executor are the first ';'-separated
			// entry of osoba_rejestrujaca_logi. For example, "abc;def" gives "abc".
			String userName = StringUtils.split(rejestrujacy,";")[0];
			
			creator = userName;
			executors = userName;
		}else
		{
			// For any other handling mode, the logged-in user's login is both the creator and the
			// single executor.
			creator = (String)processContextMap.get("zalogowany_login");
			executors = (String)processContextMap.get("zalogowany_login");
		}

		// The parent case project has type "SPR" and is named by the case number. Its mapping
		// string is empty, so no context fields are mapped onto it.
		String projectType = "SPR";
		String projectId = processContextMap.get("id_sprawy") == null ? null : String.valueOf(processContextMap.get("id_sprawy"));
		String caseList = (String)processContextMap.get("nr_sprawy_stelmet");
		String projectName = (String)processContextMap.get("nr_sprawy_stelmet");
		String projectDescription = (String)processContextMap.get("opis_sprawy");
		String mappings = "";

		// Each document becomes a "KZP" subproject named by its register number, holding the
		// registration task.
		String subprojectType = "KZP";
		String subprojectName = nrDziennika;
		String subprojectDescription = (String)processContextMap.get("opis_dokumentu");
		// A JSON object whose keys are process context entries, such as id_dokumentu, adres_inny
		// or kraj_inny, set earlier in execute. Its values are field names on the subproject. The
		// mappings are read from the stored context, which is why execute saves the map before
		// this method.
		String subprojectMappings =
		"{\"adres\":\"adres\","+
		"\"adres_inny\":\"adreskorespondencyjny\","+
		"\"data_dokumentu\":\"datadokumentu\","+
		"\"data_wplywu\":\"datawpywu\","+
		"\"email\":\"email\","+
		"\"id_dokumentu\":\"iddokumentu\","+
		"\"kod_pocztowy\":\"kodpocztowy\","+
		"\"kraj\":\"kraj\","+
		"\"kraj_inny\":\"krajadreskorespondencyjny\","+
		"\"lokalizacja_oryginalu\":\"lokalizacjaoryginau\","+
		"\"metoda_dostarczenia\":\"metodadostarczenia\","+
		"\"miejscowosc\":\"miejscowo\","+
		"\"miejscowosc_inny\":\"miejscowoadreskorespondencyjny\","+
		"\"nip\":\"nip\","+
		"\"nazwa_lub_nazwisko_i_im\":\"nazwalubnazwiskoiimi\","+
		"\"nr_barcode\":\"nrbarcode\","+
		"\"nr_faxu\":\"nrfaksu\","+
		"\"nr_segregatora\":\"nrsegregatora\","+
		"\"nr_sprawy_sygnatura_akt\":\"nrsprawysygnaturaaktnadawcy\","+
		"\"nr_telefonu\":\"nrtelefonu\","+
		"\"opis_dokumentu\":\"opisdokumentu\","+
		"\"opis_sprawy\":\"opissprawy\","+
		"\"oryginal_otrzymal\":\"oryginaotrzyma\","+
		"\"osoba_kontaktowa\":\"osobakontaktowa\","+
		"\"osoba_rejestrujaca\":\"osobarejestrujca\","+
		"\"spolka\":\"spka\","+
		"\"szczegoly_dostarczenia\":\"szczegydostarczenia\","+
		"\"typ_dokumentu\":\"typdokumentu\","+
		"\"zrodlo_wplywu\":\"rdowpywu\","+
		"\"nr_sprawy_stelmet\":\"nrsprawystelmet\","+
		"\"kod_pocztowy_inny\":\"kodpocztowydokorespondencji\""+
		"}";
		// For register number N, the task is named "Rejestracja dokumentu - N".
		String taskName = "Rejestracja dokumentu - " + nrDziennika;
		String taskDescription = (String)processContextMap.get("opis_dokumentu");
		// An empty planned end date is passed to every createProject call below.
		String plannedEndDate = "";

		final ServiceProvider serviceProvider = (ServiceProvider) PlusProjectBridge.getService(ServiceProvider.class);
		try {
			// Every PlusProject call in this block runs as the creator. The finally block clears
			// that context on both success and failure.
			serviceProvider.getContext().setCurrentUser(creator);
			
			final ProjectService projectService = (ProjectService) PlusProjectBridge.getService(ProjectService.class);
			final TaskService taskService = (TaskService) PlusProjectBridge.getService(TaskService.class);
			final ProjectTypeService projectTypeService = 
					(ProjectTypeService) PlusProjectBridge.getService(ProjectTypeService.class);
			
			com.valdador.pwfl.workflow.process.Process process =
					processService.getProcess(processId, new String[]{});
			
			// Pobranie identyfikatora aktywności będącej źródłem utworzenia projektu w PP
			// (ostatnia aktywność procesu)
			String activityId = findActivityIdByTaskDefId(processId, "rejestracja_koresponden");
			
			// Jeśli zdefiniowano sprawę, to
			if(!StringUtils.isBlank(caseList))
			{  		
		  		// Czy istnieje sprawa o podanym identyfikatorze?
		  		Project existingProject = null;
		  		// id_sprawy may hold a number from an earlier save. It is converted through String
		  		// to Long and narrowed to int for findById.
		  		if(!StringUtils.isBlank(projectId))
		  		{
		  			Long projId = Long.valueOf(projectId);
					existingProject = projectService.findById(projId.intValue());
		  		}

		  		// When there is no id, or the id finds nothing, the case is searched for by its
		  		// case number instead.
		  		if (existingProject == null)
		    	{
		  			boolean projectExists = false;	  		
		  			// Each row is a map. Only the "id" of the first row is used as the parent.
		  			List<Map<String,Object>> result = CreateNewTask.getPlusProjectDescAndNameByProjectName(caseList);
		  			if(result != null && result.size() > 0)
		  				projectExists = true;
		  			
		  			if (projectExists)
		  			{
		  				// Przypisanie dokumentu do istniejącej sprawy
				    	long mainProjectId = Long.valueOf(String.valueOf(result.get(0).get("id")));
		  	
						// The subproject arguments are the same in every branch. Only the parent
						// id differs: found by name, newly created, found by id, or null.
						CreateNewTask.createProject(projectService, taskService, subprojectName, creator, 
				  			process.getName(), subprojectType, subprojectMappings, processId, executors.toString().split(";"),
				  			taskName, taskDescription, subprojectDescription, mainProjectId, serviceProvider, projectTypeService, activityId, plannedEndDate);
				  	
						caseId = mainProjectId;
		  			}
		  			else
				    {
		  				// Założenie nowej sprawy i przypisanie do niej dokumentu		          			
						// ID sprawy nadrzędnej
						Project mainProject = CreateNewTask.createProject(projectService, taskService, projectName, creator, 
								process.getName(), projectType, mappings, processId, executors.toString().split(";"),
						       "", "", projectDescription, null, serviceProvider, projectTypeService, activityId, plannedEndDate);
				
						// Utworzenie projektu podrzędnego (obsługującego zadanie)
						CreateNewTask.createProject(projectService, taskService, subprojectName, creator, 
							process.getName(), subprojectType, subprojectMappings, processId, executors.toString().split(";"),
		    				taskName, taskDescription, subprojectDescription, mainProject.getId(), serviceProvider, 
		    				projectTypeService, activityId, plannedEndDate);
				    	
		    			// The new parent's id becomes the case id.
		    			caseId = mainProject.getId();
				    }
		    	}
		  		else
		    	{
		    		CreateNewTask.createProject(projectService, taskService, subprojectName, creator, 
		    			process.getName(), subprojectType, subprojectMappings, processId, executors.toString().split(";"),
		    			taskName, taskDescription, subprojectDescription, existingProject.getId(), 
		    			serviceProvider, projectTypeService, activityId, plannedEndDate);
		    		
		    		caseId = existingProject.getId();
		    	}
		  		
		  		// Written only when a case number is given. On a later run, the existing project
		  		// can be found directly through this id.
		  		processContextMap.put("id_sprawy", caseId);
		  	}
		  	else
		  	{
				// Without a case number, the subproject is created with no parent and id_sprawy is
				// left unchanged.
				CreateNewTask.createProject(projectService, taskService, subprojectName, creator, 
					process.getName(), subprojectType, subprojectMappings, processId, executors.toString().split(";"),
					taskName, taskDescription, subprojectDescription, null, 
					serviceProvider, projectTypeService, activityId, plannedEndDate); 
		  	} 
        }
		catch (Exception ex)
        {
			// The exception is logged and not rethrown. execute goes on to save the context and
			// send emails even when project creation failed.
			log.error("Wystąpił błąd podczas tworzenia projektu w module PlusProject");
			log.error(ex.getMessage(), ex);
        	return;
        }	
    	finally {
			// Removes the current user set at the start, whether the block succeeded, failed or
			// returned early.
			serviceProvider.getContext().clear();
		}
	}

	/**
	 * Pobiera identyfikator ostatniej aktywności procesu o podanym identyfikatorze.
	 * Identyfikator definicji zadania (taskDefId) nie jest używany.
	 * 
	 * @param processId Identyfikator procesu.
	 * @param taskDefId Identyfikator definicji zadania.
	 */
	private static String findActivityIdByTaskDefId(String processId, String taskDefId) {
		ActivityFinder af = FinderFactory.getActivityFinder();
		// The result is the process's last activity, whatever its task definition. It is null when
		// the finder returns none.
		Activity activity = af.findLastActivity(processId);
		
		if(activity != null)
			return activity.getActivityId();
		
		return null;
	}	

	/**
	 * Włysyłamy powiadomienie email do wszystkich upoważnionych do
	 * korzystania ze skrzynki rejestratora (
	 * {@code nazwisko_i_imie_login}) oraz osób, które ich zastępują. Z listy
	 * odbiorców odfiltrowani są rejestrator, ci dla których włączona jest
	 * blokada oraz osoby, dla których zdefiniowano blokadę
	 * {@code loginy_osob_blokujacych}
	 */
	private static void sendEmailNotification(String processId,String activityId,Map<String, Object> context) throws IOException  {
		String userName = (String)context.get("zalogowany_login");
		String blockedUsers = (String)context.get("loginy_osob_blokujacych");
		// Recipients are the ';'-separated logins in nazwisko_i_imie_login.
		String[] receivers = StringUtils.split((String)context.get("nazwisko_i_imie_login"), ";");

		for (String receiver : receivers) {
			try {
				// For each recipient, the users acting as their substitutes are notified first,
				// then the recipient. Both pass the same three filters.
				Set<String> substitutions = SendEmailNotification.getSubstitutedUserName(receiver);
				if (substitutions.size() > 0) {
					for (String substitution : substitutions) {
						// A login is skipped if its email is blocked, if it is the logged-in user,
						// or if it appears in the loginy_osob_blokujacych string.
						if (!SendEmailNotification.isBlockedEmail(substitution) && !StringUtils.equals(substitution, userName) && 
								!blockedUsers.contains(substitution)) {
							SendEmailNotification.sendEmailNotification(processId, activityId, context, substitution);
    					}
					}
				}

				if (!SendEmailNotification.isBlockedEmail(receiver) && !StringUtils.equals(receiver, userName) 
						&& !blockedUsers.contains(receiver))
					SendEmailNotification.sendEmailNotification(processId, activityId, context, receiver);

			} catch (MessagingException e) {
				log.error("Występił problem podczas wysyłania wiadomości email.", e);
			}
		}
	}
	
	private static void przepiszNrDziennikaDoProcesuFaktur(String nrDziennika, String sposobObslugi, Map<String, Object> processContextMap) {

		//Rejestracja automatyczna??
		if (sposobObslugi.equalsIgnoreCase(StartProcesuPP.SPOSOB_OBSLUGI_AUTOMATYCZNY))
		{
			// Only automatic registration reaches this point, with the id of a linked invoice
			// process.
			String procId = (String)processContextMap.get("id_procesu_faktur");
			
			if (!procId.isEmpty()){
				
				ProcessService processService = ServiceFactory.getProcessService();
				
				Map<String, Object> processFaktContextMap = processService.getProcessContext(procId);
				
				// The other process's context is saved right away, separately from this process's
				// own save in execute.
				processFaktContextMap.put("nr_dziennika", nrDziennika);
				processService.setProcessContext(procId, processFaktContextMap);						
			}
		}			
	}

	private static void setUserName(Map<String, Object> processContextMap) {
		String rejestrujacy = (String)processContextMap.get("osoba_rejestrujaca_logi");
		if (rejestrujacy != null){
			UserService us = ServiceFactory.getUserService();
			// The login is resolved to a user. If found, the full name is stored in
			// osoba_rejestrujaca; otherwise that entry keeps its previous value.
			User user = us.getUser(rejestrujacy);
			if (user != null){
				processContextMap.put("osoba_rejestrujaca", user.getFullName());			
			}
		}		
	}

	private static String getRegisterNumber(Map<String, Object> processContextMap) {
		String spolka = (String)processContextMap.get("spolka");		
		// The next register number is generated from the literal "P" and the company. It is also
		// stored as id_dokumentu, which the subproject mapping carries to PlusProject.
		String nrDziennika = NadanieNrDziennika.generujKolejnyNumerDziennika("P", spolka);
		processContextMap.put("id_dokumentu", nrDziennika);
		return nrDziennika;
	}

	private static void copyAddress(Map<String, Object> processContextMap) {
		String adres = (String)processContextMap.get("adres_korespondencyjny");
		
		// A null value, or "inny" (an alternative address the user entered), leaves the _inny
		// entries untouched. The comparison here is case-sensitive.
		if(adres == null || (adres != null && adres.equals("inny"))){
			return;
		}
		
		// Otherwise, the main address fields are copied into the four _inny entries, so the
		// correspondence address equals the main address.
		processContextMap.put("adres_inny",processContextMap.get("adres"));
		processContextMap.put("miejscowosc_inny",processContextMap.get("miejscowosc"));
		processContextMap.put("kod_pocztowy_inny",processContextMap.get("kod_pocztowy"));
		processContextMap.put("kraj_inny",processContextMap.get("kraj"));
	}
	
	private static void setTaskDescription(Map<String, Object> processContextMap) {
		// With sender X and description Y, the result is "Nadawca: X\nOpis: Y".
		StringBuffer sb = new StringBuffer();
		sb.append("Nadawca: ");
		sb.append((String)processContextMap.get("nazwa_lub_nazwisko_i_im"));
		sb.append("\nOpis: ");
		sb.append((String)processContextMap.get("opis_dokumentu"));
		
		processContextMap.put("pp_opis_zadania", sb.toString());
		// The status is set here, in the same step that builds the description.
		processContextMap.put("status", "ZAREJESTROWANA");
	}
	
	private static void saveCorrespondanceData(Map<String, Object> processContextMap) {
		String adres = (String)processContextMap.get("adres_korespondencyjny");
		boolean zapamietajDane = (Boolean)processContextMap.get("zapamietaj_adres_do_kor");
		
		// The alternative address is stored only when "inny" was chosen (case-insensitive) and the
		// remember flag is set.
		if(StringUtils.equalsIgnoreCase(adres, "inny") && zapamietajDane)
		{
			// This is the same entry as adres above, so inside this branch it always equals "inny"
			// in some letter case.
			String adresKorespondencyjny = (String)processContextMap.get("adres_korespondencyjny");
			String adresat = (String)processContextMap.get("nazwa_lub_nazwisko_i_im");
			String nip = (String)processContextMap.get("nip");
			
			String adresatDK = (String)processContextMap.get("adresat_do_korespondenc");
			String adresDK = (String)processContextMap.get("adres_inny");
					
			String kodPocztowyDK = (String)processContextMap.get("kod_pocztowy_inny");
			String miejscowoscDK = (String)processContextMap.get("miejscowosc_inny");
			String krajDK = (String)processContextMap.get("kraj_inny");
			
			String osobaKontaktowa = (String)processContextMap.get("osoba_kontaktowa");
			String nrTelefonu = (String)processContextMap.get("nr_telefonu");
			String nrFaxu = (String)processContextMap.get("nr_faxu");
			String email = (String)processContextMap.get("email");
			
			ZapiszDaneDoKorespondencji.saveCorrespondenceDataKP(adresatDK, adresDK, 
					kodPocztowyDK, miejscowoscDK, krajDK, adresKorespondencyjny, 
					osobaKontaktowa, nrTelefonu, nrFaxu, email, adresat, nip);
		}
	}

}
