/*
 * Computes a payment due date from an invoice issue date and a payment-terms code. The POST
 * handler reads data_wystawienia and kod_warunku from JSON and looks up the code with
 * getSingleRowFromDB. It adds the code's day count to the issue date and returns the stored code,
 * with the resulting date as termin.
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.faktur;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.type.StandardBasicTypes;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.jooq.tools.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/custom/servlet")
public class RefreshContractTermsData {
    
    private static final Logger log = LoggerFactory.getLogger(RefreshContractTermsData.class);

    @RequestMapping(value = "getCurrentContractTermData", method = RequestMethod.POST)
    @ResponseBody
    public String getCurrentContractTermData(@RequestParam String jSon) {
        
        try {
            
            ObjectMapper mapper = new ObjectMapper();
            //Convert JSON string from request to Map
            Map<String, Object> reqData = mapper.readValue(jSon, Map.class);
            
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

            String sDataWystawienia = reqData.get("data_wystawienia").toString();
            // DateTime.parse accepts ISO-8601 text, either a bare date or a full timestamp.
            // Anything else throws and ends in the null response.
            DateTime dataWystawienia = DateTime.parse(sDataWystawienia);

            String kodWarunku = reqData.get("kod_warunku").toString();
            Map<String, Object> row = getSingleRowFromDB(kodWarunku, formatter);

            // iloscdni is fetched as a string scalar, so it is parsed here, and a non-numeric
            // value throws. If no row matched, row is null and this line fails, which also gives a
            // null response.
            int amountOfDays = Integer.valueOf((String) row.get("iloscdni"));
            // The returned code is the stored spelling, which can differ in case from the request
            // because the lookup uses ilike.
            String code = (String) row.get("kod");
            // For example, with iloscdni 14 the issue date moves 14 calendar days forward. It is
            // printed as yyyy-MM-dd, dropping any time part.
            String destDate = dataWystawienia.plusDays(amountOfDays).toString(formatter);

            Map<String, String> respData = new HashMap<>();

            respData.put("kod_warunku", code);
            respData.put("termin", destDate);

            return JSONObject.toJSONString(respData);

        } catch (Exception ex) {
            log.error(ex.getMessage());
            // Every failure, including a missing key, yields null instead of a JSON body.
            return null;
        }
    }

    /**
     * static synchronized makes all calls, from any thread, run one at a time on the class lock.
     */
    public static synchronized Map<String, Object> getSingleRowFromDB(String code, DateTimeFormatter formatter) {
        Map<String, Object> result = new HashMap<String, Object>();

        // ilike matches the code case-insensitively, and rows with typwarunku D are excluded.
        String query = "SELECT kod, opis, iloscdni FROM pm_st_warunki_platnosci WHERE typwarunku <> :typwarunku AND kod ilike :kod";
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("kod", StandardBasicTypes.STRING);
        builder.addScalar("iloscdni", StandardBasicTypes.STRING);

        Map<String, Object> condition = new HashMap<String, Object>();
        // The value is bound as a Character, not a String.
        condition.put("typwarunku", 'D');
        condition.put("kod", code);

        builder.setParameters(condition);

        SQLFinder finder = FinderFactory.getSQLFinder();

        if (!finder.find(builder).isEmpty()) {
            result = finder.find(builder).get(0);
        } else {
            // No match returns null rather than an empty map.
            result = null;
        }

        return result;
    }

}
