/*
 * Checks whether a supplier bank account sent as JSON is one of the accounts stored for that
 * supplier number, and answers with a JSON state. The POST handler parses the request and calls
 * getRowsFromDB for the supplier's distinct IBANs. It then compares the given account against the
 * returned rows.
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.faktur;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.StandardBasicTypes;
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
public class BankAccountValidate {
    
    private static final Logger log = LoggerFactory.getLogger(BankAccountValidate.class);

    @RequestMapping(value = "getCurrentBankAccountState", method = RequestMethod.POST)
    @ResponseBody
    public String getCurrentBankAccountState(@RequestParam String jSon) {
        
        // This map is filled only on success. If parsing or the query throws, the handler logs the
        // message and still returns this map serialized while empty, which is "{}".
        Map<String, String> respData = new HashMap<>();
        try {
            
            ObjectMapper mapper = new ObjectMapper();
            //Convert JSON string from request to Map
            JavaType javaType = mapper.getTypeFactory().constructMapLikeType(Map.class, String.class, Object.class);
            Map<String, Object> reqData = mapper.readValue(jSon, javaType);
            
            // Both values must be JSON strings, because a number fails the cast and ends in the
            // empty response. A missing key gives null.
            String sapNumber = (String) reqData.get("nrsap");
            String bankAccount = (String) reqData.get("konto");

            // This map has the single key "konto", the same shape as each result row, so contains
            // relies on Map.equals. The IBAN text must therefore match the stored value character
            // for character.
            Map<String, Object> bankAccountMap = new HashMap<>();
            bankAccountMap.put("konto", bankAccount);

            List<Map<String, Object>> bankAccountMapList = getRowsFromDB(sapNumber);

            if(bankAccountMapList.contains(bankAccountMap)) 
                respData.put("state", "correct");
            else
                respData.put("state", "incorrect");

        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
        return JSONObject.toJSONString(respData);
    }

    private static List<Map<String, Object>> getRowsFromDB(String sapNumber) {
        List<Map<String, Object>> result = null;

        // DISTINCT with the konto alias makes each row a one-entry map keyed "konto", which
        // matches the probe map built by the caller.
        String query = "SELECT DISTINCT iban as konto FROM pm_st_rachunek WHERE suppliernumber=:nrsap";
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("konto", StandardBasicTypes.STRING);

        Map<String, Object> condition = new HashMap<>();
        condition.put("nrsap", sapNumber);

        builder.setParameters(condition);
        SQLFinder finder = FinderFactory.getSQLFinder();
        result = finder.find(builder);

        return result;
    }

}
