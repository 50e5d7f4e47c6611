package com.valdador.pwfl.util.extension.P0076.rfc;

import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.valdador.pwfl.util.extension.P0076.model.rfc.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class RfcBapiManager {

	/**
	 * This enum chooses what useBAPIWithDestinationDataProvider reads after execution: export
	 * fields, one result table, or both.
	 */
	public static enum TYPE {
		FIELDS, TABLE, BOTH;
	}
	
	private static Logger log = Logger.getLogger(RfcBapiManager.class);

	/**
	 * This list is filled by setReturnTable with one map per row of the RETURN table, keyed by
	 * field name.
	 */
	static List<HashMap<String, Object>> RETURNTABLE;
	
	private static MyDestinationDataProvider destinationDataProvider;

/**
 * Klasa definiujaca {@link DestinationDataProvider}
 */
    private static class MyDestinationDataProvider implements DestinationDataProvider {
        private DestinationDataEventListener eL;
        private HashMap<String, Properties> secureDBStorage = new HashMap<String, Properties>();
        /**
         * Returning null means JCo treats the name as unknown to this provider, while an empty
         * Properties object is reported as an invalid configuration. Any runtime failure is
         * wrapped as an internal error so that JCo only sees DataProviderException. Reads here are
         * not synchronized, unlike changeProperties.
         */
        public Properties getDestinationProperties(String destinationName) {
          try {
            Properties p = secureDBStorage.get(destinationName);
            if (p == null) {
				return null;
			}
            if (p.isEmpty()) {
				throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION,
		          "Destination configuration is incorrect",null);
			}
            return p;
          }
          catch (RuntimeException re) {
            throw new DataProviderException(DataProviderException.Reason.INTERNAL_ERROR, re);
          }
        }	
		@Override
		public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
			eL = eventListener;
		}

		@Override
		public boolean supportsEvents() {
			return true;
		}
		/**
		 * A null properties object removes the destination and fires deleted only if it was
		 * present; a non-null one replaces it and always fires updated, so JCo drops any cached
		 * state for that name. The listener eL must have been set by JCo through registration
		 * before this is called, otherwise this throws a NullPointerException.
		 */
		private void changeProperties(String destName, Properties properties) {
		    synchronized(secureDBStorage) {
		      if (properties == null) {
		        if(secureDBStorage.remove(destName) != null) {
		        	eL.deleted(destName);
		        }
		      }
		      else {
		        secureDBStorage.put(destName, properties);
		        eL.updated(destName);
		      }
		    }
		}
    }
	/**
	 * Wykonuje polaczenie z podanym systemem SAP o podanej nazwie
	 * @param destName
	 * 			nazwa systemu SAP
	 * @return JCoDestination obiekt reprezentujacy dane polaczenie
	 * @throws JCoException
	 */
	private static JCoDestination executeCalls(String destName) throws JCoException {
		// The destination is pinged right away so that bad connection settings fail here with a
		// JCoException, before any function lookup.
		log.trace("************ executeCalls(destName="+ destName +") ************");
		JCoDestination dest = null;
		try{
			dest = JCoDestinationManager.getDestination(destName);
				dest.ping();	
			log.info("Destination "+destName+" dziala");
			return dest;
		}catch(JCoException e){
			throw e;
		}
		
	}
	/**
	 * Zwraca obiekt reprezentujacy funkcje BAPI w SAPie o podanej nazwie
	 * lub RFC
	 * @param dest
	 * 			wykorzystywane polaczenie
	 * @param funcName
	 * 			nazwa BAPI/RFC
	 * @return JCoFunction
	 * 					funkcja w SAPie
	 * @throws JCoException
	 */
	private static JCoFunction getJCoFunction(JCoDestination dest, String funcName) throws JCoException {
		log.trace("************ getJCoFunction(dest, funcName="+ funcName +") ************");
		JCoFunction function = null;
		try{
		// The function comes from the SAP repository, not from a local definition; when the name
		// is unknown, JCo returns null, and callers then hit a NullPointerException on their next
		// step.
		function = dest.getRepository().getFunction(funcName);
		return function;
		}catch(JCoException e){
			throw e;
		}
	}
	/**
	 * Komituje transakcje w SAPie
	 * @param dest
	 * 			polaczenie z SAPem
	 * @throws JCoException
	 */
	private static void commitTransaction(JCoDestination dest) throws JCoException{
		log.trace("************ commitTransaction(dest) ************");
		JCoFunction function = null;
		String funcName = "BAPI_TRANSACTION_COMMIT";
		JCoParameterList parameters = null;
		JCoStructure structure = null;
	
		try{
			function = getJCoFunction(dest, funcName);
			function.execute(dest);
	
			// A commit's RETURN structure is only logged at info level; its contents never decide
			// success or failure, so an error message from the commit itself does not make this
			// method throw.
			parameters = function.getExportParameterList();
			if(parameters != null){
				structure = parameters.getStructure("RETURN");
				if(structure != null){
					log.info("Wyswietlanie zawartosci parametru RETURN dla operacji commit");
					JCoFieldIterator iter = structure.getFieldIterator();
					while (iter.hasNextField()) { 
						JCoField field = iter.nextField();
					    if(field != null) {
				        	String sName = field.getName();
				        	Object oValue = field.getValue();
				        	String sValue = "";
				        	if(oValue != null) { sValue = oValue.toString(); }
				        	log.info(sName + "=" + sValue);
					    }
				    }
				}else{
					log.info("Brak struktury RETURN w wynikach funkcji "+funcName);
				}			
			}else{
				log.info("Brak struktury RETURN w wynikach funkcji "+funcName);
			}
			log.info("Zakonczono operacje komitowania transakcji");	
		}catch(JCoException e){
			throw e;
		}
	}
	/**
	 * Rollback'uje transakcje w SAPie
	 * @param dest
	 * 			polaczenie z SAPem
	 * @throws JCoException
	 */
	private static void rollbackTransaction(JCoDestination dest) throws JCoException{
		log.trace("************ rollbackTransaction(dest) ************");
		JCoFunction function = null;
		String funcName = "BAPI_TRANSACTION_ROLLBACK";
		JCoParameterList parameters = null;
		JCoStructure structure = null;
	
		try{
			function = getJCoFunction(dest, funcName);
			function.execute(dest);
	
			// As with commit, the RETURN contents of the rollback are only logged and never
			// checked.
			parameters = function.getExportParameterList();
			if(parameters != null){
				structure = parameters.getStructure("RETURN");
				if(structure != null){
					log.info("Wyswietlanie zawartosci parametru RETURN dla operacji rollback");
					JCoFieldIterator iter = structure.getFieldIterator();
					while (iter.hasNextField()) { 
						JCoField field = iter.nextField();
					    if(field != null) {
				        	String sName = field.getName();
				        	Object oValue = field.getValue();
				        	String sValue = "";
				        	if(oValue != null) { sValue = oValue.toString(); }
				        	log.info(sName + "=" + sValue);
					    }
				    }
				}else{
					log.info("Brak struktury RETURN w wynikach funkcji "+funcName);
				}			
			}else{
				log.info("Brak struktury RETURN w wynikach funkcji "+funcName);
			}
			log.info("Zakonczono operacje rollback'u transakcji");	
		}catch(JCoException e){
			throw e;
		}
	}
	
	private static void setReturnTable(JCoFunction function, String funcName){
		log.trace("************ setReturnTable(function, funcName="+ funcName +") ************");
		JCoParameterList returnParam = null;
		JCoTable returnTab = null;
		HashMap<String, Object> oneRow = null;
		
		try {
			log.info("Pobieranie tabeli RETURN");
			returnParam = function.getTableParameterList();
				if(returnParam != null){
					returnTab = returnParam.getTable("RETURN");
					// JCo reports a missing RETURN table by throwing, which lands in the outer
					// catch below; a zero-row table is the normal case of no messages.
					if (returnTab.getNumRows() > 0) {
						returnTab.firstRow();
						for (int i = 0; i < returnTab.getNumRows(); i++) {		
							oneRow = new HashMap<String, Object>();
							try {
								returnTab.setRow(i);
								JCoFieldIterator iterator = returnTab.getFieldIterator();
								while (iterator.hasNextField()) {
									JCoField field = iterator.nextField();
									if(field != null) { 
										String fieldName = field.getName();
										Object fieldValue = returnTab.getValue(fieldName);
										oneRow.put(fieldName, fieldValue);
									}				
								}
								// Rows go into the static RETURNTABLE, which must already be
								// non-null; only useBAPIWithDestinationDataProvider creates it, so
								// calling this from anywhere else before that throws, and the
								// outer catch then logs it as a missing RETURN table.
								RETURNTABLE.add(oneRow);
								} catch (Exception e) {
									log.error(e.getMessage(), e);
							}
						}
					}else{
						log.info("Brak bledow zalogowanych w RETURN podczas wykonania funkcji "+funcName);
					}
				}		
		} catch (Exception e) {
			log.info("Brak tabeli RETURN w funkcji "+funcName);
		}
	}
	/**
	 * 
	 * Tworzy Properties na podstawie parametrow podanych w UI
	 * @param hostName
	 * 			host serwera aplikacyjnego SAP
	 * @param sysNr
	 * 			numer systemu SAP
	 * @param client
	 * 			klient SAP
	 * @param user
	 * 			uzytkownik SAPowy
	 * @param password
	 * 			haslo usera SAPowego
	 * @param language
	 * 			jezyk w jakim laczymy sie z SAPem
	 * @return Properties zestaw parametrow umozliwiajacych laczenie sie z systemem SAP
	 * @throws Exception
	 */
	public static Properties getDestinationPropertiesFromUI(String hostName, String sysNr, String client, String user, String password, String language) throws Exception{
		// The user, the password and the client are left out of the trace message on purpose; only
		// the host, the system number and the language are logged.
		log.trace("************ getDestinationPropertiesFromUI(hostName="+hostName+", sysNr="+sysNr+", client, user, password, language="+language+") ************");
		try{
			Properties connectProperties = new Properties();
			connectProperties.setProperty(DestinationDataProvider.JCO_ASHOST, hostName);
			connectProperties.setProperty(DestinationDataProvider.JCO_SYSNR, sysNr);
			connectProperties.setProperty(DestinationDataProvider.JCO_CLIENT, client);
			connectProperties.setProperty(DestinationDataProvider.JCO_USER, user);
			connectProperties.setProperty(DestinationDataProvider.JCO_PASSWD, password);
			connectProperties.setProperty(DestinationDataProvider.JCO_LANG, language);
			return connectProperties;
		}catch(Exception e){
			throw e;
		}		
	}
	/**
	 * Metoda ta slouzy do pobierania nazw wszystkich parametrow wejsciowych 
	 * (Importow) danej funkcji SAPowej
	 * @param connectProperties
	 * 			parametry umozliwiajace laczenie sie z systemem SAP
	 * @param destName 
	 * 			nazwa polaczenia destynacji laczacej sie z SAPem
	 * @param funcName
	 * 			nazwa funkcji BAPI/RFC w SAPie, ktorej import chcemy poznac
	 * @return List<String> lista ze wszystkimi nazwami importow funkcji
	 * @throws Exception
	 * @throws JCoException
	 * @throws IllegalStateException
	 */
	public static List<String> getBAPIFunctionParamsWithDestinationDataProvider(Properties connectProperties, String destName, String funcName) throws Exception, JCoException, IllegalStateException{
		log.trace("************ getBAPIFunctionParamsWithDestinationDataProvider(connectProperties, destName="+destName+", funcName="+funcName+") ************");
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList parametersList = null;
		try{
	  		// The provider can be registered with the JCo Environment only once per process. The
	  		// static field remembers that registration, so later calls reuse it; if another
	  		// provider already holds the slot, registration throws, but the field stays assigned,
	  		// so later calls skip registration and still use this unregistered instance. The
	  		// check-then-set is not synchronized.
	  		if(destinationDataProvider == null){
	  			try{
	  				destinationDataProvider = new MyDestinationDataProvider();
	  				Environment.registerDestinationDataProvider(destinationDataProvider);
	  				log.info("Zarejestrowano DestinationDataProvider");
	  			}catch(IllegalStateException providerAlreadyRegisteredException){
	  				throw new IllegalStateException("DestinationDataProvider nie zostal wyrejestrowany");
	  			}
	  		}
			myProvider = destinationDataProvider;
			// The destination is stored again on every call, so each call connects with the
			// properties it was given, replacing whatever was stored under the same destName
			// earlier.
			myProvider.changeProperties(destName, connectProperties);
			
			dest = executeCalls(destName);			
			log.info("Pobieranie funkcji "+funcName);
			function = getJCoFunction(dest, funcName);
			
			log.info("Pobieranie parametrow funkcji "+funcName);
			parametersList = function.getImportParameterList();
			
		    return getNamesAndIterateParamList(parametersList);
		}catch(JCoException e){
			throw e;
		}catch(IllegalStateException providerAlreadyRegisteredException){
			throw providerAlreadyRegisteredException;
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * Metoda ta slouzy do pobierania nazw wszystkich parametrow wyjsciowych 
	 * (Exportow) danej funkcji SAPowej
	 * @param connectProperties 
	 * 			  parametry umozliwiajace laczenie sie z systemem SAP
	 * @param destName
	 * 			nazwa polaczenia destynacji laczacej sie z SAPem
	 * @param funcName
	 * 			nazwa funkcji BAPI/RFC w SAPie, ktorej exporty chcemy poznac
	 * @return List<String> lista ze wszystkimi nazwami exportow funkcji
	 * @throws Exception
	 * @throws JCoException
	 * @throws IllegalStateException
	 */
	public static List<String> getBAPIFunctionExportsWithDestinationDataProvider(Properties connectProperties, String destName, String funcName) throws Exception, JCoException, IllegalStateException{
		log.trace("************ getBAPIFunctionExportsWithDestinationDataProvider(connectProperties, destName="+destName+", funcName="+funcName+") ************");
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList parametersList = null;
		try{
	  		if(destinationDataProvider == null){
	  			try{
	  				destinationDataProvider = new MyDestinationDataProvider();
	  				Environment.registerDestinationDataProvider(destinationDataProvider);
	  				log.info("Zarejestrowano DestinationDataProvider");
	  			}catch(IllegalStateException providerAlreadyRegisteredException){
	  				throw new IllegalStateException("DestinationDataProvider nie zostal wyrejestrowany");
	  			}
	  		}
			myProvider = destinationDataProvider;
			myProvider.changeProperties(destName, connectProperties);
			
			dest = executeCalls(destName);
			log.info("Pobieranie funkcji "+funcName);
			function = getJCoFunction(dest, funcName);
			
			log.info("Pobieranie parametrow funkcji "+funcName);
			parametersList = function.getExportParameterList();
			
		    return getNamesAndIterateParamList(parametersList);
		}catch(JCoException e){
			throw e;
		}catch(IllegalStateException providerAlreadyRegisteredException){
			throw providerAlreadyRegisteredException;
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * Metoda ta pobiera Import o zadanej nazwie danej funkcji BAPI w SAP'ie.
	 * @param connectProperties
	 * 			parametry umozliwiajace polaczenie z systemem SAP
	 * @param destName
	 * 			nazwa polaczenia destynacji laczacej sie z SAPem
	 * @param funcName 
	 * 			nazwa funkcji BAPI/RFC w SAPie
	 * @param structName
	 * 			nazwa struktury, ktora chcemy pobrac (nazwa importu)
	 * @return JCoStructure
	 * @throws Exception
	 * @throws JCoException
	 * @throws IllegalStateException
	 */
	public static JCoStructure getBAPIFunctionImportStructureWithDestinationDataProvider(Properties connectProperties, String destName, String funcName, String structName) throws Exception, JCoException, IllegalStateException{
		log.trace("************ getBAPIFunctionImportStructureWithDestinationDataProvider(connectProperties, destName="+destName+", funcName="+funcName+", structName="+structName+") ************");
		JCoStructure structure = null;
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList parametersList = null;
		try{
	  		if(destinationDataProvider == null){
	  			try{
	  				destinationDataProvider = new MyDestinationDataProvider();
	  				Environment.registerDestinationDataProvider(destinationDataProvider);
	  				log.info("Zarejestrowano DestinationDataProvider");
	  			}catch(IllegalStateException providerAlreadyRegisteredException){
	  				throw new IllegalStateException("DestinationDataProvider nie zostal wyrejestrowany");
	  			}
	  		}
			myProvider = destinationDataProvider;
			myProvider.changeProperties(destName, connectProperties);
			
			dest = executeCalls(destName);			
			
			log.info("Pobieranie funkcji "+funcName);
			function = getJCoFunction(dest, funcName);
			
			log.info("Pobieranie parametrow funkcji "+funcName);
			parametersList = function.getImportParameterList();
			
			log.info("Pobieranie struktury "+structName);
			// The structure comes from an unexecuted function, so it carries its layout and
			// default values, not data from SAP. The parameter list is null when the function has
			// no imports, which throws a NullPointerException here.
			structure = parametersList.getStructure(structName);
			return structure;
		}catch(JCoException e){
			throw e;
		}catch(IllegalStateException providerAlreadyRegisteredException){
			throw providerAlreadyRegisteredException;
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * Metoda ta pobiera Export o zadanej nazwie danej funkcji BAPI w SAP'ie.
	 * @param connectProperties
	 * 			parametry umozliwiajace polaczenie z systemem SAP
	 * @param destName
	 * 			nazwa polaczenia destynacji laczacej sie z SAPem
	 * @param funcName 
	 * 			nazwa funkcji BAPI/RFC w SAPie
	 * @param structName
	 * 			nazwa struktury, ktora chcemy pobrac (nazwa exportu)
	 * @return JCoStructure
	 * @throws Exception
	 * @throws JCoException
	 * @throws IllegalStateException
	 */
	public static JCoStructure getBAPIFunctionExportStructureWithDestinationDataProvider(Properties connectProperties, String destName, String funcName, String structName) throws Exception, JCoException, IllegalStateException{
		log.trace("************ getBAPIFunctionExportStructureWithDestinationDataProvider(connectProperties, destName="+destName+", funcName="+funcName+", structName="+structName+") ************");
		JCoStructure structure = null;
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList parametersList = null;
		try{
	  		if(destinationDataProvider == null){
	  			try{
	  				destinationDataProvider = new MyDestinationDataProvider();
	  				Environment.registerDestinationDataProvider(destinationDataProvider);
	  				log.info("Zarejestrowano DestinationDataProvider");
	  			}catch(IllegalStateException providerAlreadyRegisteredException){
	  				throw new IllegalStateException("DestinationDataProvider nie zostal wyrejestrowany");
	  			}
	  		}
			myProvider = destinationDataProvider;
			myProvider.changeProperties(destName, connectProperties);
			
			dest = executeCalls(destName);			
			
			log.info("Pobieranie funkcji "+funcName);
			function = getJCoFunction(dest, funcName);
			
			log.info("Pobieranie parametrow funkcji "+funcName);
			parametersList = function.getExportParameterList();
			
			log.info("Pobieranie struktury "+structName);
			structure = parametersList.getStructure(structName);
			return structure;
		}catch(JCoException e){
			throw e;
		}catch(IllegalStateException providerAlreadyRegisteredException){
			throw providerAlreadyRegisteredException;
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * Metoda ta pobiera nazwy tabel danej funkcji BAPI w SAP'ie. 
	 * Tzn. wszystkie mozliwe parametry wyjsciowe w postaci tabelarycznej.
	 * @param connectProperties
	 * 			parametry umozliwiajace polaczenie z systemem SAP
	 * @param destName
	 * 			nazwa polaczenia destynacji laczacej sie z SAPem
	 * @param funcName 
	 * 			nazwa funkcji BAPI/RFC w SAPie
	 * @return List<String> lista ze wszystkimi nazwami tabel funkcji
	 * @throws Exception
	 * @throws JCoException
	 * @throws IllegalStateException
	 */
	public static List<String> getBAPIFunctionTablesNamesWithDestinationDataProvider(Properties connectProperties, String destName, String funcName) throws Exception, JCoException, IllegalStateException{
		log.trace("************ getBAPIFunctionTablesNamesWithDestinationDataProvider(connectProperties, destName="+destName+", funcName="+funcName+") ************");
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList results = null;
		try{
	  		if(destinationDataProvider == null){
	  			try{
	  				destinationDataProvider = new MyDestinationDataProvider();
	  				Environment.registerDestinationDataProvider(destinationDataProvider);
	  				log.info("Zarejestrowano DestinationDataProvider");
	  			}catch(IllegalStateException providerAlreadyRegisteredException){
	  				throw new IllegalStateException("DestinationDataProvider nie zostal wyrejestrowany");
	  			}
	  		}
			myProvider = destinationDataProvider;
			myProvider.changeProperties(destName, connectProperties);
			
			dest = executeCalls(destName);			
			
			log.info("Pobieranie funkcji "+funcName);
			function = getJCoFunction(dest, funcName);
			
			log.info("Pobieranie nazw tabel dla wynikow funkcji "+funcName);
			results = function.getTableParameterList();
			
		    return getNamesAndIterateParamList(results);
		
		}catch(JCoException e){
			throw e;
		}catch(IllegalStateException providerAlreadyRegisteredException){
			throw providerAlreadyRegisteredException;
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * Metoda ta pobiera nazwy i typy kolumn (pierwszego poziomu) dla podanej tabeli 
	 * i podanej funkcji BAPI/RFC
	 * @param connectProperties
	 * 			parametry umozliwiajace polaczenie z systemem SAP
	 * @param destName
	 * 			nazwa polaczenia destynacji laczacej sie z SAPem
	 * @param funcName 
	 * 			nazwa funkcji BAPI/RFC w SAPie
	 * @param tableName 
	 * 			nazwa tablicy
	 * @return Map<String, String> mapa, ktora ma w kluczach nazwy kolumn, a w wartosciach jej type
	 * @throws Exception
	 * @throws JCoException
	 * @throws IllegalStateException
	 */
	public static Map<String, String> getBAPITableColumnNamesWithDestinationDataProvider(Properties connectProperties, String destName, String funcName, String tableName) throws Exception, JCoException, IllegalStateException{
		log.trace("************ getBAPITableColumnNamesWithDestinationDataProvider(connectProperties, destName="+destName+", funcName="+funcName+", tableName="+tableName+") ************");
		Map<String, String> columnNames = new HashMap<String, String>();		
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList results = null;
		JCoTable table = null;
		try{
	  		if(destinationDataProvider == null){
	  			try{
	  				destinationDataProvider = new MyDestinationDataProvider();
	  				Environment.registerDestinationDataProvider(destinationDataProvider);
	  				log.info("Zarejestrowano DestinationDataProvider");
	  			}catch(IllegalStateException providerAlreadyRegisteredException){
	  				throw new IllegalStateException("DestinationDataProvider nie zostal wyrejestrowany");
	  			}
	  		}
			myProvider = destinationDataProvider;
			myProvider.changeProperties(destName, connectProperties);
			
			dest = executeCalls(destName);			
			// The function is not executed: its table parameters already define their columns.
			JCoContext.begin(dest);
			
			log.info("Pobieranie funkcji "+funcName);
			function = getJCoFunction(dest, funcName);
			
			log.info("Pobieranie nazw tabel dla wynikow funkcji "+funcName);
			results = function.getTableParameterList();
		// getTableParameterList returns null for a function that has no table parameters; the map
		// is then returned empty.
		if(results != null) {
			results = function.getTableParameterList();
			log.info("Pobieranie tablicy "+tableName);
			table = results.getTable(tableName);
			
			log.info("Pobieranie nazw kolumn tablicy "+tableName);
			JCoFieldIterator columnIter = table.getFieldIterator();
			while(columnIter.hasNextField()) {
				JCoField column = columnIter.nextField();
				if(column != null) {
					String columnName = column.getName();
					String columnType = column.getTypeAsString();
					String columnDesc = column.getDescription();
					
					log.debug("name: " + columnName + ", desc: "+columnDesc+", type: "+columnType);
					
					// Columns with a null or empty name are left out; two columns with the same
					// name keep only the last type.
					if(columnName != null && !columnName.equals("")) {
						columnNames.put(columnName, columnType);
					}
				}
			}
		}
		return columnNames;
		
		}catch(JCoException e){
			try {
				if(dest != null)
					rollbackTransaction(dest);
			} catch (JCoException e1) {
				throw e1;
			}
			throw e;
		}catch(IllegalStateException providerAlreadyRegisteredException){
			throw providerAlreadyRegisteredException;
		}catch(Exception e){
			throw e;
		} finally {
			try {
				if(dest != null)
					JCoContext.end(dest);
			} catch (JCoException e) {
				throw e;
			}
		}
	}
	/**
	 * Metoda ta zwraca zawartosc danej tablicy i funkcji w postaci Stringa.
	 * @param connectProperties
	 * 			parametry umozliwiajace polaczenie z systemem SAP
	 * @param destName
	 * 			nazwa polaczenia destynacji laczacej sie z SAPem 
	 * @param funcName
	 * 			nazwa funkcji BAPI/RFC w SAPie
	 * @param tableName 
	 * 			nazwa tablicy, ktorej zawartosc chcemy otrzymac
	 * @param importParameters
	 * 			parametry importow funkcji
	 * @param tableParameters 
	 * 			parametry tabelaryczne funkcji
	 * @return
	 * 			String zawierajacy zawartosc danej tabeli
	 * @throws Exception
	 * @throws JCoException
	 * @throws IllegalStateException
	 */
	public static String showBAPITableWithDestinationDataProvider(Properties connectProperties, String destName,String funcName, String tableName, HashMap<String, Object> importParameters, HashMap<String, Object> tableParameters) throws Exception, JCoException, IllegalStateException{
		log.trace("************ showBAPITableWithDestinationDataProvider(connectProperties, destName="+destName+", funcName="+funcName+", tableName="+tableName+", importParameters, tableParameters) ************");
		String tableContent ="";
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList importParametersList = null;
		JCoParameterList tableParametersList = null;
		JCoParameterList results = null;
		JCoTable table = null;
		try{
	  		if(destinationDataProvider == null){
	  			try{
	  				destinationDataProvider = new MyDestinationDataProvider();
	  				Environment.registerDestinationDataProvider(destinationDataProvider);
	  				log.info("Zarejestrowano DestinationDataProvider");
	  			}catch(IllegalStateException providerAlreadyRegisteredException){
	  				throw new IllegalStateException("DestinationDataProvider nie zostal wyrejestrowany");
	  			}
	  		}
			myProvider = destinationDataProvider;
			myProvider.changeProperties(destName, connectProperties);
			
			dest = executeCalls(destName);
			JCoContext.begin(dest);
			
			log.info("Pobieranie funkcji "+funcName);
			function = getJCoFunction(dest, funcName);
			
			// Import and table parameters are set only when their maps are non-empty; on the table
			// path, setValue with a value that does not match the parameter's type fails with a
			// runtime exception, and that failure reaches the generic catch with no rollback.
			if(importParameters != null && importParameters.size()>0) {
				log.info("Pobieranie parametrow funkcji "+funcName);
				importParametersList = function.getImportParameterList();
			
				log.info("Uzupelnianie parametrow funkcji "+funcName);
				Iterator<String> paramsIter = importParameters.keySet().iterator();
				while (paramsIter.hasNext()) {
		        	String paramName = paramsIter.next();
		           	Object paramValue = importParameters.get(paramName);
		           	importParametersList.setValue(paramName, paramValue);
		        }			
			}
			if(tableParameters != null && tableParameters.size()>0) {
				log.info("Pobieranie parametrow tabelarycznych funkcji "+funcName);
				tableParametersList = function.getTableParameterList();
			
				log.info("Uzupelnianie parametrow tabelarycznych funkcji "+funcName);
				Iterator<String> paramsIter = tableParameters.keySet().iterator();
				while (paramsIter.hasNext()) {
		        	String paramName = paramsIter.next();
		           	Object paramValue = tableParameters.get(paramName);
		           	tableParametersList.setValue(paramName, paramValue);
		        }			
			}
			
			log.info("Wykonanie funkcji "+funcName);
			function.execute(dest);
			
			commitTransaction(dest);
			
			results = function.getTableParameterList();
			
			log.info("Pobieranie tablicy "+tableName);
			table = results.getTable(tableName);
			// The table's toString form is returned as is, so its layout depends on JCo, not on
			// this class.
			tableContent = table.toString();
			
			return tableContent;
		
		}catch(JCoException e){
			try {
				if(dest != null)
					rollbackTransaction(dest);
			} catch (JCoException e1) {
				throw e1;
			}
			throw e;
		}catch(IllegalStateException providerAlreadyRegisteredException){
			throw providerAlreadyRegisteredException;
		}catch(Exception e){
			throw e;
		} finally {
			try {
				if(dest != null)
					JCoContext.end(dest);
			} catch (JCoException e) {
				throw e;
			}
		}
	}
	/**
	 * Metoda ta zwraca JCoTable, tzn. parametr wyjsciowy w postaci tabeli
	 * danej funkcji SAPowej.
	 * @param connectProperties
	 * 			parametry umozliwiajace polaczenie z systemem SAP
	 * @param destName
	 * 			nazwa polaczenia destynacji laczacej sie z SAPem
	 * @param funcName
	 * 			nazwa funkcji BAPI/RFC w SAPie
	 * @param tableName 
	 * 			nazwa tablicy, ktora jest naszym parametrem wyjsciowym
	 * @return JCoTable wartosc rzeczywista parametru, nie dotykajac go w zadnym stopniu
	 * @throws Exception
	 * @throws JCoException
	 * @throws IllegalStateException
	 */
	public static JCoTable getBAPITableParamWithDestinationDataProvider(Properties connectProperties, String destName,String funcName, String tableName) throws Exception, JCoException, IllegalStateException{
		log.trace("************ getBAPITableParamWithDestinationDataProvider(connectProperties, destName="+destName+", funcName="+funcName+", tableName="+tableName+") ************");
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList results = null;
		JCoTable table = null;
		try{
	  		if(destinationDataProvider == null){
	  			try{
	  				destinationDataProvider = new MyDestinationDataProvider();
	  				Environment.registerDestinationDataProvider(destinationDataProvider);
	  				log.info("Zarejestrowano DestinationDataProvider");
	  			}catch(IllegalStateException providerAlreadyRegisteredException){
	  				throw new IllegalStateException("DestinationDataProvider nie zostal wyrejestrowany");
	  			}
	  		}
			myProvider = destinationDataProvider;
			myProvider.changeProperties(destName, connectProperties);
			
			dest = executeCalls(destName);			
			
			log.info("Pobieranie funkcji "+funcName);
			function = getJCoFunction(dest, funcName);
			
			// The function is never executed here, so the table returned is empty, with only its
			// columns defined.
			results = function.getTableParameterList();
			
			log.info("Pobieranie tablicy "+tableName);
			table = results.getTable(tableName);
			
			return table;		
		}catch(JCoException e){
			throw e;
		}catch(IllegalStateException providerAlreadyRegisteredException){
			throw providerAlreadyRegisteredException;
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * Glowna metoda, ktora pozwala na otrzymanie danych w postaci typu {@link Response}
	 * po wykonaniu podanej przez nas funkcji SAPowej. 
	 * {@link Response} pozwala nam na otrzymanie danych zarowno w postaci tabeli, jak i
	 * kolekcji Mapy <key, value>.
	 * Uzytkownik moze wskazac jakie pola chce otrzymac, przesylajac w parametrze <code>whatToGet</code>
	 * zestaw stringow nazw wymaganych pol. Jesli nie chca zadnych konkretnych pol, a chce 
	 * otrzymac wszystkie, nalezy przeslac <code>whatToGet</code> = null. Wtedy metoda zwroci
	 * wszystkie pola.	
	 * 
	 * @param connectProperties
	 * 			parametry umozliwiajace polaczenie z systemem SAP
	 * @param destName
	 * 			nazwa polaczenia destynacji laczacej sie z SAPem
	 * @param funcName
	 * 			nazwa funkcji BAPI/RFC w SAPie
	 * @param resultType
	 * 			rodzaj wyniku (tabela, kolekcja, albo i to i tamto)
	 * @param tableName
	 * 			nazwa tablicy, ktora chcemy pobrac z wyniku wykonania funkcji
	 * @param importParameters 
	 * 			parametry importow funkcji
	 * @param tableParameters 
	 * 			parametry tabelaryczne funkcji
	 * @param whatToGet 
	 * 			jakie dokladnie pola nam zwrocic (mozemy to zdefiniowac albo nie -> wtedy zwrocimy wszystko)
	 * @return {@link Response} obiekt {@link Response} zawiera w sobie dwa obiekty: {@link Map<String, Object>} i {@link List<Map<String, Object>>}
	 * @throws Exception
	 * @throws JCoException
	 * @throws IllegalStateException
	 */
	public static Response useBAPIWithDestinationDataProvider(Properties connectProperties, String destName, String funcName, TYPE resultType, String tableName, Map<String, Object> importParameters, Map<String, Object> tableParameters, Set<String> whatToGet) throws Exception, JCoException, IllegalStateException{
		log.trace("************ useBAPIWithDestinationDataProvider(connectProperties, destName="+destName+", funcName="+funcName+", resultType="+resultType +", tableName="+tableName+", importParameters, tableParameters, whatToGet) ************");
		// Timing starts before registration and connection, so the logged duration includes the
		// ping and the repository lookup.
		long startTime = new Date().getTime();
		Response response = new Response();
		Map<String, Object> resultsField = null;
		List<Map<String, Object>> resultsTable = null;
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList importParametersList = null;
		JCoParameterList tableParametersList = null;
		JCoParameterList results = null;
		// RETURNTABLE is a static field that is replaced on every call here, so rows collected by
		// setReturnTable belong to the most recent call only; a caller reading it afterwards sees
		// whatever call ran last in the process.
		RETURNTABLE = new ArrayList<HashMap<String, Object>>();
		try{
	  		if(destinationDataProvider == null){
	  			try{
	  				destinationDataProvider = new MyDestinationDataProvider();
	  				Environment.registerDestinationDataProvider(destinationDataProvider);
	  				log.info("Zarejestrowano DestinationDataProvider");
	  			}catch(IllegalStateException providerAlreadyRegisteredException){
	  				throw new IllegalStateException("DestinationDataProvider nie zostal wyrejestrowany");
	  			}
	  		}
			myProvider = destinationDataProvider;
			myProvider.changeProperties(destName, connectProperties);
			
			dest = executeCalls(destName);
			// JCoContext.begin binds the following execute, commit and rollback to one stateful
			// session on this destination; the finally block must call end, otherwise the session
			// stays open.
			JCoContext.begin(dest);
			
			log.info("Pobieranie funkcji "+funcName);
			function = getJCoFunction(dest, funcName);
			
			if(importParameters != null && !importParameters.isEmpty()) {
				log.info("Pobieranie parametrow funkcji "+funcName);
				importParametersList = function.getImportParameterList();
			
				log.info("Uzupelnianie parametrow funkcji "+funcName);
				Iterator<String> paramsIter = importParameters.keySet().iterator();
				while (paramsIter.hasNext()) {
		        	String paramName = paramsIter.next();
		           	Object paramValue = importParameters.get(paramName);
		           	log.debug("paramName="+paramName+" paramValue="+paramValue);
		           	importParametersList.setValue(paramName, paramValue);
		        }			
			}
			if(tableParameters != null && !tableParameters.isEmpty()) {
				log.info("Pobieranie parametrow tabelarycznych funkcji "+funcName);
				tableParametersList = function.getTableParameterList();
			
				log.info("Uzupelnianie parametrow tabelarycznych funkcji "+funcName);
				Iterator<String> paramsIter = tableParameters.keySet().iterator();
				while (paramsIter.hasNext()) {
		        	String paramName = paramsIter.next();
		           	Object paramValue = tableParameters.get(paramName);
		           	log.debug("paramName="+paramName+" paramValue="+paramValue);
		           	tableParametersList.setValue(paramName, paramValue);
		        }			
			}
			
			log.info("Wykonanie funkcji "+funcName);
			function.execute(dest);
			// Commit runs right after execute and before the results are read; it is a separate
			// BAPI call in the same JCoContext session, so begin must stay ahead of execute for
			// commit to apply to this call's work.
			commitTransaction(dest);
			setReturnTable(function, funcName);
			
			log.info("Pobieranie wynikow wykonania funkcji "+funcName);
			// A null resultType skips reading results, and the returned Response then carries
			// neither table nor fields. BOTH fills both, reading tableName and whatToGet for the
			// table and the same whatToGet for the export fields.
			if(resultType != null) {
				if(resultType == TYPE.TABLE || resultType == TYPE.BOTH) {
					results = function.getTableParameterList();
					resultsTable = readTableValues(results, tableName, whatToGet);
					response.setTable(resultsTable);
				}
				if(resultType == TYPE.FIELDS || resultType == TYPE.BOTH) {
					results = function.getExportParameterList();
					resultsField = readFieldValues(results, whatToGet);
					response.setFields(resultsField);
				}
			}
			
			long stopTime = new Date().getTime();
			log.info("Wykonywanie funkcji "+funcName+" zakonczone. Czas trwania: "+RfcTools.RFCExecutionDuration(stopTime-startTime));
		}catch(JCoException e){
			// The RETURN table is read before rollback so that messages SAP left for the failed
			// call are still captured; function is null when the failure came before
			// getJCoFunction, and setReturnTable swallows that.
			setReturnTable(function, funcName);
			try {
				// Rollback only runs for JCo failures; an exception from rollback itself is
				// rethrown and the original exception e is lost.
				if(dest != null)
					rollbackTransaction(dest);
			} catch (JCoException e1) {
				throw e1;
			}
			throw e;
		}catch(IllegalStateException providerAlreadyRegisteredException){
			setReturnTable(function, funcName);
			throw providerAlreadyRegisteredException;
		}catch(Exception e){
			setReturnTable(function, funcName);
			throw e;
		} finally {
			try {
				// end is only attempted when the destination was obtained, because begin happens
				// right after executeCalls; an exception from end thrown here replaces any
				// exception already in flight.
				if(dest != null)
					JCoContext.end(dest);
			} catch (JCoException e) {
				throw e;
			}
		}
		return response;
	}
	/**
	 * Metoda ta dzieli obiekt JCoParameterList (parametry danej funkcji BAPI/RFC) na pary
	 * key, value i umieszcza je w {@link Map} 
	 * @param results
	 * 			obiekt JCoParameterList
	 * @param whatToGet
	 * 			jakie dokladnie pola nam przypisac do kolekcji
	 * @return {@link Map<String, Object>} kolekcja, która ma przypisane nazwy pól do value
	 */
	private static Map<String, Object> readFieldValues(JCoParameterList results, Set<String> whatToGet) {
		HashMap<String, Object> oneResult = new HashMap<String, Object>();
		// With a non-empty whatToGet, only those names are read, and a name that is not an export
		// parameter makes JCo throw; with a null or empty set, every field is copied.
		if(whatToGet != null && !whatToGet.isEmpty()) {
			for(String resultName: whatToGet) {
				Object resultValue = results.getValue(resultName);
				oneResult.put(resultName, resultValue);	
			}
		} else {
			JCoFieldIterator iterator = results.getFieldIterator();
			while (iterator.hasNextField()) {
			JCoField field = iterator.nextField();
				if(field != null) {
					String fieldName = field.getName();
					Object fieldValue = field.getValue();
					oneResult.put(fieldName, fieldValue);
				}				
			}
		}		
		return oneResult;
	}
	/**
	 * Metoda ta dzieli obiekt {@link JCoTable} (tabela z danej funkcji BAPI/RFC) na pary
	 * key, value i umieszcza je w {@link List<Map<String, Object>>} 
	 * - dla kazdego wiersza w SAPowej tablicy otrzymujemy {@link Map<String, Object>},
	 * ktora umieszczamy w liscie
	 * @param results
	 * 			parametry tabelaryczne funkcji
	 * @param tableName
	 * 			nazwa tablicy SAPowej
	 * @param whatToGet
	 * 			jakie dokladnie pola nam przypisac do kolekcji
	 * @return {@link List<Map<String, Object>>} lista, ktora przetrzymuje kolekcje, zawierajace nazwy pól jako key, wartosci jako value
	 */
	private static List<Map<String, Object>> readTableValues(JCoParameterList results, String tableName, Set<String> whatToGet) {
		List<Map<String, Object>> resultsList = new ArrayList<Map<String, Object>>();
		log.info("Pobieranie tablicy "+tableName);
		JCoTable table = results.getTable(tableName);
		// setRow(i) below sets the position explicitly, so the loop does not depend on this call;
		// a failing row is logged without its stack trace and left out of the list.
		table.firstRow();
		log.info("Pobieranie kolejnych rekordow tablicy "+tableName);
		for (int i =0; i< table.getNumRows(); i++) {
			try {
				table.setRow(i);
				Map<String, Object> oneResult = new HashMap<String, Object>();
				// The same whatToGet filter applies to every row, and a name missing from the
				// table makes each row fail and be dropped, which can leave an empty list.
				if(whatToGet != null && !whatToGet.isEmpty()) {
					for(String resultName: whatToGet) {
						Object resultValue = table.getValue(resultName);
						oneResult.put(resultName, resultValue);
					}
				} else {
					JCoFieldIterator iterator = table.getFieldIterator();
					while (iterator.hasNextField()) {
					JCoField field = iterator.nextField();
					if(field != null) {
						String fieldName = field.getName();
						Object fieldValue = table.getValue(fieldName);
						oneResult.put(fieldName, fieldValue);
					}				
				}				
				}
				resultsList.add(oneResult);
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		return resultsList;
	}
	/**
	 * Metoda ta zwraca ekstrakcje nazw pierwszego poziomu danej struktury (Export/Import) danej funkcji SAPowej (BAPI/RFC).
	 * Tzn. jesli dana struktura parametrow ma w sobie tablice, to metoda nie rozpisuje kolumn tablicy, tylko
	 * zwraca jej nazwe.
	 * @param parametersList
	 * 			{@link JCoParameterList} struktura parametrow danej funkcji
	 * @return {@link List<String>} zestaw nazw
	 */
	private static List<String> getNamesAndIterateParamList(JCoParameterList parametersList){
		List<String> firstLevelNames = new ArrayList<String>();		
		if(parametersList != null) {
			JCoFieldIterator fieldIterator = parametersList.getFieldIterator();
			while (fieldIterator.hasNextField()) {
				JCoField field = fieldIterator.nextField();
				if(field != null) { 
					String name = field.getName();
					String type = field.getTypeAsString();
					String desc = field.getDescription();
					log.debug("name: "+name+", desc: "+desc+", type: "+type);
					
					// getStructure throws for fields that are not structures, so this catch is the
					// expected path for plain fields and tables; the structure members are only
					// logged and never added to the result.
					try {
						JCoStructure structure = field.getStructure();
						if (structure != null){
							log.debug("structure: "+name);
							JCoFieldIterator structureIterator = structure.getFieldIterator();
							while (structureIterator.hasNextField()) {
								JCoField structField = structureIterator.nextField();
				                    if(structField != null) {
				                        String structFieldName = structField.getName();
				                        String structFieldType = structField.getTypeAsString();
				                        String structFieldDesc = structField.getDescription();
				                        log.debug(name + ": name: " + structFieldName + ", desc: "+structFieldDesc+", type: "+structFieldType);
				                    }
							}
						}
					   } catch (Exception e) { 
						   // pole nie jest struktura
					}
					// Only first-level names that are not empty are returned, in the parameter
					// list's order.
					if(name != null && !name.equals("")){
						firstLevelNames.add(name);
					}
				}
			}
		}
		return firstLevelNames;
	}
}
