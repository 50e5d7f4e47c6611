/*
 * Fetches one invoice from SAP through the Z_GET_FAKTURA RFC and maps it into an Invoice.
 * RfcBapiManager is asked for both the export fields and the T_POSITIONS table. The E_HEADER
 * structure fills the invoice header, each table row becomes an InvoicePosition, and the E_ADDRESS
 * structure becomes the invoice Address. Connection properties come from RFCSap.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import com.sap.conn.jco.JCoStructure;
import com.valdador.pwfl.util.extension.P0076.model.rfc.Response;
import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.Address;
import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.Invoice;
import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.InvoicePosition;
import com.valdador.pwfl.util.extension.P0076.rfc.RfcBapiManager.TYPE;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RFCGetInvoice {

	public static final Logger log = LoggerFactory.getLogger(RFCGetInvoice.class);

	/**
	 * Returns null when SAP gives no response, no fields or no position rows. On any exception it
	 * logs the error and returns whatever Invoice was built up to that point.
	 */
	public static Invoice getInvoice(String idInvoice) {

		Properties connectProperties = null;
		Invoice invoice = new Invoice();
		try {
			connectProperties = RFCSap.getConnectionProperties();
			Map<String, Object> importParameters = new HashMap<>();
			importParameters.put("I_VBELN", idInvoice);

			Response results = RfcBapiManager.useBAPIWithDestinationDataProvider(connectProperties,
					RFCSap.SAP_DESTINATION_NAME, "Z_GET_FAKTURA", TYPE.BOTH, "T_POSITIONS", importParameters, null,
					null);

			// An invoice that has a header but no position rows is treated the same as a missing
			// invoice and yields null.
			if (results == null || results.getFields().isEmpty() || results.getTable().isEmpty()) {
				return null;
			}

			Map<String, Object> i = results.getFields();

			// Header values are read with JCo's typed getters, so amounts arrive as BigDecimal and
			// FKDAT arrives as a Date.
			JCoStructure header = (JCoStructure) i.get("E_HEADER");
			String bukrs = header.getString("BUKRS");
			String waerk = header.getString("WAERK");
			BigDecimal kurrf = header.getBigDecimal("KURRF");
			String kunrg = header.getString("KUNRG");
			String kunag = header.getString("KUNAG");
			Date fkdat = header.getDate("FKDAT");
			BigDecimal netwr = header.getBigDecimal("NETWR");
			String ernam = header.getString("ERNAM");

			invoice.setId(idInvoice);
			invoice.setBusinessUnit(bukrs);
			invoice.setCurrency(waerk);
			invoice.setExchangeRate(kurrf);
			invoice.setPayer(kunrg);
			invoice.setPrincipal(kunag);
			invoice.setInvoiceDate(fkdat);
			invoice.setNetValue(netwr);
			invoice.setCreator(ernam);

			// tworzenie listy pozycji
			for (Map<String, Object> iPos : results.getTable()) {
				// Each table row is a map keyed by column name. The casts expect the listed
				// columns as strings, except NETWR, which is expected as a BigDecimal.
				InvoicePosition invoicePosition = new InvoicePosition();
				invoicePosition.setPositionId((String) iPos.get("POSNR"));
				invoicePosition.setDocumentReferenceId((String) iPos.get("VGBEL"));
				invoicePosition.setDocumentReferencePosition((String) iPos.get("VGPOS"));
				invoicePosition.setDocumentReferenceType((String) iPos.get("VGTYP"));
				invoicePosition.setTransportIdOrderId((String) iPos.get("TKNUM"));
				invoicePosition.setCustomIndex((String) iPos.get("MATNR"));
				invoicePosition.setNetPositionValue((BigDecimal) iPos.get("NETWR"));
				invoice.getInvoicePosition().add(invoicePosition);
			}

			// adres
			JCoStructure address = (JCoStructure) i.get("E_ADDRESS");
			String name1 = address.getString("NAME1");
			String name2 = address.getString("NAME2");
			String name3 = address.getString("NAME3");
			String name4 = address.getString("NAME4");

			String stras = address.getString("STRAS");
			String strs2 = address.getString("STRS2");

			String pstlz = address.getString("PSTLZ");
			String ort01 = address.getString("ORT01");
			String ort02 = address.getString("ORT02");

			String land1 = address.getString("LAND1");
			Address invoiceAddress = new Address();
			// The name, street and town parts are joined with no separator, so NAME1 "Firma" and
			// NAME2 "Sp" give "FirmaSp".
			invoiceAddress.setNazwaAdresata(name1 + name2 + name3 + name4);
			invoiceAddress.setAdres(stras + strs2);
			invoiceAddress.setKodPocztowy(pstlz);
			invoiceAddress.setMiejscowosc(ort01 + ort02);
			invoiceAddress.setKraj(land1);
			invoice.setAddress(invoiceAddress);

			log.debug("Invoice: " + invoice);

		} catch (Exception e) {
			// Failures are only logged, so the caller receives an Invoice object instead of an
			// exception and cannot tell a failed call from a partly filled result.
			log.error("", e);
		}

		return invoice;
	}

}
