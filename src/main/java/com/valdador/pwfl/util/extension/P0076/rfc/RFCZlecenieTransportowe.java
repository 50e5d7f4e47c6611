/*
 * Runs as a scheduled advanced task that lists transport orders from SAP for a forwarder,
 * transport type, status and date range. The task entry point checks the status against
 * STATUS_OGOLNY_TRANSPORTU and parses both dates in dd.MM.yyyy form. It then calls
 * getZlecenieTransportowe, which queries Z_GET_ZLEC_TRANSPORT in table-only mode and turns every
 * T_ZLEC_TRANSPORT row into a ZlecenieTransportowePozycja. Rows are reported through the class
 * logger and the task log, and the task itself discards the returned object.
 * getZlecenieTransportowe can also be called directly; it rethrows every exception after logging
 * it.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.sap.conn.jco.JCoException;
import com.valdador.pwfl.util.extension.P0076.model.rfc.Response;
import com.valdador.pwfl.util.extension.P0076.model.rfc.ZlecenieTransportowe;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zlecenie.ZlecenieTransportowePozycja;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RFCZlecenieTransportowe extends AbstractAdvancedTask
{
    private static Logger log = Logger.getLogger(RFCZlecenieTransportowe.class);
    /**
     * The only accepted value for the status parameter is "6"; the trimmed input must match it
     * exactly.
     */
    public static final String[] STATUS_OGOLNY_TRANSPORTU = {"6"};

    /**
     * Parameters arrive from the task scheduler as strings. Validation runs before any SAP call,
     * so a bad status or a bad date means no remote call is made.
     */
    @AdvancedTask(
            name = "Wysyłanie powiadomień do użytkowników na podstawie zapytania",
            description = "Wysyłanie powiadomień na adres e-mail do użytkowników systemu z informacjami odnoszacymi się do zrealizowanych lub niezrealizowanych zadań",
            cancelable = false,
            translator = AdvancedTask.Translator.I18NCUSTOM)
    public static void getZlecenieTransportowePlannedTask(
            @TaskParam(name = "Numer spedytora", description = "Id dostawcy") String sNumerSpedytora,
            @TaskParam(name = "Rodzaj transportu", description = "Rodzaj zlecenia") String sRodzajTransportu,
            @TaskParam(name = "Status ogólny transportu", description = "Status ogólny transportu - (6) oznacza poczatek transportu") String sStatusTransportu,
            @TaskParam(name = "Aktualna data dla początku transportu", description = "Zakres od tej daty. Format dd.MM.yyyy.") String sDataPoczatkowa,
            @TaskParam(name = "Planowana data końca transportu", description = "Zakres do tej daty. Format dd.MM.yyyy.") String sDataKoncowa
    ) throws Exception {

        // Only ParseException is caught here. The IllegalArgumentException from the status check
        // and any exception from the SAP query propagate to the scheduler unchanged.
        try {
            //sprawdz parametry
            isValidTransportState(sStatusTransportu);

            // Example: "15.03.2024" becomes 15 March 2024 at 00:00 in the default time zone, and
            // that Date is sent to SAP as I_DATENF.
            Date dDataPoczatkowa = getValidDate(sDataPoczatkowa);
            Date dDataKoncowa = getValidDate(sDataKoncowa);

            //pobierz zlecenia transportowe z SAP
            getZlecenieTransportowe(sNumerSpedytora,sRodzajTransportu,dDataPoczatkowa,dDataKoncowa,sStatusTransportu);
        }
        catch (ParseException pe) {
            // Writes a readable message to the task log before the technical log entry, then
            // rethrows so the run is reported as failed.
            taskLog.error("Błędny format daty parametru wejściowego");
            log.error(pe.getMessage(),pe);
            throw pe;
        }
    }

    /**
     * Throws IllegalArgumentException unless the trimmed status equals one of the allowed values,
     * so " 6 " is accepted and "06" is not. The loop checks every entry without stopping early,
     * which does not change the outcome.
     */
    private static void isValidTransportState(String sStatusTransportu) {
        boolean isValid = false;
        sStatusTransportu = sStatusTransportu.trim();
        for(String state: STATUS_OGOLNY_TRANSPORTU) {
            if(StringUtils.equals(state,sStatusTransportu)) {
                isValid = true;
            }
        }

        if(!isValid) {
            throw new IllegalArgumentException("Wartosc statusu transportu jest nieprawidlowa.");
        }
    }

    /**
     * Sends five import parameters and reads only the table part of the answer. Returns an empty
     * ZlecenieTransportowe when the result is null or has no rows.
     */
    public static ZlecenieTransportowe getZlecenieTransportowe(String sNumerSpedytora,
                                                               String sRodzajTransportu, Date dDataPoczatkowa,
                                                               Date dDataKoncowa,
                                                               String sStatusTransportu) throws Exception {
        Properties connectProperties = null;
        ZlecenieTransportowe zlecenieTransportowe = new ZlecenieTransportowe();

        try {
            connectProperties = RFCSap.getConnectionProperties();

            Map<String, Object> importParameters = new HashMap<String, Object>();
            importParameters.put("I_TDLNR", sNumerSpedytora);
            importParameters.put("I_SHTYP", sRodzajTransportu);
            importParameters.put("I_STTRG", sStatusTransportu);
            importParameters.put("I_DATENF", dDataPoczatkowa);
            importParameters.put("I_DATENT", dDataKoncowa);

            Response results = RfcBapiManager.useBAPIWithDestinationDataProvider(connectProperties,
                    RFCSap.SAP_DESTINATION_NAME,                          //Destination properties name
                    "Z_GET_ZLEC_TRANSPORT",                              //Name of BAPI in SAP system
                    RfcBapiManager.TYPE.TABLE,                //BAPI structure type
                    "T_ZLEC_TRANSPORT",                                    //Table name
                    importParameters,                                    //Import parameters values map
                    null,                                            //Table fields values
                    null);                                            //Set of return fields

            // Null columns become empty strings for the text fields and stay null for the start
            // date, so the string properties of each position are never null.
            if (results != null && !results.getTable().isEmpty()) {
                for (Map<String, Object> position : results.getTable()) {
                    ZlecenieTransportowePozycja ztp = new ZlecenieTransportowePozycja();

                    ztp.setNumerTransportu((!isNull(position.get("TKNUM"))) ? (String)position.get("TKNUM") : "");
                    ztp.setNumerSpedytora((!isNull(position.get("TDLNR"))) ? (String)position.get("TDLNR") : "");
                    ztp.setRodzajTransportu((!isNull(position.get("SHTYP"))) ? (String)position.get("SHTYP") : "");
                    ztp.setNrDokumentuSD((!isNull(position.get("VBELN"))) ? (String)position.get("VBELN") : "");
                    ztp.setAktualnaDataPoczatkuTransportu((!isNull(position.get("DATBG"))) ? (Date)position.get("DATBG") : null);

                    zlecenieTransportowe.getPozycje().add(ztp);

                    log.debug("pozycja: " + ztp.toString());
                    // Each position is also written to the task log, so the output of a scheduled
                    // run lists the orders that were found.
                    taskLog.info("pozycja: "+ztp.toString());
                }
            }

        } catch (JCoException jcoe) {
            log.error(jcoe.getMessage(), jcoe);
            throw jcoe;
        } catch (IllegalStateException ise) {
            log.error(ise.getMessage(), ise);
            throw ise;
        } catch (Exception e) {
            // Every exception is rethrown after logging, so a caller either gets the complete list
            // or an exception, never a partial result.
            log.error(e.getMessage(), e);
            throw e;
        }

        return zlecenieTransportowe;
    }

    public static boolean isNull(Object object) {
        if(object == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A new SimpleDateFormat is created on each call, so concurrent tasks never share the
     * non-thread-safe formatter. The formatter is lenient by default, so "32.01.2024" rolls over
     * to 1 February 2024, and text after a valid date is ignored. An unparseable string throws
     * ParseException.
     */
    private static Date getValidDate(String date) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        return simpleDateFormat.parse(date);
    }
}
