/*
 * Converts an amount between PLN and another currency using a supplied rate. The "type" field
 * picks the direction. PLN_* types divide the value by the rate and OTHER_* types multiply by it.
 * The response echoes the type next to the result, which is rounded half-even to two decimals.
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.faktur;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.util.extension.P0076.Tools;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.jooq.tools.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/custom/servlet")
public class RefreshNetGrossValues {

    private static final Logger log = LoggerFactory.getLogger(RefreshNetGrossValues.class);

    @RequestMapping(value = "getNetGrossResult", method = RequestMethod.POST)
    @ResponseBody
    public String getNetGrossResult(@RequestParam String jSon) {

        Map<String, String> respData = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();

        try {
            Map<String, Object> reqData = mapper.readValue(jSon, Map.class);
            String type = (String) reqData.get("type");
            // String.valueOf lets the rate and value arrive as JSON numbers or strings. A missing
            // field becomes the text "null" before conversion.
            String sRate = String.valueOf(reqData.get("rate"));
            String sValue = String.valueOf(reqData.get("value"));

            BigDecimal rate = Tools.convertStringToBigDecimal(sRate);
            BigDecimal value = Tools.convertStringToBigDecimal(sValue);

            // Net and gross variants of the same currency side go through the same calculation.
            // Only the direction differs.
            switch (type) {
                case "PLN_NET":
                    respData.put("value", calculateFromPLNToOtherCurrency(rate, value));
                    break;
                case "PLN_GROSS":
                    respData.put("value", calculateFromPLNToOtherCurrency(rate, value));
                    break;
                case "OTHER_NET":
                    respData.put("value", calculateFromOtherCurrencyToPLN(rate, value));
                    break;
                case "OTHER_GROSS":
                    respData.put("value", calculateFromOtherCurrencyToPLN(rate, value));
                    break;
                default:
                    // An unrecognised type returns a null body instead of JSON.
                    return null;
            }

            respData.put("type", type);

        } catch (IOException e) {
            // Only parse errors are caught here, and they still produce a response: "{}" when
            // parsing failed before anything was stored.
            log.error(e.getMessage());
        }

        return JSONObject.toJSONString(respData);
    }

    /**
     * Example: a value of 100 at a rate of 4.3215 gives 432.15.
     */
    private String calculateFromOtherCurrencyToPLN(BigDecimal rate, BigDecimal value) {

        BigDecimal result = value.multiply(rate);
        return result.setScale(2, RoundingMode.HALF_EVEN).toString();
    }

    /**
     * Example: a value of 100 at a rate of 3 gives 33.33, rounded half-even during the division
     * itself.
     */
    private String calculateFromPLNToOtherCurrency(BigDecimal rate, BigDecimal value) {

        // A zero rate throws ArithmeticException, which is not caught here.
        BigDecimal result = value.divide(rate, 2, RoundingMode.HALF_EVEN);
        return result.setScale(2, RoundingMode.HALF_EVEN).toString();
    }
}
