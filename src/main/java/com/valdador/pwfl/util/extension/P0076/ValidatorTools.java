/*
 * Static helpers for validating workflow forms. They read values from a CustomActivityForm's
 * variable map, and two of them fall back to the stored process context when the form lacks a key.
 * The three compare methods return -1, 0 or 1 for less, equal or greater, and -2 when reading or
 * parsing fails; they catch and log every exception instead of throwing it. The two requirement
 * checks add a message to ValidationErrors and return true exactly when the requirement is not
 * met.
 */
package com.valdador.pwfl.util.extension.P0076;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ValidatorTools {
	private static Logger log=Logger.getLogger(ValidatorTools.class);
	
	/**
	 * Each list element is one table row mapping column ids to text. A value that is empty after
	 * trimming, including one of only spaces, adds a message built from the id with underscores
	 * turned into spaces and the 1-based row number. For example, a blank "cena_netto" in the
	 * first row gives "Pozycja cena netto w lini 1 jest wymagana".
	 */
	public static List<String> checkColumnValues(List<Map<String, String>> valuesToValidate) {
       
		List<String> result = new ArrayList<String>();   
        
        for (int i=0;i<valuesToValidate.size();i++)
        {
        	for (String id : valuesToValidate.get(i).keySet())
        	{
        		String recordId = id;
        		String recordValue = valuesToValidate.get(i).get(id);
        		
        		if (recordValue.trim().isEmpty()) {
        			result.add("Pozycja "+recordId.replace("_", " ")+ " w lini "+(i+1)+" jest wymagana");
                };
        	}
        }        
        return result;    	
    }
	
	
	/**
	 * Reads both ids from the form variables only, with no process-context fallback. A missing key
	 * gives null, and Double.valueOf then throws, as it also does for text such as "1,5"; both
	 * cases return -2.
	 */
	public static int companeNumberInForm(String sFirstNumId, String sSecondNumId, CustomActivityForm customActivityForm, ValidationErrors validationErrors){
		//weryfikuje wzajemne położenie dwóch numerów
		//-1 - oznacza pierwszą liczbę mniejszą e.g. 10 < 100.
		//0 - oznacza że są równe
		//1 - oznacza pierwszą liczbę większą e.g. 110 > 100.
		//-2 - błąd porównywania.
		log.debug(" ***** String sFirstDateId, String sSecondDateId, CustomActivityForm customActivityForm, ValidationErrors validationErrors ***** ");
		try{
			 Map<String, String> formValues = customActivityForm.getVariables();
			 String sFirstNum = formValues.get(sFirstNumId);
			 String sSecondNum = formValues.get(sSecondNumId);
			 Double dFirstNum = Double.valueOf(sFirstNum);
			 Double dSecondNum = Double.valueOf(sSecondNum);

			 // Greater is decided on the unboxed values, then Double.equals separates equal from
			 // less: 100 vs 100 gives 0, and 10 vs 100 gives -1.
			 if(dFirstNum>dSecondNum) {
			   return 1;
			 }
			 else{
				 if(!dFirstNum.equals(dSecondNum)) {
					return -1;
				 }
				else return 0;
			 }													 					
		}        
	    catch(Exception ex){
	    	 log.error("Nie powiodło się porównywanie dwóch numerów");   
	        log.error(ex.getMessage());  
	        return -2;
	    }  
	}
	
	
	/**
	 * Both values must match yyyy-MM-dd, so "01.03.2016" yields -2. Date.compareTo returns -1, 0
	 * or 1, so -2 cannot be mistaken for a result. SimpleDateFormat is lenient by default, so
	 * 2016-02-30 rolls forward to 2016-03-01 instead of failing.
	 */
	public static int compareDateInForm(String sFirstDateId, String sSecondDateId, CustomActivityForm customActivityForm, ValidationErrors validationErrors){
		//weryfikuje wzajemne położenie dwóch dat
		//-1 - oznacza pierwszą datę wcześniejszą e.g. 2016-03-01 < 2016-03-02.
		//0 - oznacza że są równe
		//1 - oznacza pierwszą datę późniejszą e.g. 2016-03-03 > 2016-03-02.
		//-2 - błąd porównywania.
		log.debug(" ***** ValidatorTools compareDateInForm( String sFirstDateId, String sSecondDateId, CustomActivityForm customActivityForm, ValidationErrors validationErrors ) *****");

		  try{
		          Map<String, String> formValues = customActivityForm.getVariables();       
		          String sFirstDate = formValues.get(sFirstDateId);
		          String sSecondDate = formValues.get(sSecondDateId);
		          DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		          Date dFirstDate = df.parse(sFirstDate);
		          Date dSecondDate = df.parse(sSecondDate);
		          
		          return dFirstDate.compareTo(dSecondDate);
			}
		    catch(Exception ex){
		    	  log.error("Wystąpił błąd walidacji: ");
		          log.error(ex.getMessage());  
		          return -2;
		    }   
		
	}
	
	public static int compareDateWithCurrentDate(String sDateFieldId, CustomActivityForm customActivityForm, ValidationErrors validationErrors){
		//weryfikuje wzajemne położenie daty z powiązanego pola z dzisiejszą datą systemową
		//-1 - oznacza datę wcześniejszą e.g. 2016-01-01 < 2016-03-03.
		//0 - oznacza że są równe
		//1 - oznacza datę późniejszą e.g. 2016-09-10 > 2016-03-03.
		//-2 - błąd porównywania.
		log.debug(" ***** ValidatorTools compareDateWithCurrentDate( String sDateFieldId, ValidationErrors validationErrors ) *****");

		  try{
		          Map<String, String> formValues = customActivityForm.getVariables();       
			   	  DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				  // Formatting today and parsing it back drops the time of day, so a field holding
				  // today's date compares as 0 rather than -1.
				  String sCurrentDate = df.format(new Date());
				  Date currentDate = df.parse(sCurrentDate);
				  String sDateField = formValues.get(sDateFieldId);
				  Date DateField = df.parse(sDateField);
		          
		          return DateField.compareTo(currentDate);
			}
		    catch(Exception ex){
		    	log.error("Wystąpił błąd walidacji: ");
		        log.error(ex.getMessage());  
		        return -2;
		    }  		
	}
	
	/**
	 * Only null and "" count as empty; " " returns false.
	 */
	public static boolean isNullOrEmpty(String sTest)
	{
		if (sTest==null || sTest.length()<1)
				return true;
		else
			return false;	
	}
	
	/**
	 * Loads every comment of the form's process and treats the requirement as met as soon as one
	 * comment's activity id equals the form's activity id, ignoring case. A process with no
	 * comments therefore always gets the global error.
	 */
	public static boolean wymogKomentarza(CustomActivityForm caf, ValidationErrors verr, String message){
		boolean comment_required = true;
		 
		 CommentService commentService = ServiceFactory.getCommentService();
		 List<Comment> alComments = commentService.getCommentsForProcess(caf.getProcessId());
		 for (Comment comment : alComments)
		 {
		     if (comment.getActivityId().compareToIgnoreCase(caf.getActivityId()) == 0)
		     {
		    	 comment_required = false;
		    	 break;
		     }		     
		 }
		 
		 if (comment_required)
		 {
			 verr.addGlobalError(message);
			 return true;
		 }
		 
		 return false;
	}
	/**
	 * The form map lacks fields that were not editable on the task, so a null here rereads the key
	 * from the stored process context. The value there must be a String or the cast throws, and a
	 * key absent from both sources returns null.
	 */
	public static String getValueStr(CustomActivityForm caf, String idx){
		log.debug("Pobieranie zmiennej o id: "+idx);
		String value = (String)caf.getVariables().get(idx);
		if(value==null){
			log.debug("Pole bylo nieedytowalne na zadaniu");
			ProcessService ps = ServiceFactory.getProcessService();
			Map<String,Object> ctx = ps.getProcessContext(caf.getProcessId());
			value = (String)ctx.get(idx);
		}
		log.debug("Zwracana wartosc dla id: "+idx+", wartosc: "+value);
		return value;
	}
	/**
	 * Form text is parsed after turning commas into dots, so "1,5" gives 1.5 and "" gives 0.0; any
	 * other non-numeric text makes parseDouble throw out of this method. The context fallback
	 * expects a Double and returns null when the key is absent.
	 */
	public static Double getValueDbl(CustomActivityForm caf, String idx){		
		log.debug("Pobieranie zmiennej o id: "+idx);
		String value_str = (String)caf.getVariables().get(idx);
		Double value;
		if(value_str!=null){
			if(value_str.equals(""))
				value_str="0.0";
			value = Double.parseDouble(value_str.replace(",", "."));
		}
		else{		
			log.debug("Pole bylo nieedytowalne na zadaniu, pobierane z ctx mapy");
			ProcessService ps = ServiceFactory.getProcessService();
			Map<String,Object> ctx = ps.getProcessContext(caf.getProcessId());
			value = (Double)ctx.get(idx);
		}
		log.debug("Zwracana wartosc dla id: "+idx+", wartosc: "+value);
		return value;
	}
	/**
	 * Reads through getValueStr, so the context fallback applies here too. Null or "" attaches the
	 * message to field valId, while a value of spaces passes.
	 */
	public static boolean sprawdzWymagalnoscPola(CustomActivityForm caf, ValidationErrors verr, String valId, String message){		
		String val = getValueStr(caf, valId);
		if(val==null || val.equals("")){
			verr.addFormFieldError(valId, message);
			return true;
		}
		else
			return false;
	}
}
