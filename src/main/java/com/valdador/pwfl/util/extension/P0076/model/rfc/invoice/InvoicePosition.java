/*
 * Holds one invoice line: its own id, the id, position and type of the document it refers to, a
 * transport/order id, an index and a net value, all set and read through plain accessors.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc.invoice;

import java.math.BigDecimal;

public class InvoicePosition {
	
	private String positionId;
	/**
	 * Invoice.getDocumentReferenceIdSet calls length() on this value, so it must be non-null, with
	 * an empty string when there is no reference.
	 */
	private String documentReferenceId;
	private String documentReferencePosition;
	private String documentReferenceType;
	/**
	 * Invoice.getTransportIdOrderIdSet reads this value the same way, so the same non-null rule
	 * applies.
	 */
	private String transportIdOrderId;
	private String customIndex;
	private BigDecimal netPositionValue;
	
	public String getPositionId() {
		return positionId;
	}
	public void setPositionId(String positionId) {
		this.positionId = positionId;
	}
	public String getDocumentReferenceId() {
		return documentReferenceId;
	}
	public void setDocumentReferenceId(String documentReferenceId) {
		this.documentReferenceId = documentReferenceId;
	}
	public void setDocumentReferencePosition(String documentReferencePosition) {
		this.documentReferencePosition = documentReferencePosition;
	}
	public String getDocumentReferencePosition() {
		return documentReferencePosition;
	}
	
	public void setDocumentReferenceType(String documentReferenceType) {
		this.documentReferenceType = documentReferenceType;
	}
	
	public String getDocumentReferenceType() {
		return documentReferenceType;
	}
		
	public void setTransportIdOrderId(String transportIdOrderId) {
		this.transportIdOrderId = transportIdOrderId;
	}
	
	public String getTransportIdOrderId() {
		return transportIdOrderId;
	}
	
	public void setCustomIndex(String customIndex) {
		this.customIndex = customIndex;
	}
	
	public String getCustomIndex() {
		return customIndex;
	}
	
	public void setNetPositionValue(BigDecimal netPositionValue) {
		this.netPositionValue = netPositionValue;
	}
	
	public BigDecimal getNetPositionValue() {
		return netPositionValue;
	}
	
	/**
	 * The output starts with a space and has no class name, and its labels differ from the field
	 * names. Invoice.toString embeds it once for each line.
	 */
	@Override
	public String toString() {
		return " [nr pozycji=" + positionId + ", numer dok. ref.=" + documentReferenceId + ", pozycja dok. ref.="
				+ documentReferencePosition + ", typ dok. ref.=" + documentReferenceType + ", nr transp/zlec. transp.="
				+ transportIdOrderId + ", indeks w firmie=" + customIndex + ", wartość netto pozycji=" + netPositionValue
				+ "]";
	}
		
}
