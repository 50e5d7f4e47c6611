/*
 * Shared helpers for the SAP calls: one formats a millisecond duration as Polish text, and one
 * converts an SAP quantity value into a BigDecimal.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import com.valdador.pwfl.util.extension.P0076.Tools;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class RfcTools {
	
	private static Logger log = Logger.getLogger(RfcTools.class);
	
	/**
	 * Splits the duration into whole days plus the remaining hours, minutes, seconds and
	 * milliseconds. It prints from the largest non-zero unit down and includes smaller units even
	 * when they are zero. Examples: 90061001 ms gives "1 dni, 1 godzin, 1 minut, 1 sekund, 1
	 * milisekund", 3600000 gives "1 godzin, 0 minut, 0 sekund, 0 milisekund", and 0 gives "ponizej
	 * jednej milisekundy".
	 */
	protected static String RFCExecutionDuration(long duration) 
	{	
		log.trace("************ RFCExecutionDuration(duration=" + String.valueOf(duration) + ") ************");
		
		String res = "";
		
		try 
		{
			long days         = TimeUnit.MILLISECONDS.toDays(duration);
			long hours        = TimeUnit.MILLISECONDS.toHours(duration) - 
					            TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(duration));
			long minutes      = TimeUnit.MILLISECONDS.toMinutes(duration) - 
							    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
			long seconds      = TimeUnit.MILLISECONDS.toSeconds(duration) - 
							    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
			long miliseconds  = TimeUnit.MILLISECONDS.toMillis(duration) - 
							    TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(duration));

		    if (days > 0) 
		    {
		    	res = days    + " dni, "    + hours   + " godzin, " + minutes + " minut, " + seconds + " sekund, " + miliseconds + " milisekund";
		    }
		    else if (hours > 0) 
		    {
		    	res = hours   + " godzin, " + minutes + " minut, " + seconds + " sekund, " + miliseconds + " milisekund";
		    }
		    else if (minutes > 0) 
		    {   
		    	res = minutes + " minut, "  + seconds + " sekund, " + miliseconds + " milisekund";
		    }
		    else if (seconds > 0) 
		    {
		    	res = seconds + " sekund, " + miliseconds + " milisekund";
		    }
		    else if (miliseconds > 0) 
		    {
		    	res = miliseconds + " milisekund";	
		    }
		    else 
		    {
		    	res = "ponizej jednej milisekundy";
		    }
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(), e);
			res = "Blad podczas obliczania czasu";
		}
		
	    return res;
	}
	
	/**
	 * Removes every dot from the value's text form before converting it with four decimal places,
	 * so "1.234" is passed on as "1234". Pattern.quote is needed because replaceAll takes a
	 * regular expression, in which a bare dot would match and remove every character.
	 */
	public static BigDecimal convertSAPQuantityToBigDecimal(Object object)
	{
		String value = String.valueOf(object);
		value = value.replaceAll(Pattern.quote("."), "");

		return Tools.convertStringToFormattedBigDecimal(value, 4);
	}
	
}
