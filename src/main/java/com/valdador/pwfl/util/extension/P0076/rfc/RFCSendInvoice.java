/*
 * Sends an incoming invoice to SAP through the function named by RFCSap.WF_INVOICE_CREATE and
 * turns the outcome into an InvoiceResponse or a SapReturnException. sendInvoice converts each
 * non-empty input into a JCo container: the two maps become structures filled by getJcoStructure,
 * and the seven lists become tables filled by getJcoTable. Both helpers ask RFCSap for fresh
 * metadata and set only fields the SAP side declares. After the call, the return messages are
 * judged from RfcBapiManager's shared static RETURNTABLE before any result is read. Only
 * SapReturnException and JCoException leave the method; other failures are logged and yield an
 * InvoiceResponse with some or all values unset.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.valdador.pwfl.util.extension.P0076.model.rfc.Response;
import com.valdador.pwfl.util.extension.P0076.model.rfc.ReturnTableData;
import com.valdador.pwfl.util.extension.P0076.model.rfc.Structure;
import com.valdador.pwfl.util.extension.P0076.model.rfc.Table;
import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.InvoiceResponse;
import com.valdador.pwfl.util.extension.P0076.rfc.exception.SapReturnException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class RFCSendInvoice{
    private static Logger log = Logger.getLogger(RFCSendInvoice.class);
    
    // WF_INVOICE_CREATE
    public static InvoiceResponse sendInvoice(
                                            Map<String, Object> headerDataParameters, 
                                            Map<String, Object> addressDataParameters,
                                            List<Map<String, Object>> itemDataParameters,
                                            List<Map<String, Object>> accountingDataParameters,
                                            List<Map<String, Object>> taxDataParameters,
                                            List<Map<String, Object>> glAccountDataParameters,
                                            List<Map<String, Object>> materialDataParameters,
                                            List<Map<String, Object>> withTaxDataParameters,
                                            List<Map<String, Object>> vendorItemSplitDataParameters
                                            ) throws SapReturnException, JCoException, IllegalStateException {        
        Properties connectProperties = null;
        // Created up front so that a swallowed failure still returns an object, with document
        // number and fiscal year left unset.
        InvoiceResponse invoiceResponse = new InvoiceResponse();
        try{            
            connectProperties = RFCSap.getConnectionProperties();

            // Structures go into importParameters and tables into tableParameters, each keyed by
            // the SAP parameter name; a null or empty input leaves its key out of the map
            // entirely.
            Map<String, Object> importParameters = new HashMap<String, Object>();
            Map<String, Object> tableParameters = new HashMap<String, Object>();
               
            // *********** HEADERDATA ***********                    
            if( headerDataParameters != null && !headerDataParameters.isEmpty() ){
                RFCSendInvoice.getJcoStructure(headerDataParameters, importParameters, "HEADERDATA");            
            }

            // *********** ADDRESSDATA ***********
            if( addressDataParameters != null && !addressDataParameters.isEmpty() ){
                RFCSendInvoice.getJcoStructure(addressDataParameters, importParameters, "ADDRESSDATA");            
            }

            // *********** ITEMDATA ***********               
            if( itemDataParameters != null && !itemDataParameters.isEmpty() ){
                RFCSendInvoice.getJcoTable(itemDataParameters, tableParameters, "ITEMDATA");  
            }          

            // *********** ACCOUNTINGDATA ***********      
            if( accountingDataParameters != null && !accountingDataParameters.isEmpty() ){
                RFCSendInvoice.getJcoTable(accountingDataParameters, tableParameters, "ACCOUNTINGDATA");  
            }

            // *********** TAXDATA ***********      
            if( taxDataParameters != null && !taxDataParameters.isEmpty() ){
                RFCSendInvoice.getJcoTable(taxDataParameters, tableParameters, "TAXDATA");                    
            }

            // *********** GLACCOUNTDATA ***********      
            if( glAccountDataParameters != null && !glAccountDataParameters.isEmpty() ){
                RFCSendInvoice.getJcoTable(glAccountDataParameters, tableParameters, "GLACCOUNTDATA");                    
            }

            // *********** MATERIALDATA ***********      
            if( materialDataParameters != null && !materialDataParameters.isEmpty() ){
                RFCSendInvoice.getJcoTable(materialDataParameters, tableParameters, "MATERIALDATA");                    
            }

            // *********** WITHTAXDATA ***********      
            if( withTaxDataParameters != null && !withTaxDataParameters.isEmpty() ){
                RFCSendInvoice.getJcoTable(withTaxDataParameters, tableParameters, "WITHTAXDATA");                    
            }

            // *********** VENDORITEMSPLITDATA ***********      
            if( vendorItemSplitDataParameters != null && !vendorItemSplitDataParameters.isEmpty() ){
                RFCSendInvoice.getJcoTable(vendorItemSplitDataParameters, tableParameters, "VENDORITEMSPLITDATA");                    
            }
                                                            
            Response results = null;
            // Only these two export fields are requested, and the code below reads exactly these
            // names from results.getFields().
            Set<String> whatToGet = new HashSet<String>();
            whatToGet.add( "FISCALYEAR" );
            whatToGet.add( "INVOICEDOCNUMBER" );
            results = RfcBapiManager.useBAPIWithDestinationDataProvider(connectProperties, RFCSap.SAP_DESTINATION_NAME, RFCSap.WF_INVOICE_CREATE, RfcBapiManager.TYPE.FIELDS, null, importParameters, tableParameters, whatToGet );                    
            
            // Checked before the results: when the return table must be reported, the results are
            // never read, even if a document number came back.
            if( RFCSap.shouldAddReturnToResult() ){
                log.info("Logowanie bledow wywolania funkcji " + RFCSap.WF_INVOICE_CREATE);
                log.debug("RfcBapiManager.RETURNTABLE.size(): " + RfcBapiManager.RETURNTABLE.size());
                // Sized to the whole return table. A row whose conversion throws, for example on a
                // null value, is logged and skipped without advancing counter, so the last slots
                // of the array stay null.
                ReturnTableData[] msgTab = new ReturnTableData[RfcBapiManager.RETURNTABLE.size()];
                int counter = 0;                
                for( HashMap<String, Object> oneRow : RfcBapiManager.RETURNTABLE ){
                    try{
                        ReturnTableData returnTableData = new ReturnTableData();
                        Iterator<String> iter = oneRow.keySet().iterator();
                        while(iter.hasNext()) {
                            String key = iter.next();
                            String msg = oneRow.get(key).toString();
                            log.info(key + ": " + msg);
                            returnTableData.setValue(key, msg);
                        }
                        msgTab[counter] = returnTableData;
                        counter++;
                    }
                    catch(Exception e){
                        log.error(e.getMessage(), e);
                    }
                }
                // Every row goes into the exception, warnings included: when ignoring is on, a
                // single non-warning row is enough to send them all.
                throw new SapReturnException(msgTab);
            }
            else if( results == null || results.getFields().isEmpty() ){
                // This exception is caught by the general catch below, so the caller gets the
                // empty InvoiceResponse rather than an error.
                throw new Exception("Nie otrzymano wynikow wykonania funkcji " + RFCSap.WF_INVOICE_CREATE);
            }
            else{
                Map<String, Object> oneResult = results.getFields();
                // Both casts run before anything is set, so a value that is not a String throws
                // ClassCastException, and the general catch returns a response with nothing set.
                String INVOICEDOCNUMBER = (String) oneResult.get("INVOICEDOCNUMBER");
                String sFISCALYEAR = (String) oneResult.get("FISCALYEAR");
                // An empty document number is handled like a missing one: it is logged as a
                // warning and left unset.
                if( INVOICEDOCNUMBER != null && !INVOICEDOCNUMBER.equals("") ){
                    invoiceResponse.setDocumentNumber(INVOICEDOCNUMBER);
                }
                else{
                    log.warn("Nie odebrano parametru INVOICEDOCNUMBER");
                }
                
                if( sFISCALYEAR != null ){
                    try{
                        // A numeric string such as "42" becomes 42; anything Integer.parseInt
                        // rejects, such as letters or surrounding spaces, only logs a warning and
                        // leaves the fiscal year unset.
                        int FISCALYEAR = Integer.parseInt(sFISCALYEAR);
                        invoiceResponse.setFiscalYear(FISCALYEAR);
                    }
                    catch (NumberFormatException e){
                        log.warn("Nie odebrano parametru FISCALYEAR w poprawnej formie");
                    }
                }
                else{
                    log.warn("Nie odebrano parametru FISCALYEAR");
                }
                log.info("INVOICEDOCNUMBER=" + INVOICEDOCNUMBER);
                log.info("FISCALYEAR=" + String.valueOf(sFISCALYEAR));
            }
        }
        catch (SapReturnException e) {
            // These two branches rethrow unchanged ahead of the general catch; without them SAP
            // messages and JCo errors would be swallowed like everything else.
            throw e;
        }
        catch (JCoException jcoe) {
            throw jcoe;
        }
        catch (Exception e) {
            // Everything else ends here, including IllegalStateException despite the throws
            // clause, since it is unchecked: it is logged and the response built so far is
            // returned.
            log.error(e.getMessage(), e);
        }                
        return invoiceResponse;
	}

    /**
     * Walks the field names that RFCSap.getStructure found and copies the value from parameters
     * for each name whose value there is non-null. Input keys with no matching field are ignored,
     * and fields without input keep their initial JCo value. The filled structure is stored in
     * importParameters under structName, replacing any earlier entry.
     */
    private static void getJcoStructure( Map<String, Object> parameters, Map<String, Object> importParameters, String structName ) throws Exception, JCoException , IllegalStateException {        
        Structure strut = RFCSap.getStructure(RFCSap.WF_INVOICE_CREATE, structName);
        Map<String, String> paramNamesWithTypes = strut.getTypes();
        JCoStructure jcoStructure = strut.getJcoStructure();            
        log.info("Uzupelnianie parametrow struktury " + structName);
        Iterator<String> paramNamesIter = paramNamesWithTypes.keySet().iterator();
        while( paramNamesIter.hasNext() ){
            String paramName = paramNamesIter.next();                        
            Object paramValue = parameters.get( paramName );
            if( paramValue != null ){
                log.info(paramName + "=" + paramValue.toString());
                jcoStructure.setValue( paramName, paramValue );
            }
        }   
        importParameters.put(structName, jcoStructure);
        log.info(jcoStructure.toString());
    }

    /**
     * Fills one table parameter with one row per input map, in list order, using the same field
     * filter as getJcoStructure. The table is stored in the map passed as importParameters, which
     * sendInvoice supplies as its tableParameters.
     */
    private static void getJcoTable( List<Map<String, Object>> itemDataParameters, Map<String, Object> importParameters, String tableName ) throws Exception {
        Table table = RFCSap.getTable(RFCSap.WF_INVOICE_CREATE, tableName);
        Map<String, String> paramNamesWithTypes = table.getTypes();
        JCoTable jcoTable = table.getJcoTable();            
        log.info("Uzupelnianie parametrow struktury " + tableName);
        int rowCounter = 0;
        for( Map<String, Object> oneMap : itemDataParameters ){
            // getTable returns the table with no rows, so for three input maps appendRow creates
            // rows 0, 1 and 2, and setRow(rowCounter) points the cursor at the row just added
            // before setValue writes into it.
            jcoTable.appendRow();
            jcoTable.setRow(rowCounter);
            Iterator<String> paramNamesIter = paramNamesWithTypes.keySet().iterator();
            while( paramNamesIter.hasNext() ){
                String paramName = paramNamesIter.next();
                // A key present with a null value is skipped like an absent one, leaving that
                // column at its JCo initial value for this row.
                if( oneMap.containsKey(paramName) ){
                    Object paramValue = oneMap.get( paramName );
                    if( paramValue != null ){
                        log.info(paramName + "=" + paramValue.toString());
                        jcoTable.setValue( paramName, paramValue );
                    }
                }                
            }      
            rowCounter++;      
        } 
        importParameters.put(tableName, jcoTable);
        log.info(table.toString());
    }

}
