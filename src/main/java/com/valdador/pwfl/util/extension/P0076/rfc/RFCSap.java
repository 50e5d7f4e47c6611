/*
 * Central helper for the SAP JCo calls in this package. It reads connection settings from the
 * Shark engine properties and turns function metadata into Structure and Table holders, whose
 * field-name-to-type maps decide which values callers may set. It also decides whether the return
 * table of the last call must be reported. Each public Get* method is a diagnostic that builds
 * fresh connection properties, asks RfcBapiManager about a function and reports only through the
 * log, catching every Exception. getStructure, getTable, shouldAddReturnToResult and the constants
 * serve RFCSendInvoice and RFCSendTaxDate. shouldAddReturnToResult reads the shared static
 * RfcBapiManager.RETURNTABLE, so it only reflects a call made just before it.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.valdador.pwfl.util.extension.P0076.model.rfc.Structure;
import com.valdador.pwfl.util.extension.P0076.model.rfc.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.springframework.util.StringUtils;

public class RFCSap{
    private static Logger log = Logger.getLogger(RFCSap.class);

    /**
     * Remote function names passed as funcName; RFCSendInvoice calls the one in WF_INVOICE_CREATE
     * and RFCSendTaxDate the one in Z_SET_VATDATE below.
     */
    protected static final String Z_GET_KWITLESNY = "Z_GET_KWITLESNY";
    protected static final String WF_INVOICE_CREATE = "BAPI_INCOMINGINVOICE_CREATE";
    /**
     * Read once when the class is initialised, so the Shark instance must already have its
     * properties loaded before RFCSap or any class reading this field is first used; a missing
     * property leaves it null for every later call.
     */
    protected static final String SAP_DESTINATION_NAME = Shark.getInstance().getProperties().getProperty("SAP_DESTINATION_NAME");  
    /**
     * Row key and warning value checked by shouldAddReturnToResult, and the Shark property name
     * that switches warning filtering on.
     */
    private static final String MESSAGE_TYPE_KEY = "TYPE";
    private static final String MESSAGE_TYPE_WARNING_VALUE = "W";
    private static final String SHOULD_BAPI_IGNORE_WARNINGS = "ShouldBapiIgnoreWarnings";

	protected static final String Z_GET_PSP = "Z_GET_PSP";
	protected static final String Z_GET_ZLECENIE_WEWNETRZNE = "Z_GET_ZLECENIE_WEWNETRZNE";
	protected static final String Z_GET_TRANSPORT = "Z_GET_TRANSPORT";
	protected static final String Z_GET_ZAMOWIENIE = "Z_GET_ZAMOWIENIE";
	protected static final String Z_GET_FAKTURA = "Z_GET_FAKTURA";
	protected static final String Z_SET_VATDATE = "Z_SET_VATDATE";
	protected static final String Z_GET_ZLEC_TRANSPORT = "Z_GET_ZLEC_TRANSPORT";
	protected static final String Z_GET_PSP_LIST = "Z_GET_PSP_LIST";

    /**
     * Each call reads the six SAP_* settings from the Shark properties again; none is checked for
     * null or emptiness before being handed on.
     */
    public static Properties getConnectionProperties() throws Exception {        
        
        String hostName =  Shark.getInstance().getProperties().getProperty("SAP_HOST_NAME"); 
        
        String sysNr = Shark.getInstance().getProperties().getProperty("SAP_SYSTEM_NO");
                        
        String client =  Shark.getInstance().getProperties().getProperty("SAP_CLIENT");
        
        String language =  Shark.getInstance().getProperties().getProperty("SAP_LANGUAGE");
        
        String user = Shark.getInstance().getProperties().getProperty("SAP_USER");
        
        String password = Shark.getInstance().getProperties().getProperty("SAP_PASSWORD");
                        
        // The argument order differs from the read order above: language goes last, after user and
        // password, so edits here must follow the callee's parameter order.
        return RfcBapiManager.getDestinationPropertiesFromUI(hostName, sysNr, client, user, password, language);
    }

    /**
     * Logs the function name, then has RfcBapiManager fetch the function's parameters over the
     * configured destination; nothing is returned, and a failure never reaches the caller.
     */
    public static void GetFuncParams( String funcName ){
        Properties connectProperties = null;
        try
        {            
            log.info("Pobieranie parametrow funkcji " + funcName);
            connectProperties = getConnectionProperties();
            RfcBapiManager.getBAPIFunctionParamsWithDestinationDataProvider(connectProperties, SAP_DESTINATION_NAME, funcName);
        }
        catch (JCoException e)
        {
            // The three catch branches log identically and differ only in the type caught, so
            // JCoException, IllegalStateException and any other Exception all end the same way;
            // the same holds in the methods below.
            log.error(e.getMessage(), e);
        }
        catch (IllegalStateException providerAlreadyRegisteredException)
        {
            log.error(providerAlreadyRegisteredException.getMessage(), providerAlreadyRegisteredException);
        }
        catch (Exception e){
            log.error(e.getMessage(), e);
        }        
    }

    /**
     * Same shape as GetFuncParams, but asks for the function's export parameters.
     */
    public static void GetFuncExports( String funcName ){
        Properties connectProperties = null;
        try
        {            
            log.info("Pobieranie parametrow funkcji " + funcName);
            connectProperties = getConnectionProperties();
            RfcBapiManager.getBAPIFunctionExportsWithDestinationDataProvider(connectProperties, SAP_DESTINATION_NAME, funcName);
        }
        catch (JCoException e)
        {
            log.error(e.getMessage(), e);
        }
        catch (IllegalStateException providerAlreadyRegisteredException)
        {
            log.error(providerAlreadyRegisteredException.getMessage(), providerAlreadyRegisteredException);
        }
        catch (Exception e){
            log.error(e.getMessage(), e);
        }        
    }

    /**
     * Lists a function's table parameters and logs the columns of each through GetTableColumns.
     * Each of those calls builds its own connection properties and catches its own errors, so a
     * failure on one table is logged and the loop goes on to the next.
     */
    public static void GetAllTablesWithParams( String funcName ){
        Properties connectProperties = null;
        List<String> funcTablesNames = null;
        try
        {            
            log.info("Pobieranie nazw tabel funkcji " + funcName);
            connectProperties = getConnectionProperties();
            funcTablesNames = RfcBapiManager.getBAPIFunctionTablesNamesWithDestinationDataProvider(connectProperties, SAP_DESTINATION_NAME, funcName);
            if( funcTablesNames != null && !funcTablesNames.isEmpty() ){
                log.info("Znaleziono nazwy tabel funkcji " + funcName);
                for( String oneTableName : funcTablesNames ){
                    log.info("Tabela " + oneTableName + ", zawiera nast\u0119puj\u0105ce kolumny:");
                    RFCSap.GetTableColumns(funcName, oneTableName);
                }
            }
            else{
                log.info("Nie znaleziono nazw tabel funkcji " + funcName);
            }
        }
        catch (JCoException e)
        {
            log.error(e.getMessage(), e);
        }
        catch (IllegalStateException providerAlreadyRegisteredException)
        {
            log.error(providerAlreadyRegisteredException.getMessage(), providerAlreadyRegisteredException);
        }
        catch (Exception e){
            log.error(e.getMessage(), e);
        }        
    }

    /**
     * Like GetAllTablesWithParams, but logs only the table names, with no column lookup per table.
     */
    public static void GetFuncTables( String funcName ){
        Properties connectProperties = null;
        List<String> funcTablesNames = null;
        try
        {            
            log.info("Pobieranie nazw tabel funkcji " + funcName);
            connectProperties = getConnectionProperties();
            funcTablesNames = RfcBapiManager.getBAPIFunctionTablesNamesWithDestinationDataProvider(connectProperties, SAP_DESTINATION_NAME, funcName);
            if( funcTablesNames != null && !funcTablesNames.isEmpty() ){
                log.info("Znaleziono nazwy tabel funkcji " + funcName);
                for( String oneTableName : funcTablesNames ){
                    log.info("Tabela " + oneTableName);                    
                }
            }
            else{
                log.info("Nie znaleziono nazw tabel funkcji " + funcName);
            }
        }
        catch (JCoException e)
        {
            log.error(e.getMessage(), e);
        }
        catch (IllegalStateException providerAlreadyRegisteredException)
        {
            log.error(providerAlreadyRegisteredException.getMessage(), providerAlreadyRegisteredException);
        }
        catch (Exception e){
            log.error(e.getMessage(), e);
        }        
    }

	/**
	 * Logs the columns of one table parameter of funcName; called directly or once per table from
	 * GetAllTablesWithParams.
	 */
	public static void GetTableColumns(String funcName, String tableName){
        Properties connectProperties = null;                
        try{            
            log.info("Pobieranie nazw kolumn tabeli " + tableName);
            connectProperties = getConnectionProperties();
            RfcBapiManager.getBAPITableColumnNamesWithDestinationDataProvider(connectProperties, SAP_DESTINATION_NAME, funcName, tableName);             
        }
        catch (JCoException e){
            log.error(e.getMessage(), e);
        }
        catch (IllegalStateException providerAlreadyRegisteredException){
            log.error(providerAlreadyRegisteredException.getMessage(), providerAlreadyRegisteredException);
        }
        catch (Exception e){
            log.error(e.getMessage(), e);
        }                
    }
    
    /**
     * Fetches one import structure of funcName through RfcBapiManager and records each field's
     * name and type string; callers use these as the list of fields they may set. A null or empty
     * structName skips the lookup and returns a Structure on which neither the types nor the JCo
     * structure have been set.
     */
    protected static Structure getStructure(String funcName, String structName) throws Exception, JCoException , IllegalStateException{
        log.trace("************ getRETypeInvoiceData(funcName=" + funcName + ", structName="+structName+") ************");
        Structure structure = new Structure();
        Map<String, String> types = new HashMap<String, String>();
        JCoStructure jco_structure = null;
        Properties connectProperties = RFCSap.getConnectionProperties();
        if( structName != null && !structName.equals("") ){
            jco_structure = RfcBapiManager.getBAPIFunctionImportStructureWithDestinationDataProvider(connectProperties, SAP_DESTINATION_NAME, funcName, structName);
            // A missing structure is an error rather than an empty result, so a non-empty name
            // never yields a Structure without its JCo object.
            if( jco_structure == null ){                
                throw new Exception("Nie znaleziono struktury " + structName);
            }
            JCoFieldIterator structIter = jco_structure.getFieldIterator();
            while (structIter.hasNextField()){
                JCoField field = structIter.nextField();
                if( field != null ){                    
                    String fieldName = field.getName();
                    String fieldType = field.getTypeAsString();
                    // Fields whose name or type is null or blank are left out, and a repeated name
                    // keeps the type seen last, since the map is keyed by name.
                    if( StringUtils.hasText(fieldName) && StringUtils.hasText(fieldType) ){
                        types.put(fieldName, fieldType);
                    }
                }
            }
            structure.setTypes(types);            
            structure.setJcoStructure(jco_structure);
        }        
        return structure;
    }

    /**
     * Same as getStructure, but for a table parameter: the type map is read from the table's
     * fields and the JCo table itself is returned for callers to fill. A null or empty tableName
     * returns a Table with nothing set.
     */
    protected static Table getTable(String funcName, String tableName) throws Exception {
        Table table = new Table();
        Map<String, String> types = new HashMap<String, String>();
        Properties connectProperties = RFCSap.getConnectionProperties();
        if( tableName != null && !tableName.equals("") ){
            JCoTable jcoTable = RfcBapiManager.getBAPITableParamWithDestinationDataProvider(connectProperties, SAP_DESTINATION_NAME, funcName, tableName);
            if( jcoTable == null ){                
                throw new Exception("Nie znaleziono tabeli " + tableName);
            }
            // a temporary row is needed to read the column types
            jcoTable.appendRow();
            JCoFieldIterator tableIter = jcoTable.getFieldIterator();
            while (tableIter.hasNextField()){
                JCoField field = tableIter.nextField();
                if( field != null ){                    
                    String fieldName = field.getName();
                    String fieldType = field.getTypeAsString();
                    if( StringUtils.hasText(fieldName) && StringUtils.hasText(fieldType) ){
                        types.put(fieldName, fieldType);
                    }
                }
            }
            // Removes the temporary row so the returned table has no rows. Without it,
            // RFCSendInvoice.getJcoTable would still fill rows 0 to n-1 but leave one extra blank
            // row at the end: with two input maps, rows 0 and 1 would be filled and row 2 left
            // blank.
            jcoTable.deleteRow();
            table.setTypes(types);            
            table.setJcoTable(jcoTable);
        }        
        return table;
    }    

    /**
     * Returns true when the SAP return table holds messages that must be reported, and false when
     * it is empty or when warnings are ignored and all of its rows are warnings.
     */
    static boolean shouldAddReturnToResult() { 	
    	if( RfcBapiManager.RETURNTABLE != null && RfcBapiManager.RETURNTABLE.size() > 0 ){
    		// The property defaults to "FALSE", and Boolean.parseBoolean accepts only a
    		// case-insensitive "true", so any other value, such as "yes" or "1", keeps warnings
    		// reported.
    		String shouldBapiIgnoreWarnings = Shark.getInstance().getProperties().getProperty(SHOULD_BAPI_IGNORE_WARNINGS, "FALSE");
    		if( !Boolean.parseBoolean(shouldBapiIgnoreWarnings) ){ 
    			return true; 
    		}    		
    		log.info("Wlaczono opcje ignorowania ostrzezen. Sprawdzanie, czy wiadomosc jest typu " + MESSAGE_TYPE_WARNING_VALUE);    		
	    	for( HashMap<String, Object> oneRow : RfcBapiManager.RETURNTABLE ){	    		
	    		String messageType = "";
	    		// A row without a TYPE entry counts as type "", which is not a warning, so that
	    		// row alone makes the method return true.
	    		Object obj = oneRow.get(MESSAGE_TYPE_KEY);
	    		if(obj != null){
	    			messageType = obj.toString();
	    		}
	    		// One non-warning row is enough. With ignoring on, rows typed W and W give false,
	    		// while W and E return true at the second row.
	    		if( !messageType.equalsIgnoreCase(MESSAGE_TYPE_WARNING_VALUE) ){
	    			log.info("Wiadomosc nie jest typu " + MESSAGE_TYPE_WARNING_VALUE);
	    			return true; 
	    		}	    		
	    	}
	    	// Reached only when every row is typed W, in either letter case.
	    	log.info("Wiadomosc jest typu " + MESSAGE_TYPE_WARNING_VALUE);
	    	return false;
    	}
    	return false;
    }

}
