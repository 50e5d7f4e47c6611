/*
 * Classifies the payment-terms code sent for an invoice against the dictionary of payment
 * conditions and against the terms stored for the client. The POST handler parses the JSON request
 * and counts dictionary rows with that code. It reads the client's terms by SAP number, tax number
 * and company, then returns cond_state together with the client's code as correct_cond.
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

import org.apache.commons.lang.StringUtils;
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
public class PaymentConditionsValidate {
    
    private static final Logger log = LoggerFactory.getLogger(PaymentConditionsValidate.class);

    @RequestMapping(value = "getCurrentPaymentConditionState", method = RequestMethod.POST)
    @ResponseBody
    public String getCurrentPaymentConditionState(@RequestParam String jSon) {
        
        // This map stays empty if parsing, a cast or a query throws, so the caller then gets "{}"
        // with no cond_state.
        Map<String, String> respData = new HashMap<>();
        try {
            
            ObjectMapper mapper = new ObjectMapper();
            //Convert JSON string from request to Map
            JavaType javaType = mapper.getTypeFactory().constructMapLikeType(Map.class, String.class, Object.class);
            Map<String, Object> reqData = mapper.readValue(jSon, javaType);
            
            String paymentCondition = (String) reqData.get("condition");
            String sapNumber = (String) reqData.get("nrsap");
            String nip = (String) reqData.get("nip");
            String partnership = (String) reqData.get("partnership");

            int foundRowsFromConditions = getRowsFromWarunkiPlatnosci(paymentCondition);
            // When no client row matches, this is an empty map, which makes
            // paymentConditionForClient null.
            Map<String, Object> paymentConditionForClientMap = getRowsFromKlienci(sapNumber, nip, partnership);
            String paymentConditionForClient = (String)paymentConditionForClientMap.get("terminplatnosci");

            // A code absent from the dictionary gives incorrect_condition whatever the client has.
            // A known code gives correct_condition only when it equals the client's code exactly,
            // and discrepant_condition otherwise. For example, a known code X for a client stored
            // with Y gives discrepant_condition with correct_cond Y.
            if(foundRowsFromConditions > 0) {
                // StringUtils.equals is null-safe. With no client row, a non-null code never
                // equals the null client value, so it falls to discrepant_condition.
                if(StringUtils.equals(paymentCondition, paymentConditionForClient)) {
                    respData.put("cond_state", "correct_condition");
                    respData.put("correct_cond", paymentConditionForClient);
                }
                else {
                    respData.put("cond_state", "discrepant_condition");
                    respData.put("correct_cond", paymentConditionForClient);
                }
            }
            else {
                respData.put("cond_state", "incorrect_condition");
                respData.put("correct_cond", paymentConditionForClient);
            }

        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
        return JSONObject.toJSONString(respData);
    }

    private static int getRowsFromWarunkiPlatnosci(String paymentCondition) {
        List<Map<String, Object>> result = null;

        String query = "SELECT kod FROM pm_st_warunki_platnosci WHERE kod=:kod";
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("kod", StandardBasicTypes.STRING);

        Map<String, Object> condition = new HashMap<>();
        condition.put("kod", paymentCondition);

        builder.setParameters(condition);
        SQLFinder finder = FinderFactory.getSQLFinder();
        result = finder.find(builder);

        // The caller uses only the count, and zero means the code is unknown.
        return result.size();
    }

    private static Map<String, Object> getRowsFromKlienci(String sapNumber, String nip, String partnership) {
        List<Map<String, Object>> result = null;

        // Hyphens are stripped from the stored NIP only, so the request value must be digits
        // alone. A request "1234567890" matches a stored "123-456-78-90", but sending
        // "123-456-78-90" does not match.
        String query = "SELECT terminplatnosci FROM pm_st_klient WHERE nrsap=:nrsap and replace(nip, '-', '')=:nip and spolka=:spolka";
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("terminplatnosci", StandardBasicTypes.STRING);

        Map<String, Object> condition = new HashMap<>();
        condition.put("nrsap", sapNumber);
        condition.put("nip", nip);
        condition.put("spolka", partnership);

        builder.setParameters(condition);
        SQLFinder finder = FinderFactory.getSQLFinder();
        result = finder.find(builder);

        // When several client rows match, only the first one returned is used.
        return result.isEmpty() ? new HashMap<String, Object>() : result.get(0);
    }

}
