package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ParowanieFaktur;

import com.sap.conn.jco.JCoException;
import com.valdador.pwfl.util.extension.P0076.exceptions.TooManyRowsException;

import java.util.Map;

/**
 * Wspólny interfejs dla klas implementujących algorytmy parowania faktur.
 */
public interface ParowanieFaktur 
{
	/**
	 * Metoda ma sparować fakturę z dokumentem do którego prowadzona jest faktura.
	 * Ma także sprawdzić rozbieżności w ilości i kwocie na fakturze względem dokumentu.
	 * @param processId
	 * @param activityId
	 * @param activityContextMap
	 * @throws TooManyRowsException
	 * @throws IllegalArgumentException
	 * @throws ArithmeticException
	 * @throws IllegalStateException
	 * @throws JCoException
	 */
	public void execute(String processId, String activityId,
			Map<String, Object> activityContextMap) throws TooManyRowsException,
			IllegalArgumentException, 
			ArithmeticException,
			IllegalStateException,
			JCoException;
}
