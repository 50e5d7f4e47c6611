/*
 * Returns the latest stored exchange rate for a currency on or before a given date. It reads
 * "currency" and "date" from the JSON request, normalises the date to yyyy-MM-dd and queries
 * pm_cuf_currencyexchangerate.
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.faktur;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.Map;

import org.hibernate.type.StandardBasicTypes;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/custom/servlet")
public class RefreshExchangeRate {

    private static final Logger log = LoggerFactory.getLogger(RefreshExchangeRate.class);

    @RequestMapping(value = "getExchangeRate", method = RequestMethod.POST)
    @ResponseBody
    public String getExchangeRate(@RequestParam String jSon) {

        String rate = null;

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

        try {
            ObjectMapper mapper = new ObjectMapper();

            Map<String, Object> reqData = mapper.readValue(jSon, Map.class);
            String currency = (String) reqData.get("currency");
            // Joda's DateTime constructor accepts the raw JSON value, for example an ISO string or
            // epoch milliseconds. Only the calendar date is kept for the query.
            DateTime date = new DateTime(reqData.get("date"));
            String destDate = date.toString(formatter);

            SQLBuilder builder = new SQLBuilder();
            // Descending date order with limit 1 picks the most recent rate not after the
            // requested day.
            builder.setQuery("select * from pm_cuf_currencyexchangerate where code=:code and date <= to_date(:dateCondition,'YYYY-MM-DD') order by  date desc limit 1");

            builder.setParameter("code", currency);
            builder.setParameter("dateCondition", destDate);
            builder.addScalar("rate", StandardBasicTypes.DOUBLE);

            SQLFinder finder = FinderFactory.getSQLFinder();
            List<Map<String, Object>> dbData = finder.find(builder);

            // There is at most one row, so this simply takes its rate. With no row, rate stays
            // null and the response body is null.
            for (Map<String, Object> data : dbData) {
                rate = String
                        .valueOf(data.get("rate"));
            }

            return rate;

        } catch (Exception ex) {
            log.error(ex.getMessage());
            // Failures return an empty string, unlike the null returned for a missing rate.
            return "";
        }
    }
}
