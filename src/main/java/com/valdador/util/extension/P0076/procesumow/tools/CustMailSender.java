/*
 * Sends one templated mail about a process to a set of users. The constructor turns logins into
 * addresses, looks up the template path by name, copies the process context as string variables
 * and sets a default process-history link. Callers may then add extra variables, swap in an
 * activity-history link or attachments. Last they call sendMessages, which adds the link as
 * "custHistoryLink" and hands everything to the mail sender.
 */
package com.valdador.util.extension.P0076.procesumow.tools;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.cuf.mail.MailConfiguration;
import com.valdador.cuf.mail.MailSender;
import com.valdador.cuf.mail.SystemMailConfiguration;
import com.valdador.cuf.mail.TemplateMailContent;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Klasa używana do wysyłania maili na podstawie szablonu dokumentu
 *
 */
public class CustMailSender 
{
	
	private static Logger log = Logger.getLogger(CustMailSender.class);
	
	/**
	 * System mail settings used for every send from this object.
	 */
	private MailConfiguration mailConfiguration = SystemMailConfiguration.getInstance();
	
	private String sSubject;
	private String sTemplatePath;
	private String sProcessId;
	/**
	 * HTML anchor put into the template variables under "custHistoryLink" just before sending.
	 */
	private String sCustHistoryLink;
	/**
	 * Starts empty, so a mail without attachments needs no setter call.
	 */
	private List<String> lAttachmentPaths = new ArrayList<String>();
	private List<String> lMailAdresses = null;
	private Map<String,String> mMailValues = null;
	
	/**
	 * Replaces the addresses resolved from user ids in the constructor with the given list.
	 */
	public void setiMailAdresses(List<String> iMailAdresses)
	{
		this.lMailAdresses = iMailAdresses;
	}
	
	public void setlAttachmentPaths(List<String> lAttachmentPaths)
	{
		this.lAttachmentPaths = lAttachmentPaths;
	}
	
	/**
	 * Adds to the context values built by the constructor, and a key already present is
	 * overwritten. Null adds nothing.
	 */
	public void setmExtraMailValues(Map<String,String> mExtraMailValues)
	{
		if(mExtraMailValues != null)
		{
			for(String sKey : mExtraMailValues.keySet())
			{
				this.mMailValues.put(sKey, mExtraMailValues.get(sKey));
			}
		}
	}
    
    
    /**
     * The steps run in this order because getHistoryProcessLink reads sProcessId, which is set
     * before it. The constructor throws when no template has the given name, so no object is made.
     */
    public CustMailSender(List<String> iUserIds, String sSubject, String sTemplateTableMailName, String sProcessId) throws Exception
    {
    	 log.debug("Rozpoczynam konstruowanie obiektu");
    	 this.sSubject = sSubject;
    	 this.sProcessId = sProcessId;
    	 this.lMailAdresses = getEmailsByUsersIds(iUserIds);
    	 this.sTemplatePath = getPathByDocumentTemplateTableName(sTemplateTableMailName);
    	 this.mMailValues = getmMailValuesFormProcess(sProcessId);
    	 this.sCustHistoryLink = getHistoryProcessLink();  // cały proces więc ogólny link
    }
    
    /**
     * Metoda zwraca listę maili dla wybranych id użytkowników
     * @param userIds
     * @return
     */
    private static List<String> getEmailsByUsersIds(List<String> userIds)
    {
        List<String> usersMails = new ArrayList<String>();
        
        UserFinder userFinder = FinderFactory.getUserFinder();
        
        for(String userId : userIds)
        {
            User user = userFinder.findByUserName(userId);
            // Logins with no matching user are skipped without notice. The list can therefore be
            // shorter than the input or empty, and it keeps the input order.
            if(user != null)
            {
                usersMails.add(user.getEmail());
            }
        }
        return usersMails;
    }
    
    
    /**
     * Metoda zwraca Path dla podanej nazwy szablony. Jeśli szablon nie istnieje wyrzucany jest wyjątek
     * @param documentTeamplateTableName
     * @return
     * @throws Exception
     */
    private String getPathByDocumentTemplateTableName(String documentTeamplateTableName) throws Exception
    {  
        DocumentTemplateService documentTemplateService = ServiceFactory.getDocumentTemplateService();
         
        DocumentTemplateTable dtt = documentTemplateService.getByName(documentTeamplateTableName);
         
        if(dtt != null)
        {
            return dtt.getTemplatePath();
        }
        else
        {
            throw new Exception("Szablon o nazwie " + documentTeamplateTableName + " nie istnieje");
        }
         
    }
  
    /**
     * Parsuje obiekt procesu do meta danych (wartości mogą być stringami do wykorzystania w mailu)
     * @param sProcessId
     * @return
     */
    private Map<String,String> getmMailValuesFormProcess(String sProcessId)
    {
        ProcessService processService = ServiceFactory.getProcessService();
          
        Map<String, Object> mObjectProcessMap = processService.getProcessContext(sProcessId);
          
        Map<String, String> mStringProcessMap = parseToMapStringValues(mObjectProcessMap);
          
        return mStringProcessMap;
    }
    
