/*
 * Starts an incoming-correspondence process from the invoice process that is currently running.
 * execute reads the invoice process context and passes it to
 * pobierzZmienneProcesuKorespondencjiPrzychodzacej, which builds the fifteen variables named in
 * CORESPONDENCE_IN_VAR_NAMES. When exactly one customer row matches the seller NIP, the seller
 * address comes from pm_st_klient. utworzProces then resolves the package for definition "kp",
 * reads the scheduler credentials into a ProcessBuilderDefinition and creates the process. Nothing
 * is written back to the invoice process.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.automatic.StartProcesuPP;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

public class AktualizacjaDK {

    /**
     * Definition id of the process to start. It serves both as the key for the package lookup in
     * pobierzPackageId and as the definition id given to ProcessBuilderDefinition.
     */
    private static final String CORESPONDENCE_IN_DEFINIOTION_ID = "kp";
    /**
     * The variable map is filled by index 0 to 14, so the order here is part of the mapping.
     * Inserting or removing a name shifts every later value onto the wrong variable.
     */
    private static final String CORESPONDENCE_IN_VAR_NAMES[] = { "zrodlo_wplywu", "spolka", "data_wplywu",
            "metoda_dostarczenia", "nazwa_lub_nazwisko_i_im", "nip", "adres", "kod_pocztowy", "miejscowosc", "kraj",
            "sposob_obslugi", "typ_dokumentu", "opis_dokumentu", "nr_barcode", "id_procesu_faktur" };
    public static Logger log = Logger.getLogger(AktualizacjaDK.class);

    /**
     * Only ProcessId is read; its value is cast to String. Any exception is logged and then
     * rethrown, so the workflow engine still sees the failure.
     */
    public static void execute(AppParameter Trans, AppParameter ActivityId, AppParameter ProcessId) throws Exception {
        log.trace("*** AktualizacjaDK application ***");
        try {
            String sProcessId = (String) ProcessId.the_value;
            ProcessService processService = ServiceFactory.getProcessService();
            // The invoice process context is the only source of the copied values; the database is
            // the only other input.
            Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);

            Map<String, Object> zmienneProcesuKP = pobierzZmienneProcesuKorespondencjiPrzychodzacej(sProcessId,
                    processContextMap);
            utworzProces(processService, zmienneProcesuKP);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * The package id is looked up again on every call, from the fixed definition id rather than
     * from any parameter.
     */
    public static void utworzProces(ProcessService processService, Map<String, Object> zmienneProcesu)
            throws Exception {
        ProcessBuilderDefinition definition = pobierzDefinicjeProcesu(pobierzPackageId(CORESPONDENCE_IN_DEFINIOTION_ID),
                zmienneProcesu);
        processService.createProcess(definition);
    }

    /**
     * The user and password come from the Shark properties SchedulerToolAgent.sharkUsername and
     * SchedulerToolAgent.sharkPassword. A missing property yields null from
     * Properties.getProperty, and that null is passed on unchanged.
     */
    public static ProcessBuilderDefinition pobierzDefinicjeProcesu(String packageId, Map<String, Object> variables)
            throws Exception {

        String user = Shark.getInstance().getProperties()
                .getProperty("SchedulerToolAgent.sharkUsername");
        String userPassword = Shark.getInstance().getProperties()
                .getProperty("SchedulerToolAgent.sharkPassword");

        ProcessBuilderDefinition definition = new ProcessBuilderDefinition(CORESPONDENCE_IN_DEFINIOTION_ID, user,
                userPassword, packageId, variables);
        return definition;
    }

    public static String pobierzPackageId(String defId) throws Exception {
        return XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(defId);

    }

    /**
     * Every one of the fifteen names receives a value. Some values are copied from contextMap
     * under different keys, for example nabywca goes to spolka, and others are fixed.
     */
    private static Map<String, Object> pobierzZmienneProcesuKorespondencjiPrzychodzacej(String sProcessId,
            Map<String, Object> contextMap) throws ExecutionException {

        Map<String, Object> variables = new HashMap<>();

        variables.put(CORESPONDENCE_IN_VAR_NAMES[0], contextMap.get("zrodlo_wplywu"));
        variables.put(CORESPONDENCE_IN_VAR_NAMES[1], contextMap.get("nabywca")); // pobieramy
                                                                              // nabywcę
                                                                              // tj.
                                                                              // naszą
                                                                              // spółkę
        variables.put(CORESPONDENCE_IN_VAR_NAMES[2], contextMap.get("data_wplywu_dokumentu"));
        // The delivery method is always an empty string for processes started here.
        variables.put(CORESPONDENCE_IN_VAR_NAMES[3], "");
        variables.put(CORESPONDENCE_IN_VAR_NAMES[4], contextMap.get("sprzedawca"));

        // The seller NIP drives the address lookup. A null value still reaches the query, because
        // string concatenation turns the pattern into "%null%".
        String nIP = (String) contextMap.get("nip_sprzedawcy");
        // próbujemy pobrać dane sprzedawcy z bazy
        List<Map<String, Object>> uData = getUserDataFromDB(nIP);
        // Only a single matching row counts as a known seller. Because the query matches
        // substrings, the NIP "123" would match both "1234567890" and "9123456780"; those two rows
        // send the code to the else branch, which keeps the NIP from the context and leaves the
        // address blank.
        if (uData.size() == 1) {
            // dane sprzedawcy znajdują się w bazce
            variables.put(CORESPONDENCE_IN_VAR_NAMES[5], uData.get(0).get("nip"));
            variables.put(CORESPONDENCE_IN_VAR_NAMES[6], uData.get(0).get("ulica"));
            variables.put(CORESPONDENCE_IN_VAR_NAMES[7], uData.get(0).get("kodpocztowy"));
            variables.put(CORESPONDENCE_IN_VAR_NAMES[8], uData.get(0).get("miasto"));
            variables.put(CORESPONDENCE_IN_VAR_NAMES[9], uData.get(0).get("kraj"));
        } else {
            // sprzedawca nie jest zdefiniowany w bazce
            variables.put(CORESPONDENCE_IN_VAR_NAMES[5], contextMap.get("nip_sprzedawcy"));
            variables.put(CORESPONDENCE_IN_VAR_NAMES[6], "");
            variables.put(CORESPONDENCE_IN_VAR_NAMES[7], "");
            variables.put(CORESPONDENCE_IN_VAR_NAMES[8], "");
            variables.put(CORESPONDENCE_IN_VAR_NAMES[9], "");
        }

        variables.put(CORESPONDENCE_IN_VAR_NAMES[10], StartProcesuPP.SPOSOB_OBSLUGI_AUTOMATYCZNY);
        variables.put(CORESPONDENCE_IN_VAR_NAMES[11], "Faktura");
        // A missing nr_faktury still produces a description, because concatenation renders it as
        // "Faktura nr: null".
        variables.put(CORESPONDENCE_IN_VAR_NAMES[12], "Faktura nr: " + (String) contextMap.get("nr_faktury"));
        variables.put(CORESPONDENCE_IN_VAR_NAMES[13], (String) contextMap.get("nr_barcode"));
        // Stores the id of the invoice process, which links the new correspondence process back to
        // its source.
        variables.put(CORESPONDENCE_IN_VAR_NAMES[14], sProcessId);

        return variables;

    }

    private static List<Map<String, Object>> getUserDataFromDB(String nIP) {

        // LIKE with wildcards on both sides (added at the parameter below) matches the NIP
        // anywhere inside the stored value, so one NIP can return several customers.
        String query = "SELECT nip, ulica, kodpocztowy, miasto, kraj FROM pm_st_klient WHERE nip like :nip";
        SQLBuilder builder = new SQLBuilder(query);

        builder.addScalar("nip", StandardBasicTypes.STRING);
        builder.addScalar("ulica", StandardBasicTypes.STRING);
        builder.addScalar("kodpocztowy", StandardBasicTypes.STRING);
        builder.addScalar("miasto", StandardBasicTypes.STRING);
        builder.addScalar("kraj", StandardBasicTypes.STRING);

        Map<String, Object> condition = new HashMap<String, Object>();
        condition.put("nip", "%" + nIP + "%");
        builder.setParameters(condition);

        SQLFinder finder = FinderFactory.getSQLFinder();
        return finder.find(builder);
    }
}
