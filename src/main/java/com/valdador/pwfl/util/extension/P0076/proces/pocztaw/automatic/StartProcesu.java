/*
 * Initializes the context of a new outgoing-mail workflow process. execute loads the context, sets
 * parcel defaults and then branches on sposob_obslugi. A blank value means the standard flow,
 * where a role check decides who initiated it. "OBSŁUGA RĘCZNA" fills in country data. Any other
 * value is the simplified flow, which marks the letter sent with a journal number at once. All
 * branches then derive the registration place, the company name and code, and the office login
 * from the initiator, in that order because the last step reads the first two results, before the
 * map is saved back.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztaw.automatic;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

public class StartProcesu {

    public static Logger log = Logger.getLogger(StartProcesu.class);
    /**
     * Group description marker; the text before it names the employee group used to find the
     * company.
     */
    private static String NAZWA_GRUPY = "_Pracownik";

	public static void execute(AppParameter trans, AppParameter activityId, AppParameter processId) throws Exception {
		log.trace("*** StartProcesu application ***");

		try {

			String sProcessId = (String) processId.the_value;

			// pobranie zmiennych z kontekstu procesu
			ProcessService processService = ServiceFactory.getProcessService();
			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
			// Initiator holds the user id used for the role check and for the lookups below.
			String so = (String) processContextMap.get("sposob_obslugi");
			String user= (String) processContextMap.get("Initiator");
			// Defaults for parcel size, shipping method and content; the simplified branch clears
			// them again.
			processContextMap.put("gabaryt", "A");
			processContextMap.put("metoda_wyslania", "Poczta Polska");
			processContextMap.put("zawartosc", "Dokument papierowy");
			if (StringUtils.isBlank(so)) { // standardowy proces
				processContextMap.put("sposob_obslugi", "OBSŁUGA RĘCZNA");
				processContextMap.put("kanal_wyslania", "Fizyczny");
				 RoleService structureService = ServiceFactory.getRoleService();
				 Role role = structureService.getRole("stelmet_poczta_wychodza","kw", "kancelaria"); //role name, category, group
				 // Only users holding the office role get the status W PRZYGOTOWANIU here; for
				 // other users status keeps whatever value it already had.
				 if (structureService.doesUserHasRole(user, role.getId())){
					 log.debug("uzytkownik posiada role kancelarii");
					 processContextMap.put("inicjator", "KANCELARIA");
					 processContextMap.put("status", "W PRZYGOTOWANIU");
				 } else {
					 log.debug("uzytkownik nie posiada roli kancelarii");
					 processContextMap.put("inicjator", "UZYTKOWNIK");
				 }
			} else if (StringUtils.equalsIgnoreCase(so, "OBSŁUGA RĘCZNA")) {
				String rejestrujacy = (String)processContextMap.get("osoba_rejestrujaca_logi");  
				// A blank registering person means the office started the process itself;
				// otherwise a user did.
				if (StringUtils.isBlank(rejestrujacy)) {
					processContextMap.put("inicjator", "KANCELARIA");					
				} else {
					processContextMap.put("inicjator", "UZYTKOWNIK");
				}				
				processContextMap.put("status", "W PRZYGOTOWANIU");	
				//ustaw kraj
				ustawDaneOKraju(processContextMap);
			} else { // uproszczony proces
				processContextMap.put("status", "WYSŁANA");
				// spolka is read here before ustawNazweIKodSpolki overwrites it below, so the
				// journal number uses the company already stored in the process.
				String spolka = (String) processContextMap.get("spolka");
				processContextMap.put("id_dokumentu", NadanieNrDziennika.generujKolejnyNumerDziennika("W", spolka));
				// wyczysc dane z formularza
				processContextMap.put("gabaryt", "");
				processContextMap.put("metoda_wyslania", "");
				processContextMap.put("zawartosc", "");
				NadanieNrDziennika.copyAddress(processContextMap);
			}
			// ustaw miejsce rejestracji, spolke i osoby z kancelarii
			ustawMiejsceRejestracji(processContextMap);
			ustawNazweIKodSpolki(processContextMap);
			ustawOsobyZKancelarii(processContextMap);

			// zapisz zmiana
			processService.setProcessContext(sProcessId, processContextMap);

		} catch (Exception e) {
			// The map is saved only when every step succeeds; on failure the error is logged and
			// rethrown.
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	private static void ustawDaneOKraju(Map<String, Object> processContextMap){
		String kraj = (String) processContextMap.get("kraj");
		log.debug("uzupelnia dane o kraju: " + kraj);
		// The parameter is matched case-insensitively against either the country name or its code.
		String query = "SELECT distinct kraj_europejski, strefa from pm_st_kraj where nazwa ilike :kraj or kod ilike :kraj";
               
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("kraj_europejski", StandardBasicTypes.STRING);
        builder.addScalar("strefa", StandardBasicTypes.STRING);
        Map<String, Object> condition = new HashMap<>();
        condition.put("kraj", kraj) ;
        builder.setParameters(condition);
        
        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> listOfMaps = finder.find(builder);  
        String temp="";
        // brany pod uwage jest tylko pierwszy wynik
        if (!listOfMaps.isEmpty()) {
            Map<String, Object> faktura = listOfMaps.get(0);
            temp = (String) faktura.get("kraj_europejski");
            // Blank columns leave any existing kraj_europejski or strefa value in the context
            // untouched.
            if (!StringUtils.isBlank(temp)){
            	processContextMap.put("kraj_europejski", temp);
            }
            temp = (String) faktura.get("strefa");
            if (!StringUtils.isBlank(temp)){            	
				processContextMap.put("strefa", temp);
            }
        } 	
        
	}
	private static void ustawNazweIKodSpolki(Map<String, Object> processContextMap) {
		String inicjator = (String) processContextMap.get("Initiator");
		UserService userService = ServiceFactory.getUserService();
		String nazwaGrupy = "";
		String spolka = "";
		String kod = "";
		// pobierz user'a, z nazwy grupy zawierajacej _Pracownik wez czesc przed _Pracownik i wstaw do zmiennej
		User user = userService.getUser(inicjator,new String[] { "groups" });
		// Stops at the first group whose description contains the marker; e.g. "Alfa_Pracownik"
		// gives "Alfa". With no such group the query runs with an empty group name.
		for (UserGroup ug : user.getGroups()) {
			String groupName = ug.getDescription();
			if (StringUtils.contains(groupName, NAZWA_GRUPY)) {
				nazwaGrupy = groupName.substring(0, groupName.indexOf(NAZWA_GRUPY));
				break;
			}
		}
		log.debug("nazwa grupy, po ktorej szukam spolki: " + nazwaGrupy);
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();

		builder.setQuery("select distinct nazwa, kod from pm_st_spolki where nazwa_grupy_pracownikow = :nazwaGrupy");
		builder.setParameter("nazwaGrupy", nazwaGrupy);
		builder.addScalar("nazwa", StandardBasicTypes.STRING);
		builder.addScalar("kod", StandardBasicTypes.STRING);
		List<Map<String, Object>> ouList = finder.find(builder);

		// Only the first row is used; when nothing matches, spolka and kod_spolki are set to empty
		// strings.
		if (ouList.size() > 0) {
			spolka = ouList.get(0).get("nazwa").toString();
			kod = ouList.get(0).get("kod").toString();
		}
		processContextMap.put("spolka", spolka);
		processContextMap.put("kod_spolki", kod);
	}

	public static void ustawOsobyZKancelarii(Map<String, Object> processContextMap) {
		String users = "";
		String spolka = (String) processContextMap.get("spolka");
		String miejsceRejestracji = (String) processContextMap.get("miejsce_rejestracji");

		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		log.debug("szukam loginow dla spolki: " + spolka + " oraz miejsca: " + miejsceRejestracji);
		builder.setQuery("select distinct login from pm_st_miejsce_skan where spolka = :spolka and miejsce = :miejsce");
		builder.setParameter("spolka", spolka);
		builder.setParameter("miejsce", miejsceRejestracji);
		builder.addScalar("login", StandardBasicTypes.STRING);
		List<Map<String, Object>> ouList = finder.find(builder);

		// Only the first login returned is stored; no match stores an empty string.
		if (ouList.size() > 0) {
			users = ouList.get(0).get("login").toString();
		}
		log.debug("znaleziono: " + users);
		processContextMap.put("kancelaria_login", users);
	}

	private static void ustawMiejsceRejestracji(Map<String, Object> processContextMap) {
		String sResult = "";
		String userId =(String) processContextMap.get("Initiator");
		UserService us = ServiceFactory.getUserService();
		User user = us.getUser(userId, new String[] { "positions", "positions.organizationalUnit" });
		Set<Position> positions = user.getPositions(); 

		// The place is set only when every position belongs to units with the same name, ignoring
		// case; e.g. "Biuro" and "biuro" give "Biuro", while "Biuro" and "Magazyn" give an empty
		// value, which then requires a manual choice.
		for (Position position : positions) {
			String ou = position.getOrganizationalUnit().getName();			
			if (StringUtils.isEmpty(sResult)) {				
				sResult=ou;					
			} else if ( !StringUtils.equalsIgnoreCase(sResult, ou)) {
				log.debug("użytkownik nalezy do roznych jednostek - wymagany reczny wybor");
				sResult="";
				break;
			}
		}
		processContextMap.put("miejsce_rejestracji", sResult);
	}

}
