/*
 * Servlet that answers both GET and POST with a JSON list of the current license restrictions. It
 * reads the trial license from the Spring-managed TrialService. If that license is valid it
 * reports trial values; otherwise it reports the full license data from LicenseAccessor. The body
 * has the shape {"data":[{"type":label,"value":value}, ...]}, with labels localized through
 * MessageHelper.
 */
package com.valdador.pwfl.servlet;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.trial.TrialLicense;
import com.valdador.pwfl.license.trial.service.TrialService;
import com.valdador.pwfl.util.SpringContext;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseRestrictions extends HttpServlet {

    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(LicenseRestrictions.class);
    
    /**
     * Resolved once when the class is initialized, so the Spring context must already be available
     * before this servlet class loads.
     */
    private static TrialService trialService = (TrialService)SpringContext.getBean(TrialService.class);

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        // Both HTTP methods produce the same response.
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        PrintWriter printWriter = null;
        JSONObject answer = null;
        // Called outside the try, so an exception from reading the license is not caught or logged
        // by this method.
        TrialLicense trialLicense = trialService.readLicense();
        try {
            if(trialLicense.isValid()) {
                answer = getTrialRestrictions(trialLicense);
            }
            else {
                answer = getRestrictions();
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            // The finally block still runs after this return and prints answer, which is still
            // null at this point. PrintWriter.print then writes the text "null".
            return;
        }
        finally {
            try {
                printWriter = response.getWriter();
                printWriter.print(answer);
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            // Closed after printing whenever a writer was obtained, even if printing failed.
            if (printWriter != null)
                printWriter.close();
        }
    }
    
    /**
     * The six rows are added only when getMaxUsers is non-null; otherwise "data" is an empty
     * array. Each value equal to "0" is shown as "N/A", so a maxUsers of "0" becomes "N/A" while
     * "25" stays "25".
     */
    public static JSONObject getRestrictions() throws JSONException {
        JSONArray restrictions = new JSONArray();
        LicenseData ld = LicenseAccessor.getInstance();
        if(ld.getMaxUsers() != null) {
            JSONObject restriction = new JSONObject();
            restriction.put("type", MessageHelper.getMessage("licenseType"));
            restriction.put("value", MessageHelper.getMessage("fullLicense"));
            restrictions.put(restriction);
            
            restriction = new JSONObject();
            restriction.put("type", MessageHelper.getMessage("Data_wygasniecia_licencji"));
            // Only the date part of the expiry is reported here, unlike the trial branch, which
            // also includes hours and minutes.
            restriction.put("value", ld.getExpiredDateWithoutTime().equals("0") ? "N/A" : ld.getExpiredDateWithoutTime());
            restrictions.put(restriction);

            restriction = new JSONObject();
            restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_uzytkownikow"));
            restriction.put("value", ld.getMaxUsers().equals("0") ? "N/A" : ld.getMaxUsers());
            restrictions.put(restriction);
            
            restriction = new JSONObject();
            restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_zalogowanych_uzytkownikow"));
            restriction.put("value", ld.getMaxActiveSessions().equals("0") ? "N/A" : ld.getMaxActiveSessions());
            restrictions.put(restriction);
            
            restriction = new JSONObject();
            restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_definicji_procesow"));
            restriction.put("value", ld.getMaxDefProcesses().equals("0") ? "N/A" : ld.getMaxDefProcesses());
            restrictions.put(restriction);
            
            restriction = new JSONObject();
            restriction.put("type", MessageHelper.getMessage("Id_procesow"));
            restriction.put("value", ld.getProcessesIdAsString().equals("0") ? "N/A" : ld.getProcessesIdAsString());
            restrictions.put(restriction);
        }
        
        JSONObject data = new JSONObject();
        data.put("data", restrictions);
        return data;
    }
    
    /**
     * Emits the same six row types in the same order as getRestrictions, so clients can read both
     * the same way. Only the license type and expiry carry real values; the count and process rows
     * are always "N/A". isValid is checked again, so an invalid license yields an empty "data"
     * array.
     */
    public static JSONObject getTrialRestrictions(TrialLicense license) throws JSONException {
        JSONArray restrictions = new JSONArray();
        if(license.isValid()) {
            JSONObject restriction = new JSONObject();
            restriction.put("type", MessageHelper.getMessage("licenseType"));
            restriction.put("value", MessageHelper.getMessage("trialLicense"));
            restrictions.put(restriction);
            
            restriction = new JSONObject();
            restriction.put("type", MessageHelper.getMessage("Data_wygasniecia_licencji"));
            // A new formatter is built on each call because SimpleDateFormat instances are not
            // thread-safe and must not be shared across concurrent requests.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            restriction.put("value", format.format(license.getExpireDate()));
            restrictions.put(restriction);

            restriction = new JSONObject();
            restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_uzytkownikow"));
            restriction.put("value", "N/A");
            restrictions.put(restriction);
            
            restriction = new JSONObject();
            restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_zalogowanych_uzytkownikow"));
            restriction.put("value", "N/A");
            restrictions.put(restriction);
            
            restriction = new JSONObject();
            restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_definicji_procesow"));
            restriction.put("value", "N/A");
            restrictions.put(restriction);
            
            restriction = new JSONObject();
            restriction.put("type", MessageHelper.getMessage("Id_procesow"));
            restriction.put("value", "N/A");
            restrictions.put(restriction);
        }
        
        JSONObject data = new JSONObject();
        data.put("data", restrictions);
        return data;
    }
}
