/*
 * Persists a separately entered correspondence address onto the matching contractor record.
 * execute loads the process context and mirrors the main address through
 * NadanieNrDziennika.copyAddress. Only when the choice is "inny" and the remember flag is set does
 * it issue an UPDATE. The KW and KP variants build the UPDATE text with String.format from quoted,
 * apostrophe-escaped literals. Both then hand the text to saveCorrespondenceData, which runs it
 * through SQLTools.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztaw.automatic;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.util.extension.P0076.procesumow.tools.SQLTools;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class ZapiszDaneDoKorespondencji {

    public static Logger log = Logger.getLogger(ZapiszDaneDoKorespondencji.class);

    public static void execute(AppParameter activityId, AppParameter processId) throws Exception {
        try {

            String sProcessId = (String) processId.the_value;

            //pobranie zmiennych z kontekstu procesu
            ProcessService processService = ServiceFactory.getProcessService();
            Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
            // The remember flag is unboxed, so it must be present as a Boolean or a
            // NullPointerException is thrown.
            boolean zapamietajDane = (Boolean) processContextMap.get("zapamietaj_adres_do_kor");
            // Read before copyAddress, which leaves this key unchanged, so the check below still
            // sees the user's choice.
            String adresKorespondencyjny = (String) processContextMap.get("adres_korespondencyjny");
            NadanieNrDziennika.copyAddress(processContextMap);
            // Case is ignored here, so "INNY" triggers the save; copyAddress compares exactly, so
            // for "INNY" it also copies the main address first.
            if (StringUtils.equalsIgnoreCase(adresKorespondencyjny, "inny") && zapamietajDane) {
                String adresat = (String)   processContextMap.get("adresat");
                String nip = (String)   processContextMap.get("nip");
                String adresatDK = (String)   processContextMap.get("adresat_do_korespondenc");
                String adresDK = (String)   processContextMap.get("adres_do_korespondencji");
                String kodPocztowyDK = (String)   processContextMap.get("kod_pocztowy_do_korespo");
                String miejscowoscDK = (String)   processContextMap.get("miejscowosc_do_korespon");
                String krajDK = (String)   processContextMap.get("kraj_do_korespondencji");
                String osobaKontaktowa = (String)   processContextMap.get("nazwa_firmy_lub_nazwisk");
                saveCorrespondenceDataKW(adresatDK, adresDK, kodPocztowyDK, miejscowoscDK, krajDK, 
                        adresKorespondencyjny, osobaKontaktowa, adresat, nip);
                
            }
            

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    
    public static void saveCorrespondenceDataKW(String adresatDK, String adresDK, String kodPocztowyDK,
            String miejscowoscDK, String krajDK, String adresKorespondencyjny,
            String osobaKontaktowa, String adresat, String nip){
        // Every value sits in single quotes; rows are matched on company name and NIP, so all
        // contractors sharing both get the same values, and no match changes nothing.
        String saveCorrespondenceDataQuery = "update pm_st_kontrahent set "
                        + "nazwa_firmy_dk = '%s', "
                        + "adres_dk = '%s', "
                        + "kod_pocztowy_dk = '%s', "
                        + "miejscowosc_dk = '%s', "
                        + "kraj_dk = '%s', "
                        + "adres_korespondencyjny = '%s', "
                        + "osoba_kontaktowa = '%s' " + 
                        "where nazwa_firmy = '%s' and nip = '%s'";
        // Arguments follow placeholder order: the seven SET columns first, then adresat and nip
        // for the WHERE clause. A null argument formats as the text null, giving the literal
        // 'null'.
        String sQuery = String.format(saveCorrespondenceDataQuery, escapeSql(adresatDK), escapeSql(adresDK),
                escapeSql(kodPocztowyDK), escapeSql(miejscowoscDK), escapeSql(krajDK),
                escapeSql(adresKorespondencyjny), escapeSql(osobaKontaktowa), escapeSql(adresat), escapeSql(nip));
        saveCorrespondenceData(sQuery);
    }

    
    /**
     * Same as saveCorrespondenceDataKW plus phone, fax and e-mail columns; the twelve placeholders
     * are filled in that order.
     */
    public static void saveCorrespondenceDataKP(String adresatDK, String adresDK, String kodPocztowyDK,
            String miejscowoscDK, String krajDK, String adresKorespondencyjny,
            String osobaKontaktowa, String nrTelefonu, String nrFaxu, String email, String adresat,
            String nip){           
         String saveCorrespondenceDataQuery = "update pm_st_kontrahent set " 
                        + "nazwa_firmy_dk = '%s', "
                        + "adres_dk = '%s', "
                        + "kod_pocztowy_dk = '%s', "
                        + "miejscowosc_dk = '%s', "
                        + "kraj_dk = '%s', "            
                        + "adres_korespondencyjny = '%s', "
                        + "osoba_kontaktowa = '%s', "
                        + "nr_tel = '%s', "
                        + "nr_fax = '%s', "
                        + "email = '%s' "
                        + "where nazwa_firmy = '%s' and nip = '%s'";
        
        String sQuery = String.format(saveCorrespondenceDataQuery, escapeSql(adresatDK), escapeSql(adresDK),
                escapeSql(kodPocztowyDK), escapeSql(miejscowoscDK), escapeSql(krajDK),
                escapeSql(adresKorespondencyjny), escapeSql(osobaKontaktowa), escapeSql(nrTelefonu),
                escapeSql(nrFaxu), escapeSql(email), escapeSql(adresat), escapeSql(nip));       
        saveCorrespondenceData(sQuery);
    }
    
    /**
     * Any error from the update is logged and rethrown as an unchecked exception.
     */
    public static void saveCorrespondenceData(String sQuery){
         SQLTools sqlTools = new SQLTools();
            try{
                sqlTools.updateQuery(sQuery);
            }catch(Exception e){
                log.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
    }

    // podwaja apostrofy, zeby wartosc nie mogla zamknac literalu SQL
    private static String escapeSql(String value) {
        // e.g. Bar's becomes Bar''s; null is returned unchanged and later formatted as the text
        // null.
        return value == null ? null : value.replace("'", "''");
    }
    
}
