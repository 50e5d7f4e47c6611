/*
 * Exposes a POST endpoint that reads a JSON object from the jSon request parameter, takes its
 * userName entry, looks that user up through the UserFinder supplied by FinderFactory and answers
 * with a JSON object that holds the user's full name, or an empty object when no user matches.
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.pocztaw;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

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
public class PrincipalFullName {
    private static final Logger log = LoggerFactory.getLogger(PrincipalFullName.class);

    @RequestMapping(value = "getUserFullNameByLogin", method = RequestMethod.POST)
    @ResponseBody
    public String getUserFullNameByLogin(@RequestParam String jSon) {
        Map<String, String> respData = new HashMap<String, String>();

        try {
            ObjectMapper mapper = new ObjectMapper();
            // Parses into a Map<String, Object> type, so any JSON object is accepted as a generic
            // map and no bean class is needed.
            JavaType javaType = mapper.getTypeFactory().constructMapLikeType(Map.class, String.class, Object.class);
            Map<String, Object> reqData = mapper.readValue(jSon, javaType);
            
            // The cast throws ClassCastException when userName is not a JSON string. A missing key
            // gives null, which is passed on to the finder.
            String userName = (String) reqData.get("userName");
            
            UserFinder uf = FinderFactory.getUserFinder();
            User user = uf.findByUserName(userName);
            // When no user matches, respData stays empty and the response is {} rather than an
            // error.
            if (user != null) {
                String fullName = user.getFullName();
                respData.put("fullName", fullName);
            }
            return JSONObject.toJSONString(respData);
        } catch (Exception ex) {
            // Any failure, including malformed JSON or a bad cast, is only logged by message, and
            // the method returns null instead of a JSON string.
            log.error(ex.getMessage());
            return null;
        }
    }
}