    /**
     * Ustawia link do historii ostatniej aktywności. Id definicji aktywności podaje się w kolejności ich sprawdzania.
     * @param sActivityDefIds
     */
    public void setHistoryActivityLinkToProcess(String ... sActivityDefIds)
    {
    	Activity lastActivity = null;
    	
    	for(String sActivityDefId : sActivityDefIds)
    	{
    		// Each call reloads every activity of the process, once for each definition id tried.
    		lastActivity = getLastActivityByProcesIdAndActivityDefinitionId(sActivityDefId);
    		// Stops at the first definition id that has any activity, and later ids are not
    		// checked even if they have newer ones. For example, ids ("A","B") where both exist
    		// give the link to the newest "A" activity.
    		if(lastActivity != null)
    		{
    			sCustHistoryLink = getHistoryActivityLink(lastActivity.getActivityId());
    			break;
    		}
    	}
    	
    	
    }
    
    /**
     * Zwraca ostatnią aktwność dla wybranego id activityDefinition dla tego samego ProcessId
     * @param sActivityDefId
     * @return
     */
    private Activity getLastActivityByProcesIdAndActivityDefinitionId(String sActivityDefId)
    {
    	ActivityFinder activityFinder = FinderFactory.getActivityFinder();
    	
    	List<Activity> activitis = activityFinder.findByProcessId(sProcessId);
    	Activity result = null;
    	
    	for(Activity activity : activitis)
    	{
    		// Keeps the activity with the latest start time among those of the given definition.
    		// On equal start times the one met first stays, because the test is strictly
    		// less-than. Returns null when none matches.
    		if(result == null  && activity.getActivityDefinitionId().equals(sActivityDefId))
    		{
    			result = activity;
    		}
    		else if(activity.getActivityDefinitionId().equals(sActivityDefId) && result.getStartedTime().getTime() < activity.getStartedTime().getTime())
    		{
    			result = activity;
    		}
    	}
    	return result;
    }
    
    /**
     * Generuje link do historii aktywności
     * @param sActivityId
     * @return
     */
    private String getHistoryActivityLink(String sActivityId)
    {
    	
    	  //http://localhost:8080/ShowDetailHistory.do?ProcessId=1858371&histActivityId=1857906
    	  String result  = Shark.getInstance().getProperties().getProperty("HTTPLink");    
          // The base address comes from the Shark "HTTPLink" property. For example, base B with
          // process 12 and activity 7 gives
          // "B/ShowDetailHistory.do?ProcessId=12&histActivityId=7", wrapped in an anchor labelled
          // "Szczegóły".
          result += "/ShowDetailHistory.do?ProcessId=" + sProcessId + "&histActivityId=" + sActivityId;    
          result = "<a LINK href=\"" + result + "\">Szczegóły</a>";    
          return result;
    }
    
    private String getHistoryProcessLink()
    {
    	String result  = Shark.getInstance().getProperties().getProperty("HTTPLink");    
    	// Uses the same base property as the activity link, but points at the history of the whole
    	// process.
    	result += "/ShowProcessHistory.do?ProcessId=" + sProcessId;    
    	result = "<a LINK href=\"" +result + "\">Szczegóły</a>";    
    	return result;
    }
    
    /**
     * Writes the fields at debug level only. The variable map is not logged.
     */
    private void logMailValues()
    {
    	log.debug("sSubject: " + sSubject);
    	log.debug("sTemplatePath: " + sTemplatePath);
    	log.debug("sProcessId: " + sProcessId);
    	log.debug("sSubject: " + sSubject);
    	logListValues("lAttachmentPaths", lAttachmentPaths);
    	logListValues("iMailAdresses", lMailAdresses);
    }
    
    private void logListValues(String sName, List<String> lToDisplay)
    {
    	if(lToDisplay == null)
		{
			log.debug(sName + ": null");
		}
		else
		{
			StringBuffer sbLogResult = new StringBuffer(sName + ": ");					
			for(String value : lToDisplay)
			{
				sbLogResult.append(" " + value);
			}
			log.debug(sbLogResult.toString());
		}
    }
    
    /**
     * Metoda służy do konwertowania meta danych (tabela z wartościami procesu) na Stringi
     * @param toParse
     * @return
     */
    public static Map<String,String> parseToMapStringValues(Map<String, java.lang.Object> toParse)
    {
        Map<String,String> result = new HashMap<String, String>();
         
        for(String id : toParse.keySet())
        {
            // Null context values are mapped to an empty string.
            Object value = toParse.get(id);
            // Each value becomes its toString form. For example, Integer 5 becomes "5" and a Date
            // becomes Date.toString text, so numbers and dates appear in templates in that default
            // format.
            result.put(id, value != null ? value.toString() : "");
        }
         
        return result;
    }

    
    public void sendMessages() throws Exception
    {
    	log.debug("Rozpoczynam wysyłanie wiadomości");
    	logMailValues();
	    
		try {
			
			// Added at send time so that it reflects any setHistoryActivityLinkToProcess call made
			// after construction. It overwrites a context or extra variable of the same name.
			this.mMailValues.put("custHistoryLink", sCustHistoryLink);
			
			
			log.debug("Rozpoczyname wysyłanie wiadomości");
			TemplateMailContent content = new TemplateMailContent();
	        content.setAttachments(this.lAttachmentPaths);
	        content.setSubject(this.sSubject);
	        content.setTemplatePath(this.sTemplatePath);
	        content.setVariables(this.mMailValues);
	         
	        MailSender mailSender = CufComponentFactory.getMailSender();
	        mailSender.send(this.mailConfiguration, content, this.lMailAdresses);
	        log.debug("Wiadomoci zostały wysłane");

		} catch (Exception ex) {
			log.error("Nie poiodło się wysyłanie wiadomości");
			log.error(ex.getMessage(), ex);
		}
		
	}
}
