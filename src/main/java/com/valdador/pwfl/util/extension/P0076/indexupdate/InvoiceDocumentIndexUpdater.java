/*
 * Binds the base updater to the "Faktury sprzedaży" class keyed by "Numer faktury" and maps its 23
 * index names to values. The values come from invoice fields, transport data and
 * AdditionalDataGetter or PayerAddressGetter lookups. Transport positions are ignored, so the
 * related customer id set passed to the mapping is always empty.
 */
package com.valdador.pwfl.util.extension.P0076.indexupdate;

import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.Invoice;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.Transport;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.TransportPozycja;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.DateFormatUtils;

public class InvoiceDocumentIndexUpdater extends DocumentIndexUpdater {

	// class index attributes. To add a new one please remember to update names
	// list.
	private final static String CLASSNAME = "Faktury sprzedaży";
	private final static String KEYINDEXNAME = "Numer faktury";

	private final static String INDEX1NAME = "Jednostka gospodarcza";
	private final static String INDEX2NAME = "Waluta";
	private final static String INDEX3NAME = "Kurs waluty";
	private final static String INDEX4NAME = "Płatnik";
	private final static String INDEX5NAME = "Zleceniodawca";
	private final static String INDEX6NAME = "Data faktury";
	private final static String INDEX7NAME = "Wartość netto dokumentu";
	private final static String INDEX8NAME = "Stawka podatku VAT";
	private final static String INDEX9NAME = "Nr zlecenia transportowego";
	private final static String INDEX10NAME = "Nr BL";
	private final static String INDEX11NAME = "Nr CMR";
	private final static String INDEX12NAME = "Data sprzedaży";
	private final static String INDEX13NAME = "Nr faktury zakupu";
	private final static String INDEX14NAME = "Nazwa zleceniodawcy";
	private final static String INDEX15NAME = "NIP płatnika";
	private final static String INDEX16NAME = "NIP zleceniodawcy";
	private final static String INDEX17NAME = "Nazwa płatnika";
	private final static String INDEX18NAME = "Nazwa adresata";
	private final static String INDEX19NAME = "Adres";
	private final static String INDEX20NAME = "Kod pocztowy";
	private final static String INDEX21NAME = "Miejscowość";
	private final static String INDEX22NAME = "Kraj";
	private final static String INDEX23NAME = "Osoba rejestrująca";
	/**
	 * Array order sets the order in which indexes are filtered and filled. A constant left out of
	 * the array is never filled, even if mapRelevantIndex has a case for it.
	 */
	private final static String[] INDEXESNAMES;

	static {
		INDEXESNAMES = new String[] {INDEX1NAME, INDEX2NAME, INDEX3NAME, INDEX4NAME, INDEX5NAME, INDEX6NAME, INDEX7NAME, INDEX8NAME, INDEX9NAME, INDEX10NAME, INDEX11NAME, INDEX12NAME, INDEX13NAME,
				INDEX14NAME, INDEX15NAME, INDEX16NAME, INDEX17NAME, INDEX18NAME, INDEX19NAME, INDEX20NAME, INDEX21NAME, INDEX22NAME, INDEX23NAME};
	}

	public InvoiceDocumentIndexUpdater() {
		super(CLASSNAME, KEYINDEXNAME, INDEXESNAMES);
	}

	@Override
	protected Object mapRelevantIndex(String indexName, String invoiceKey,
			Invoice invoice, Transport transport, Object currentValue,
			Map<String, Customer> customerRegister,
			Set<String> customersIdsRelatedToDocument)
			throws Exception {
		// Case labels must equal the array entries exactly. The default case throws
		// IllegalArgumentException, which the base class logs before skipping that index.
		switch (indexName) {
			case INDEX1NAME:
				return invoice.getBusinessUnit();
			case INDEX2NAME:
				return invoice.getCurrency();
			case INDEX3NAME:
				// A null exchange rate throws NullPointerException here, which skips just this
				// index; the same applies to the net value below.
				return invoice.getExchangeRate().doubleValue();
			case INDEX4NAME:
				return invoice.getPayer();
			case INDEX5NAME:
				return invoice.getPrincipal();
			case INDEX6NAME:
				// Stored as text in yyyy-MM-dd form. INDEX12NAME below stores the same invoice
				// date in the same form.
				return DateFormatUtils.format(invoice.getInvoiceDate(),
						"yyyy-MM-dd");
			case INDEX7NAME:
				return invoice.getNetValue().doubleValue();
			case INDEX8NAME:
				// Built from the transport's VAT code with column names "kod" and "opis".
				return new AdditionalDataGetter("pm_st_podatek").getSingleClientDataFromDataBase("kod", transport.getKodPodatkuVAT(), "opis");
			case INDEX9NAME:
				// Appends the invoice's transport order ids to any value already present,
				// comma-separated.
				return mergeValues((String) currentValue,
						invoice.getTransportIdOrderIdSet(), ',');
			case INDEX10NAME:
				return mergeValues((String) currentValue,
						invoice.getDocumentReferenceIdSet(), ',');
			// Uses the same document reference set as INDEX10NAME, so both indexes receive the
			// same joined value.
			case INDEX11NAME:
				return mergeValues((String) currentValue,
						invoice.getDocumentReferenceIdSet(), ',');
			case INDEX12NAME:
				return DateFormatUtils.format(invoice.getInvoiceDate(),
						"yyyy-MM-dd");
			case INDEX13NAME:
				// Always set to an empty string.
				return "";
			case INDEX14NAME:
				// Cases 14 to 17 differ only in the lookup key and the returned column: principal
				// for 14 and 16, payer for 15 and 17, "nazwa" for 14 and 17, "nip" for 15 and 16.
				return new AdditionalDataGetter("pm_st_klient").getSingleClientDataFromDataBaseByType("nrsap", invoice.getPrincipal(), "nazwa", "O", "typ");
			case INDEX15NAME:
				return new AdditionalDataGetter("pm_st_klient").getSingleClientDataFromDataBaseByType("nrsap", invoice.getPayer(), "nip", "O", "typ");
			case INDEX16NAME:
				return new AdditionalDataGetter("pm_st_klient").getSingleClientDataFromDataBaseByType("nrsap", invoice.getPrincipal(), "nip", "O", "typ");
			case INDEX17NAME:
				return new AdditionalDataGetter("pm_st_klient").getSingleClientDataFromDataBaseByType("nrsap", invoice.getPayer(), "nazwa", "O", "typ");
			case INDEX18NAME:
				// Each address case builds its own PayerAddressGetter from the invoice, so five
				// getters are created per document.
				return new PayerAddressGetter(invoice).getPayerDataByColumnID("nazwa_fsp");
			case INDEX19NAME:
				return new PayerAddressGetter(invoice).getPayerDataByColumnID("adres_fsp");
			case INDEX20NAME:
				return new PayerAddressGetter(invoice).getPayerDataByColumnID("kod_pocztowy_fsp");
			case INDEX21NAME:
				return new PayerAddressGetter(invoice).getPayerDataByColumnID("miejscowosc_fsp");
			case INDEX22NAME:
				return new PayerAddressGetter(invoice).getPayerDataByColumnID("kraj_fsp");
			case INDEX23NAME:
				return invoice.getCreator();
			default:
				throw new IllegalArgumentException(
						"Invoice index doesn't exist.");
		}
	}

	@Override
	protected Set<String> findRelatedCustomersIdsFromTransport(
			String key, List<TransportPozycja> pozycje) {
		// The key and positions are ignored. Because the base class still calls
		// transport.getPozycje(), transport must be non-null anyway.
		return Collections.emptySet();
	}

}
