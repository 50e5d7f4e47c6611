/*
 * Looks up payer address fields and attachment recipients for an invoice. Both public methods find
 * the payer's NIP and name in the client data (DATA_TABLE_NAME) by the payer id and type "O". They
 * then search the contractor data (ADDRESS_TABLE_NAME) first by NIP plus the NAME column and,
 * failing that, by NIP plus company name. getPayerDataByColumnID falls back to the invoice's own
 * address when the lookup is skipped or finds nothing. getUserLoginsIfAttachment turns a
 * comma-separated executor list into existing user logins. An instance holds only the invoice and
 * repeats the lookups on every call.
 */
package com.valdador.pwfl.util.extension.P0076.indexupdate;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.Invoice;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PayerAddressGetter {
	
	private static final String SEPARATOR_LOGIN = ";";
	private static final String SENDING_CHANNEL_TYPE = "Fizyczny";
	protected static final String DATA_TABLE_NAME = "pm_st_klient";
	private static final String SAP_COLUMN_ID = "nrsap";
	private static final String SEARCH_COLUMN_ID_NIP = "nip";
	private static final String SEARCH_COLUMN_ID_NAME = "nazwa";
	private static final String SEARCH_COLUMN_ID_TYPE = "typ";
	protected static final String ADDRESS_TABLE_NAME = "pm_st_kontrahent";
	private static final String SEARCH_ADDRESS_COLUMN_ID_COMPANY_NAME = "nazwa_firmy";
	private static final String SEARCH_ADDRESS_COLUMN_ID_NIP = "nip";
	/**
	 * These five ids name the columns requested from the contractor data and are the only ids
	 * getInvoiceAddressValue accepts; NAME also serves as a search column in condition 1.
	 */
	protected static final String NAME = "nazwa_fsp";
	protected static final String ADDRESS = "adres_fsp";
	protected static final String POSTAL_CODE = "kod_pocztowy_fsp";
	protected static final String LOCATION = "miejscowosc_fsp";
	protected static final String COUNTRY = "kraj_fsp";
	private static final String ATTACHMENT = "zalacznik_fsp";
	private static final String EXECUTOR = "wykonawca";
	private static final String ATTACHMENT_OK_STATE = "TAK";
	
	private Invoice invoice;
	
	public PayerAddressGetter(final Invoice invoice) {
		this.invoice = invoice;
	}
	
	/**
	 * Returns the first non-blank value from three sources: the contractor data (only for the
	 * "Fizyczny" channel and only when both NIP and name were found), then the matching invoice
	 * address field, then "". The sending channel must be non-null. An unknown columnID throws
	 * IllegalArgumentException only when the contractor lookup has not already returned. Example:
	 * for an invoice on any other channel, ADDRESS returns invoice.getAddress().getAdres() if that
	 * is not blank, else "".
	 */
	public String getPayerDataByColumnID(final String columnID) {
		String defReturnValue = "";
		if (invoice.getSendingChannel().contentEquals(SENDING_CHANNEL_TYPE)) {
			

		    String result = "";
			AdditionalDataGetter additionalDataForNIPAndName = new AdditionalDataGetter(DATA_TABLE_NAME) ;
			Map<String, String> dataToSearch = new HashMap<>();
			dataToSearch.put(SAP_COLUMN_ID, invoice.getPayer());
			dataToSearch.put(SEARCH_COLUMN_ID_TYPE, OutgoingCorespondenceSettings.CUSTOMER_TYPE);
		    
			String[] resultColumnIDs = {SEARCH_COLUMN_ID_NIP, SEARCH_COLUMN_ID_NAME};
			Map<String, String> resultMap = additionalDataForNIPAndName.getClientDataFromDataBaseByColumnIDs(dataToSearch , resultColumnIDs);
			if (resultMap != null) {
				final String payerNIP = resultMap.get(SEARCH_COLUMN_ID_NIP);
				final String payerName = resultMap.get(SEARCH_COLUMN_ID_NAME);
				if (!StringUtils.isBlank(payerNIP) && !StringUtils.isBlank(payerName)) {
					//Condition no. 1
					AdditionalDataGetter additionalDataForAddressData = new AdditionalDataGetter(ADDRESS_TABLE_NAME) ;
					Map<String, String> dataToSearchMapCond1 = new HashMap<>();
					dataToSearchMapCond1.put(SEARCH_COLUMN_ID_NIP , payerNIP);
					dataToSearchMapCond1.put(NAME , payerName);
					// Condition 1 matches on NIP and the NAME column; a blank result, including no
					// match, moves on to condition 2 with the company name column.
					result = additionalDataForAddressData.getSingleClientDataFromDataBaseByColumnIDs(dataToSearchMapCond1 , columnID);
					if (StringUtils.isBlank(result)) {
						//Condition no. 2
						Map<String, String> dataToSearchMapCond2 = new HashMap<>();
						dataToSearchMapCond2.put(SEARCH_COLUMN_ID_NIP , payerNIP);
						dataToSearchMapCond2.put(SEARCH_ADDRESS_COLUMN_ID_COMPANY_NAME , payerName);
						result = additionalDataForAddressData.getSingleClientDataFromDataBaseByColumnIDs(dataToSearchMapCond2 , columnID);
					}
					if (!StringUtils.isBlank(result)) {
						return result;
					}
				}
			}
		}
		String value = getInvoiceAddressValue(columnID);
		if (!StringUtils.isBlank(value)) {
			return value;
		}
		return defReturnValue;
	}
	
	/**
	 * Returns executor logins joined by ";" only when contractor data is found, its attachment
	 * flag equals "TAK" ignoring case, the channel is "Fizyczny" and executors are present;
	 * otherwise it returns "". Unlike getPayerDataByColumnID, the contractor search runs
	 * regardless of channel and even when the NIP or name is blank.
	 */
	public String getUserLoginsIfAttachment() {
		String result = "";
		Map<String, String> clientDataMap = null;
		
		AdditionalDataGetter additionalDataForNIPAndName = new AdditionalDataGetter(DATA_TABLE_NAME) ;
		String payerNIP = additionalDataForNIPAndName.getSingleClientDataFromDataBaseByType(SAP_COLUMN_ID, invoice.getPayer(), SEARCH_COLUMN_ID_NIP, OutgoingCorespondenceSettings.CUSTOMER_TYPE, SEARCH_COLUMN_ID_TYPE);
		String payerName = additionalDataForNIPAndName.getSingleClientDataFromDataBaseByType(SAP_COLUMN_ID, invoice.getPayer(), SEARCH_COLUMN_ID_NAME, OutgoingCorespondenceSettings.CUSTOMER_TYPE, SEARCH_COLUMN_ID_TYPE);
		
		String[] resultColumnsIds = {ATTACHMENT, EXECUTOR};
		AdditionalDataGetter additionalDataForAddressData = new AdditionalDataGetter(ADDRESS_TABLE_NAME) ;
		Map<String, String> dataToSearchMapCond1 = new HashMap<>();
		dataToSearchMapCond1.put(SEARCH_COLUMN_ID_NIP , payerNIP);
		dataToSearchMapCond1.put(NAME , payerName);
		clientDataMap = additionalDataForAddressData.getClientDataFromDataBaseByColumnIDs(dataToSearchMapCond1 , resultColumnsIds);
		// Condition 2 runs only when condition 1 returned no map at all, not when it returned a
		// map with empty values.
		if (clientDataMap == null) {
			//Condition no. 2
			Map<String, String> dataToSearchMapCond2 = new HashMap<>();
			dataToSearchMapCond2.put(SEARCH_COLUMN_ID_NIP , payerNIP);
			dataToSearchMapCond2.put(SEARCH_ADDRESS_COLUMN_ID_COMPANY_NAME , payerName);
			clientDataMap = additionalDataForAddressData.getClientDataFromDataBaseByColumnIDs(dataToSearchMapCond2 , resultColumnsIds);
		}
		
		if(clientDataMap != null) {
			String attachmentState = clientDataMap.get(ATTACHMENT);
			String executors = clientDataMap.get(EXECUTOR);
			if(!StringUtils.isBlank(attachmentState) && attachmentState.equalsIgnoreCase(ATTACHMENT_OK_STATE) 
					&& invoice.getSendingChannel().contentEquals(SENDING_CHANNEL_TYPE)
					&& executors != null) {
				// All whitespace is stripped and the list is split on commas.
				final String[] executorList = StringUtils.split(executors.replaceAll("\\s", ""), ",");
				UserFinder uf = FinderFactory.getUserFinder();
				// Example: executors " abc, def,,xyz " become "abc,def,,xyz" and split into abc,
				// def and xyz, since StringUtils.split drops empty tokens. Names with no matching
				// user are skipped, so if only abc and xyz exist the result is "abc;xyz".
				for(String executor : executorList) {
					User user = uf.findByUserName(executor);
					if(user != null) {
						// The user name stored on the found user is appended, not the raw token.
						result += user.getUserName() + SEPARATOR_LOGIN; 
					}
				}
				//Remove last separator
				if (result.endsWith(SEPARATOR_LOGIN)) {
					// Drops the trailing ";" left by the loop; when no user was found the result
					// stays "".
					result = result.substring(0, result.length()-1);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Maps each of the five column ids to the matching field of the invoice's address, which must
	 * be non-null for these cases.
	 */
	private String getInvoiceAddressValue(final String columnID) {
			switch (columnID) {
				case NAME:
					return invoice.getAddress().getNazwaAdresata();
				case ADDRESS:
					return invoice.getAddress().getAdres();
				case POSTAL_CODE:
					return invoice.getAddress().getKodPocztowy();
				case LOCATION:
					return invoice.getAddress().getMiejscowosc();
				case COUNTRY:
					return invoice.getAddress().getKraj();
				default:
					throw new IllegalArgumentException("Column id [" + columnID + "] doesn't exist!");
			}
	}
}
