/*
 * Prepares the context of a newly started process and saves it in one write at the end. It fills
 * defaults for source, document type, handling mode, registering user, original location and
 * company. It also marks a barcode already used by another "kp" process. The registering user
 * comes from the scan-place table by the barcode's two-character prefix. Without a usable barcode,
 * it comes from the company's scan place in automatic mode, or else from the members of the
 * "kancelaria" role. The company is filled only when absent, looked up by barcode prefix or by
 * initiator login. The duplicate check uses indexed process ids and skips the current process.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.automatic;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.util.extension.P0076.procesumow.tools.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

public class StartProcesuPP{ 
	public static Logger log = Logger.getLogger(StartProcesuPP.class);
	/**
	 * Stored in "sposob_obslugi"; the automatic value is matched case-insensitively below.
	 */
	public static String SPOSOB_OBSLUGI_RECZNY = "OBSŁUGA RĘCZNA";
	public static String SPOSOB_OBSLUGI_AUTOMATYCZNY = "OBSŁUGA AUTOMATYCZNA";
	
    public static void execute(AppParameter trans, AppParameter activityId, AppParameter processId)
        throws Exception {
    	log.trace("*** StartProcesu application ***");
        
        try
        {
        	String sProcessId = (String)processId.the_value;
        	String sActivityId = (String)activityId.the_value;
        	
        	ProcessService processService = ServiceFactory.getProcessService();
        	Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
        	
        	// Used only for the company lookup when the barcode is empty.
        	String inicjatorProcesu = (String) processContextMap.get("Initiator");
        	String zrodlo = (String) processContextMap.get("zrodlo_wplywu");
        	String kodKreskowy = (String) processContextMap.get("nr_barcode");
        	String spolka = (String) processContextMap.get("spolka");
        	
        	// Normalised so the contains, substring and isEmpty calls below have a string to work
        	// on.
        	if(kodKreskowy == null) {
        		kodKreskowy = "";
        	}
        	
        	// An absent or empty "zrodlo_wplywu" defaults to paper; an absent "sposob_obslugi" is
        	// treated like an empty one below.
        	if(StringUtils.isEmpty(zrodlo)) {
        		processContextMap.put("zrodlo_wplywu","Papier");
        	}
        	
        	// The first match wins, so a barcode holding both "F" and "U" becomes "Faktura"; the
        	// test is case-sensitive and looks at any position.
        	if (kodKreskowy.contains("F")) {
        		processContextMap.put("typ_dokumentu", "Faktura");
        	} else if (kodKreskowy.contains("U")) {
        		processContextMap.put("typ_dokumentu", "Umowa");
        	}
        	
        	String sposobObslugi = (String) processContextMap.get("sposob_obslugi");
        	log.debug("Sposob obslugi: "+sposobObslugi);
        	
        	// An empty mode becomes manual, yet registering users are still looked up with the
        	// empty mode. Without a barcode, that lookup takes the role branch. The original's
        	// location is set to "Odbiorca".
        	if(StringUtils.isEmpty(sposobObslugi)) {
        		processContextMap.put("sposob_obslugi", SPOSOB_OBSLUGI_RECZNY);
        		processContextMap.put("osoba_rejestrujaca_logi", sprawdzKodIPobierzRejestrujacych(sposobObslugi, spolka, kodKreskowy));
        		processContextMap.put("lokalizacja_oryginalu", "Odbiorca");
        	} else if (sposobObslugi.equalsIgnoreCase(SPOSOB_OBSLUGI_AUTOMATYCZNY)) {
        		processContextMap.put("osoba_rejestrujaca_logi", sprawdzKodIPobierzRejestrujacych(sposobObslugi, spolka, kodKreskowy));
        	} else {
        		processContextMap.put("sposob_obslugi", SPOSOB_OBSLUGI_RECZNY);
        	}
        	
        	// Runs after the registering-user lookup, so the lookup uses the barcode without the
        	// "_DUPLIKAT" suffix. The email marker "E" is not a barcode, so it is never a duplicate.
        	if (!kodKreskowy.equalsIgnoreCase("E") && checkDuplicateByBarcodeNumber("nr_barcode", kodKreskowy, "kp", sProcessId)) {
        	
        		Tools.addCommentAsAdmin("W systemie znaleziono dokument o tym samym numerze kodu kreskowego", sActivityId, sProcessId);
        		// Only the context entry gets the suffix; the local kodKreskowy keeps the plain
        		// barcode, so the company lookup below still uses its prefix.
        		processContextMap.put("nr_barcode",kodKreskowy+"_DUPLIKAT");
        	
        	}
        	
        	// A company already present is kept; otherwise the lookup result is stored, which is
        	// an empty string when no row matches.
        	if (org.apache.commons.lang.StringUtils.isEmpty(spolka)) {
        		processContextMap.put("spolka", pobierzSpolke(kodKreskowy, inicjatorProcesu));
        	}
        	
        	processService.setProcessContext(sProcessId, processContextMap);
        	
        }
        catch(Exception e)
        {
        	log.error(e.getMessage(), e);
        	throw e;
        }

    }
    
    /**
     * Binds the lookup to this package, process definition "kp" and role "kancelaria", and logs
     * the result.
     */
    private static String sprawdzKodIPobierzRejestrujacych(String sposobObslugi, String spolka, String kodKreskowy) {
    	String rejestrujacy = pobierzOsobyOdpowiedzialneZaSkan(sposobObslugi, spolka, kodKreskowy, "stelmet_pp", "kp", "kancelaria");
    	log.debug("osoby rejestrujace: " + rejestrujacy);
    	return rejestrujacy;
    }
    
    /**
     * Pobiera loginy uzytkownikow odpowiedzialnych za rejestrowanie wplywu 
     * Na razie zwraca tylko 1 uzytkownika
     * 
     * @param sposobObslugi
     * 
     * @param spolka
     * 
     * @param kodKreskowy
     * 
     * @param packageId 
     * 		nazwa rozszerzenia, w którym zdefiniowana jest rola
     * @param defId 
     * 		nazwa procesu, w którym zdefiniowana jest rola, zdefiniowana role mozna wyswietlic w 
     * configuration.xml/packages/package id="nazwa_rozszerzenia"/process id="nazwa_procesu"/role/id="nazwa_roli"
     * @param roleId 
     * 		nazwa roli, z której należy uzyskać loginy uzytkownikow
     * @return 
     * 		String - login uzytkownika, np.: "pwflAdmin"
     */
    public static String pobierzOsobyOdpowiedzialneZaSkan(String sposobObslugi, String spolka ,String kodKreskowy, String packageId, String defId, String roleId)
    {
    	// Stays empty when no rule yields a login.
    	String sResult = "";
    	
    	log.debug("kod  kreskowy: " + kodKreskowy);
    	
    	// The email marker "E" is no barcode, so it takes the same path as a missing one.
    	if(kodKreskowy.isEmpty() || kodKreskowy.equalsIgnoreCase("E")) {
    	
	    	// Null-safe, so a null mode falls to the role branch.
	    	if (StringUtils.equalsIgnoreCase(sposobObslugi, SPOSOB_OBSLUGI_AUTOMATYCZNY)) {
	    		log.debug("dokument bez kodu kreskowego, ale z obsluga automatyczna - pobieram osoby o ze spolki");
	    		sResult = pobierzOsobeRejestrujacaDlaObslugiAutomatycznej(spolka);
	    	} else {
	    		log.debug("dokument bez kodu kreskowego - pobieram osoby o roli kancelaria");    		
		        // This path can return several logins joined by ";", while the barcode path
		        // returns at most one.
		        sResult = pobierzUzytkownikowORoli(packageId, defId, roleId);
	    	}
    	} else {
    		// The first two characters of the barcode pick the scan place; any other one-character
    		// barcode throws StringIndexOutOfBoundsException.
    		String kod = kodKreskowy.substring(0, 2);
    		
    		SQLFinder finder = FinderFactory.getSQLFinder();	
	    	SQLBuilder builder = new SQLBuilder();    	
	    	builder.setQuery("select login from pm_st_miejsce_skan where kod = :kod");
	    	builder.setParameter("kod", kod);    	
	    	builder.addScalar("login", StandardBasicTypes.STRING);    	
	    	List<Map<String, Object>> loginList = finder.find(builder);
	    	// Only the first row's login is used; with no rows the result stays empty.
	    	if (loginList.size() > 0)
	    	{
	    		sResult = loginList.get(0).get("login").toString();
	    	}
    	}
    	    	
    	return sResult;
    }
    
    /**
     * Finds the scan place whose location equals the seat city of the named company and returns
     * the first login, or "" when none matches.
     */
    private static String pobierzOsobeRejestrujacaDlaObslugiAutomatycznej(String spolka) {
        String sResult = "";
    	
    	SQLFinder finder = FinderFactory.getSQLFinder();	
    	SQLBuilder builder = new SQLBuilder();    	
    	builder.setQuery("select login from pm_st_miejsce_skan as skan join pm_st_spolki spolki on spolki.siedziba_miasto = skan.miejsce and spolka = nazwa and nazwa = :spolka");
    	builder.setParameter("spolka", spolka);    	
    	builder.addScalar("login", StandardBasicTypes.STRING);    	
    	List<Map<String, Object>> loginList = finder.find(builder);
    	if (loginList.size() > 0)
    	{
    		sResult = loginList.get(0).get("login").toString();
    	}
        
        return sResult;    	
    }
    
    /**
     * Looks up the company in the scan-place table by barcode prefix, or by initiator login when
     * there is no barcode. Rows are ordered by id, so the lowest id wins.
     */
    public static String pobierzSpolke(String kodKreskowy, String initiator) {
    	String sResult = "";
    	
    	log.debug("kod  kreskowy: " + kodKreskowy);
    	
    	SQLFinder finder = FinderFactory.getSQLFinder();
    	SQLBuilder builder = new SQLBuilder(); 
    	// Any non-empty barcode takes the prefix branch, the marker "E" included.
    	if(kodKreskowy.isEmpty()) {
    		log.debug("dokument bez kodu kreskowego - pobieram spolke po inicjatorze: "+initiator);
    		builder.setQuery("select distinct id, spolka from pm_st_miejsce_skan where login ilike :initiator order by id asc");
    		// ilike is the case-insensitive LIKE of PostgreSQL; with wildcards on both sides,
    		// initiator "abc" matches login "XabcY".
    		builder.setParameter("initiator", "%"+initiator+"%");
    	} else {
    		String kod = kodKreskowy.substring(0, 2);            
	    	builder.setQuery("select distinct id, spolka from pm_st_miejsce_skan where kod = :kod order by id asc");
	    	builder.setParameter("kod", kod);
    	}

    	// Only "spolka" is registered as a scalar, so each result map is read by that key.
    	builder.addScalar("spolka", StandardBasicTypes.STRING);  
        List<Map<String, Object>> ouList = finder.find(builder);
        if (ouList.size() > 0)
		{
	    	sResult = ouList.get(0).get("spolka").toString();
		}		

    	return sResult;
    }
  
    /**
     * Pobiera loginy uzytkownikow, do ktorych roli przypisani sa uzytkownicy
     * 
     * @param packageId 
     * 		nazwa rozszerzenia, w którym zdefiniowana jest rola
     * @param processDefId 
     * 		nazwa procesu, w którym zdefiniowana jest rola, zdefiniowana role mozna wyswietlic w 
     * configuration.xml/packages/package id="nazwa_rozszerzenia"/process id="nazwa_procesu"/role/id="nazwa_roli"
     * @param idRoli 
     * 		nazwa roli, z której należy uzyskać loginy uzytkownikow
     * @return 
     * 		String z loginami uzytkownikow, ktorzy posiadaja wskazane role rozdzielonych srednikiem np.: "pwflAdmin;johndoe"
     */
    public static String pobierzUzytkownikowORoli(String packageId, String processDefId, String idRoli)
    {
    	// Stays empty when the role or the user finder is missing.
    	String sResult = "";
    	
    	RoleService rs = ServiceFactory.getRoleService();
        // The role is resolved by package, process definition and role id together.
        Role role = rs.getRole(packageId, processDefId, idRoli);
        
        log.debug(String.valueOf(role));
        
        UserFinder uf = FinderFactory.getUserFinder();
        log.debug(uf.toString());
    
        if (uf != null && role != null)
        {        
	        List<User> userList = uf.findByRoleId(role.getId());       
	       
	        sResult = userListToString(userList, ";");
        }
    	
        return sResult;
    }
    
    private static String userListToString(List<User> list, String separator)
    {
		// Appends each login followed by the separator, then trims the last one: users a and b
		// give "a;b", and no users give "".
		StringBuffer sb = new StringBuffer();

		for (User u : list) {
			sb.append(u.getUserName());
			sb.append(separator);
		}

		String sResult = sb.toString();
		
		if(sResult.endsWith(separator))
		{
			// Removes exactly one character, so the trim matches only a single-character separator
			// such as ";".
			sResult = sResult.substring(0, sResult.length()-1);
		}
		
		return sResult;
    }
    
    /**
     * Returns true when another process of the given definition, found by the barcode index, still
     * holds a non-blank barcode in its context. A blank barcode skips the search and returns
     * false.
     */
    private static boolean checkDuplicateByBarcodeNumber(String sBarcodeId, String sBarcodeVal, String processDefId, String processId)
    {
    	boolean bResult = false;
    	
        ProcessFinder processFinder = FinderFactory.getProcessFinder();
        ProcessService processService = ServiceFactory.getProcessService();
	
		// Przygotowanie mapy z indeksami
    	Map<String, Object> indexes = null;
    	List<String> processes = null;
		
    	if (!StringUtils.isBlank(sBarcodeVal)) {
    	
	        indexes = new HashMap<String, Object>();
	        indexes.put(sBarcodeId, sBarcodeVal);
	        // The finder matches on the index map, here the barcode key with its value, within the
	        // given process definition.
	        processes = processFinder.findProcessIdsByIndexes(processDefId, indexes);
	
	        log.info("Lista znalezionych identyfikatorow procesow na podstawie kodu kreskowego={}" + sBarcodeVal);
	        log.info("{}" + processes.toString());
	        
	        for (String currentProcessId : processes)
	        {
	        	log.info(currentProcessId);
	        	
	        	// The current process is also indexed under this barcode, so it is skipped by id.
	        	if (!StringUtils.equals(currentProcessId, processId))
	        	{
	        		Map<String, Object> currentContextMap = processService.getProcessContext(currentProcessId);
	            	
	            	String currentNrBarcode = (String) currentContextMap.get(sBarcodeId);

	            	// Only checks that the other process's barcode is non-blank; the value itself
	            	// is not compared again.
	            	if (!StringUtils.isBlank(currentNrBarcode))
	            	{
	            		// The loop does not stop at a hit; once true, the result stays true.
	            		bResult = true;
	            	}
	        	}
	        }
    	}
    	
    	return bResult;
    }
}
