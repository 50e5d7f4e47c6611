/*
 * Assigns an outgoing-journal document number and prepares correspondence address data in a
 * workflow process context. execute loads the context by process id and fills id_dokumentu only
 * when it is an empty string. It then mirrors the main address into the correspondence fields or
 * saves a separately entered address to the contractor table, refreshes the office login and
 * writes the whole map back. generujKolejnyNumerDziennika builds the number from a journal kind, a
 * company code looked up by company name, the two-digit year and a counter from PobierzNumer.
 * StartProcesu and ZapiszDaneDoKorespondencji reuse it and copyAddress.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztaw.automatic;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.Tools;
import com.valdador.pwfl.util.extension.P0076.proces.etykiety.automatic.PobierzNumer;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

public class NadanieNrDziennika {

    public static Logger log = Logger.getLogger(NadanieNrDziennika.class);

    public static void execute(AppParameter trans, AppParameter activityId, AppParameter processId) throws Exception {
    
        try {
            String sProcessId = (String) processId.the_value;

            //pobranie zmiennych z kontekstu procesu
            ProcessService processService = ServiceFactory.getProcessService();
            Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);

            String spolka = (String)   processContextMap.get("spolka");
            String idDokumentu = (String)   processContextMap.get("id_dokumentu"); 
            //sprawdz czy id dokumentu zostalo juz nadane
            if (StringUtils.equals(idDokumentu, "")) {
                processContextMap.put("id_dokumentu", generujKolejnyNumerDziennika("W",spolka));
            }
            copyAddress(processContextMap);
            saveCorrespondanceData(processContextMap);
            // Reads spolka and miejsce_rejestracji from the map, so it must run after the context
            // is loaded and before the map is saved.
            StartProcesu.ustawOsobyZKancelarii(processContextMap);
            
            //zapisz zmiana
            processService.setProcessContext(sProcessId, processContextMap);

        } catch (Exception e) {
            // Nothing is written back when any step fails; the exception is logged and rethrown to
            // the workflow engine.
            log.error(e.getMessage(), e);
            throw e;
        }

    }

    public static String generujKolejnyNumerDziennika(String rodzajDziennika, String spolka) {
        //  numer dziennika: rodzaj dziennika + kod spolki + rok (yy) + kolejny numer
        String kodSpolki = getCompanyCode(spolka);
        String aktualnyRok = Tools.pobierzAktualnaDate("yy");
        log.debug(aktualnyRok);
        StringBuffer sb = new StringBuffer();
        sb.append(rodzajDziennika);
        sb.append(kodSpolki);
        sb.append(aktualnyRok);
        String sKod = sb.toString();
        log.debug(sKod);
        
        // The prefix (e.g. kind "W" plus code "AB" plus the two-digit year) is passed as the
        // counter key, so each kind, company and year pair gets its own sequence; the returned
        // number is then appended after the same prefix.
        String sNumer = PobierzNumer.generujNowyNumer(sKod, 7);// 7 - wymagana dlugosc numeru z zerami
        StringBuffer sb2 = new StringBuffer();
        sb2.append(rodzajDziennika);
        sb2.append(kodSpolki);
        sb2.append(aktualnyRok);
        sb2.append(sNumer);
        sNumer = sb2.toString();
        log.debug(sNumer);
        return sNumer;
    }
    
     private static String getCompanyCode(String companyName) {
        String sResult="";
        String query = "SELECT dziennik_kod FROM pm_st_spolki WHERE nazwa ilike :nazwa";
               
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("dziennik_kod", StandardBasicTypes.STRING);
        Map<String, Object> condition = new HashMap<>();
        log.debug("spolka: " + companyName);
        // The name must contain at least two whitespace-separated words, or the index 1 access
        // throws; e.g. "Alfa Beta Sp. z o.o." becomes the case-insensitive pattern "Alfa Beta%".
        String sNazwa = companyName.split("\\s+")[0] + " " + companyName.split("\\s+")[1] + "%";
        log.debug("zawartosc warunku: " + sNazwa);
        condition.put("nazwa", sNazwa) ;
        builder.setParameters(condition);
        
         SQLFinder finder = FinderFactory.getSQLFinder();
            List<Map<String, Object>> listOfMaps = finder.find(builder);  
            log.debug("uzupelnianie zmiennych wartosciami");            
            // When several companies match the pattern, the last row's code wins; with no match
            // the method returns an empty string.
            for(final Map<String, Object> faktura: listOfMaps) {
                sResult= (String) faktura.get("dziennik_kod");
               
            }  
            
      
        
        return sResult;
    }

     public static void copyAddress(Map<String, Object> processContextMap) {
        String adres = (String) processContextMap.get("adres_korespondencyjny");
        // adres_korespondencyjny must be present, since equals is called on its value; any value
        // other than exactly "inny" copies the five main address fields into the correspondence
        // fields.
        if (!adres.equals("inny")){
            processContextMap.put("adresat_do_korespondenc", processContextMap.get("adresat"));
            processContextMap.put("adres_do_korespondencji", processContextMap.get("adres"));
            processContextMap.put("miejscowosc_do_korespon", processContextMap.get("miejscowosc"));
            processContextMap.put("kod_pocztowy_do_korespo", processContextMap.get("kod_pocztowy")); 
            processContextMap.put("kraj_do_korespondencji", processContextMap.get("kraj"));            
        }
    }

    private static void saveCorrespondanceData(Map<String, Object> processContextMap) {
        String adres = (String) processContextMap.get("adres_korespondencyjny");
        // Unboxing requires zapamietaj_adres_do_kor to hold a Boolean; a missing value throws
        // NullPointerException before the address choice is checked.
        boolean zapamietajDane = (Boolean) processContextMap.get("zapamietaj_adres_do_kor");
      
        if (StringUtils.equalsIgnoreCase(adres, "inny") && zapamietajDane){
            String adresKorespondencyjny = (String) processContextMap.get("adres_korespondencyjny");
            String adresat = (String)   processContextMap.get("adresat");
            String nip = (String)   processContextMap.get("nip");
            
            // dane do korespondencji
            String adresatDK = (String)   processContextMap.get("adresat_do_korespondenc");
            String adresDK = (String)   processContextMap.get("adres_do_korespondencji");
            String kodPocztowyDK = (String)   processContextMap.get("kod_pocztowy_do_korespo");
            String miejscowoscDK = (String)   processContextMap.get("miejscowosc_do_korespon");
            String krajDK = (String)   processContextMap.get("kraj_do_korespondencji");
            String osobaKontaktowa = (String)   processContextMap.get("nazwa_firmy_lub_nazwisk");
            
            // Updates the contractor row matched by adresat and nip with the separately entered
            // correspondence address.
            ZapiszDaneDoKorespondencji.saveCorrespondenceDataKW(adresatDK, adresDK, kodPocztowyDK, miejscowoscDK, krajDK, 
                        adresKorespondencyjny, osobaKontaktowa, adresat, nip);
        }
     }
     
   
    
}
