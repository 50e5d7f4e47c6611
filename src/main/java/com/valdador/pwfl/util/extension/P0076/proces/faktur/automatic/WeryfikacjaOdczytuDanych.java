/*
 * Checks the data read from an invoice and sets odczyt_danych_status in the process context.
 * execute loads the context and fills blank fields with defaults for the invoice type from
 * pm_st_domyslne_wartosci. It then asks RequiredDataVeryfier about the header and table data and
 * chooses between complete data, duplicate or missing data. Defaults are applied before the
 * checks, so a default can turn incomplete data into complete data. The updated context is written
 * back, and any exception is logged and rethrown.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.RequiredDataVeryfier;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

public class WeryfikacjaOdczytuDanych {

	private static Logger log = Logger.getLogger(WeryfikacjaOdczytuDanych.class);
	
	public static final String typZmiennejPola ="F";
	public static final String typZmiennejTabeli ="T";
	

	public static void execute(AppParameter Trans, AppParameter ActivityId, AppParameter ProcessId) throws Exception 
	{
		log.debug("*** WeryfikacjaOdczytuDanych application ***");
		String processId = (String) ProcessId.the_value;
		Map<String, Object>processContextMap= null;
		try {
			ProcessService processService = ServiceFactory.getProcessService();
			processContextMap = processService.getProcessContext(processId);


			//pobranie typu faktury -> wykorzystywane do zwrócenia prawidłowych nagłówków tabeli pozycji
			String typFaktury = (String) processContextMap.get("typ_faktury");			
			log.debug("typFaktury: "+ typFaktury);

			// Must run before the verifier calls so that default values count as filled fields.
			setDefaultData(typFaktury, processContextMap);

			boolean isEmptyHeaderVariable = RequiredDataVeryfier.checkInvoiceHeaderData(processContextMap);
			boolean isEmptyTableVariable = RequiredDataVeryfier.checkInvoiceTableData(processContextMap, typFaktury);

			// The process is loaded with its definition so that the definition id can be passed to
			// the duplicate check.
			com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, new String[] { "processDefinition" });
			String processDefId = process.getProcessDefinition().getProcessDefinitionId();
			
			String nrBarcode = (String) processContextMap.get("nr_barcode");
			String nIP = (String) processContextMap.get("nip_sprzedawcy");
			String nrFaktury = (String) processContextMap.get("nr_faktury");
			String dataWystawieniaFaktury = (String) processContextMap.get("data_wystawienia_faktur");
                        
                        String duplicateState = (String) processContextMap.get("odczyt_danych_status");
                        
                        // A missing odczyt_danych_status is treated as not yet set. A
                        // status already equal to "DUPLIKAT" is left unchanged.
                        if(!"DUPLIKAT".equals(duplicateState))
                        {
                            // Complete only when both checks return false; either one returning
                            // true leads to the duplicate check.
                            if(!isEmptyHeaderVariable && !isEmptyTableVariable) {
				processContextMap.put("odczyt_danych_status", "DANE KOMPLETNE");
                            }
                            else
                            {
                                // With incomplete data, the status becomes "DUPLIKAT" only if
                                // another invoice has the same barcode, or the same seller NIP,
                                // invoice number and issue date; otherwise "BRAK DANYCH".
                                if(StartProcesu.checkDuplicates(processId, processDefId, nrBarcode, nIP, nrFaktury, dataWystawieniaFaktury))
				{
                                    processContextMap.put("odczyt_danych_status", "DUPLIKAT");
                                }
                                else 
                                {
                                    processContextMap.put("odczyt_danych_status", "BRAK DANYCH");
                                }
                            }
                        }
			
			
			if (processService!=null){
				processService.setProcessContext(processId, processContextMap);
				log.info("Wprowadzono zmiany dla zmiennych na formularzu");
			}

		}catch(Exception e){
			log.error(e.getMessage(), e);
		    throw e; 
		}
	}


	/**
	 * Replaces only keys already present in the context whose value is null, empty or whitespace;
	 * defaults for absent keys are never added. If two rows share an id, the first non-blank
	 * default wins, because the value is no longer blank when the second row is reached.
	 */
	private static void setDefaultData(String typFaktury, Map<String,Object> processContextMap){

		String query = "SELECT id_zmiennej, wartosc FROM pm_st_domyslne_wartosci WHERE typ_faktury = :typ_faktury";
		SQLBuilder builder = new SQLBuilder(query);

		builder.addScalar("id_zmiennej", StandardBasicTypes.STRING);
		builder.addScalar("wartosc", StandardBasicTypes.STRING);

		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		// A null typFaktury binds NULL, and "typ_faktury = NULL" matches no rows in SQL, so no
		// defaults are applied.
		hmWhereCondition.put("typ_faktury", typFaktury);

				builder.setParameters(hmWhereCondition);

				SQLFinder finder = FinderFactory.getSQLFinder();
				List<Map<String,Object>> listOfMaps = finder.find(builder);

				log.debug("uzupelnianie wartosciami domyslnymi");
				for (Map<String, Object> row:listOfMaps) {
					String id = (String) row.get("id_zmiennej");
					if(processContextMap.containsKey(id)) {
						// Context values for these ids are cast to String, so a non-String value
						// stored under a listed id throws ClassCastException.
						String valueFromContext = (String) processContextMap.get(id);
						if (StringUtils.isBlank(valueFromContext)) {
							String wartosc = (String) row.get("wartosc");
							log.debug("ustawiono domyslna wartosc " + wartosc + " dla zmiennej o id: " + id);
							processContextMap.put(id, wartosc);

						}
					}

				}

	}
}
