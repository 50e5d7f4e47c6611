/*
 * Calls the function named by RFCSap.Z_SET_VATDATE, passing exportParameters where sendInvoice
 * passes its import structures and no tables, and returns the SUBRC value the call reports. Any
 * failure other than SapReturnException is logged and reduced to TRANSFER_ERROR. Callers therefore
 * get the same number whether the call failed or the function itself returned 9.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import com.valdador.pwfl.util.extension.P0076.model.rfc.Response;
import com.valdador.pwfl.util.extension.P0076.rfc.exception.SapReturnException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class RFCSendTaxDate{
    private static Logger log = Logger.getLogger(RFCSendTaxDate.class);
    
    /**
     * Default result, kept when the call fails, returns no fields or returns no SUBRC.
     */
    private static Integer TRANSFER_ERROR = 9;
      
    // Z_SET_VATDATE
    public static Integer sendTaxDate(
                                            Map<String, Object> exportParameters, 
                                            Map<String, Object> addressDataParameters,
                                            List<Map<String, Object>> itemDataParameters,
                                            List<Map<String, Object>> accountingDataParameters,
                                            List<Map<String, Object>> taxDataParameters,
                                            List<Map<String, Object>> glAccountDataParameters,
                                            List<Map<String, Object>> materialDataParameters,
                                            List<Map<String, Object>> withTaxDataParameters,
                                            List<Map<String, Object>> vendorItemSplitDataParameters
                                            ) throws SapReturnException {        
        Properties connectProperties = null;           
        Integer response = RFCSendTaxDate.TRANSFER_ERROR;
        try{            
            connectProperties = RFCSap.getConnectionProperties();
                                                            
            Response results = null;
            Set<String> whatToGet = new HashSet<String>();
            whatToGet.add( "SUBRC" );            
            results = RfcBapiManager.useBAPIWithDestinationDataProvider(connectProperties, RFCSap.SAP_DESTINATION_NAME, RFCSap.Z_SET_VATDATE, RfcBapiManager.TYPE.FIELDS, null, exportParameters, null, whatToGet );                    
            // The thrown Exception is caught by the general catch below, so an empty result ends
            // as TRANSFER_ERROR.
            if( results == null || results.getFields().isEmpty() ){
                throw new Exception("Nie otrzymano wynikow wykonania funkcji " + RFCSap.Z_SET_VATDATE);
            }
            else{
                Map<String, Object> oneResult = results.getFields();
                // The cast expects an Integer; any other type throws ClassCastException, which is
                // logged and also leaves TRANSFER_ERROR as the result.
                Integer SUBRC = (Integer) oneResult.get("SUBRC");                
                if( SUBRC != null ){
                    response = SUBRC;
                }
                else{
                    log.warn("Nie odebrano parametru SUBRC");
                }                
                log.info("SUBRC=" + SUBRC );                
            }
        }
        catch (SapReturnException e) {
            throw e;
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }                
        return response;
	}
}
