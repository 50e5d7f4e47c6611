/*
 * Workflow tool that exports the invoice of the current activity to SAP. execute reads the
 * activity context and chooses an EksportFaktury implementation by the typ_faktury code. It runs
 * that exporter, which writes its results into the same context map. Each exception thrown inside
 * the try block is caught: status_eksportu is set to the error value and a message is recorded
 * through Tools.dodajKomentarzDzisiaj. Whether the export succeeded or failed, the context is then
 * saved to both the activity and the process.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ExportFaktur;

import com.sap.conn.jco.JCoException;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.Tools;
import com.valdador.pwfl.util.extension.P0076.rfc.exception.SapReturnException;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EksportDanychDoSAP {
    
    public static final Logger log = LoggerFactory.getLogger(EksportDanychDoSAP.class);
    
    /**
     * Maps each invoice type code to an exporter. The instances are static and shared by every
     * call, so an exporter must not keep per-invoice state in its fields.
     */
    private static Map<String, EksportFaktury> klasaDoEksportuFaktury = new HashMap<String, EksportFaktury>();
    
    static {
        klasaDoEksportuFaktury.put("Z0", new EksportFakturyZ0_Z1_Z2());
        // Z1 and Z2 reuse the Z0 instance, so all three codes are exported by the same object in
        // the same way.
        klasaDoEksportuFaktury.put("Z1", klasaDoEksportuFaktury.get("Z0"));
        klasaDoEksportuFaktury.put("Z2", klasaDoEksportuFaktury.get("Z0"));
        klasaDoEksportuFaktury.put("Z3", new EksportFakturyZ3());
        klasaDoEksportuFaktury.put("Z4", new EksportFakturyZ4());
        klasaDoEksportuFaktury.put("Z5", new EksportFakturyZ5());
    }

    public static void execute(AppParameter Trans, AppParameter ActivityId,
            AppParameter ProcessId) throws Exception {
        log.debug("*************** EksportFakturyDoSap start ********");

        String processId = (String) ProcessId.the_value;
        String activityId = (String) ActivityId.the_value;
        Map<String, Object> activityContextMap = null;
        
        ActivityService activityService = ServiceFactory.getActivityService();
        // The context is fetched outside the try block, so a failure here propagates to the caller
        // without any status or comment being set.
        activityContextMap = activityService.getActivityContext(processId,
                activityId);

        try {
            /*
             * 0) określenie typu eksportu na podstawie zmiennej 'typ_faktury'
             * 1) mapowanie faktury do struktur wymaganych przez RFC
             * 2) wykonanie RFC
             * 3) walidacja odpowiedzi z SAPu
             */

            // 0) określenie eksportu
            String typ_faktury = (String) activityContextMap.get("typ_faktury");
            // A missing code becomes an IllegalStateException. It is caught below, where its
            // message is stored as the comment.
            if (typ_faktury == null) {
                throw new IllegalStateException("Nie jest możliwe określenie typu faktury na podstawie zmiennej 'typ_faktury'");
            }
            
            EksportFaktury eksport = klasaDoEksportuFaktury.get(typ_faktury);
            
            // A code with no exporter, for example "Z9", returns null from the map and is reported
            // with the code included in the message.
            if (eksport == null) {
                throw new IllegalStateException("Typ faktury ["+typ_faktury+"] nie jest obsługiwany w : " + EksportDanychDoSAP.class.getSimpleName());
            }
            
            // Uruchomienie eksportu
            eksport.uruchomEksport(processId, activityId, activityContextMap, typ_faktury);

        } catch (SapReturnException e) {
            // The comment records the SAP error text returned by getSAPError rather than the
            // exception message.
            log.debug("error: " + e.getSAPError());
            if (activityContextMap != null) {
                activityContextMap.put("status_eksportu", "BŁĄD PODCZAS EKSPORTU");
            }
            Tools.dodajKomentarzDzisiaj(processId, activityId, e.getSAPError());
        } catch (JCoException jcoe) {        	
            log.debug(jcoe.getMessage(), jcoe);
            if (activityContextMap != null) {
                activityContextMap.put("status_eksportu", "BŁĄD PODCZAS EKSPORTU");
            }
            // Connection and login failures get a fixed message instead of the JCo text, which is
            // only logged.
            Tools.dodajKomentarzDzisiaj(processId, activityId, "Nie można się połączyć lub zalogować do systemu SAP.");            
        } catch (IllegalArgumentException iae) {
            log.debug(iae.getMessage(), iae);
            if (activityContextMap != null) {
                activityContextMap.put("status_eksportu", "BŁĄD PODCZAS EKSPORTU");
            }
            Tools.dodajKomentarzDzisiaj(processId, activityId, iae.getMessage());
        } catch (IllegalStateException is) {
            log.debug(is.getMessage(), is);
            if (activityContextMap != null) {
                activityContextMap.put("status_eksportu", "BŁĄD PODCZAS EKSPORTU");
            }
            Tools.dodajKomentarzDzisiaj(processId, activityId, is.getMessage());
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            if (activityContextMap != null) {
                activityContextMap.put("status_eksportu", "BŁĄD PODCZAS EKSPORTU");
            }
            // Exceptions that match none of the catches above are reported with the class name
            // prefixed to their message.
            String error = "Wystąpił błąd w zadaniu "+EksportDanychDoSAP.class.getSimpleName()+". "+e.getMessage();
            Tools.dodajKomentarzDzisiaj(processId, activityId, error);
        }
        
        // Saving happens after a failure as well, so the error status reaches the context. The
        // process context receives the whole activity map.
        if (activityContextMap != null) {
            activityService.setActivityContext(processId, activityId,
                    activityContextMap);

            ProcessService processService = ServiceFactory.getProcessService();
            processService.setProcessContext(processId, activityContextMap);
        }
    }

}
