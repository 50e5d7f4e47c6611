/*
 * Carries a fiscal year and a document number as one result pair. The year is a boxed Integer and
 * may stay null.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc.invoice;

public class InvoiceResponse {

	private Integer fiscalYear;
	private String documentNumber;

	public Integer getFiscalYear() {
		return fiscalYear;
	}

	public void setFiscalYear(Integer fiscalYear) {
		this.fiscalYear = fiscalYear;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(String documentNumber) {
		this.documentNumber = documentNumber;
	}
	
}
