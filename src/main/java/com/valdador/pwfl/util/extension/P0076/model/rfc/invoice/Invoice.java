/*
 * Models an invoice as header fields plus a list of InvoicePosition lines, and derives the
 * distinct non-empty document reference ids and transport/order ids from those lines. The
 * positions list starts empty and is shared by reference through its getter and setter. Both
 * set-building methods therefore read whatever a caller last added or assigned.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Invoice {

	private String id;
	private String businessUnit;
	private String currency;
	private BigDecimal exchangeRate;
	private String payer;
	private String principal;
	private Date invoiceDate;
	private BigDecimal netValue;
	private Address address;
	private String sendingChannel;
	private String creator;

	/**
	 * Starts as an empty list so the set methods and toString work on a new invoice. After
	 * setInvoicePositions(null), both set methods throw NullPointerException.
	 */
	private List<InvoicePosition> positions = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(String businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public BigDecimal getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(BigDecimal exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public String getPayer() {
		return payer;
	}

	public void setPayer(String payer) {
		this.payer = payer;
	}

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public BigDecimal getNetValue() {
		return netValue;
	}

	public void setNetValue(BigDecimal netValue) {
		this.netValue = netValue;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	/**
	 * Returns the stored list itself, so adding to the result adds positions to this invoice.
	 */
	public List<InvoicePosition> getInvoicePosition() {
		return positions;
	}

	public String getSendingChannel() {
		return sendingChannel;
	}

	public void setSendingChannel(String sendingChannel) {
		this.sendingChannel = sendingChannel;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Stores the given list reference as is, so later changes to that list show up here.
	 */
	public void setInvoicePositions(List<InvoicePosition> positions) {
		this.positions = positions;
	}

	/**
	 * Collects each position's reference id once and skips empty strings. A position whose id is
	 * null throws NullPointerException at length(). Example: ids "A", "", "A", "B" give the set
	 * {A, B}, in no fixed order.
	 */
	public Set<String> getDocumentReferenceIdSet() {
		Set<String> documentReferenceIdSet = new HashSet<>();
		for (InvoicePosition s : positions) {
			String receivedId = s.getDocumentReferenceId();
			if (receivedId.length() > 0) {
				documentReferenceIdSet.add(receivedId);
			}
		}
		return documentReferenceIdSet;
	}

	/**
	 * Applies the same rule as the reference id set, but to each position's transport/order id.
	 */
	public Set<String> getTransportIdOrderIdSet() {
		Set<String> transportIdOrderIdSet = new HashSet<>();
		for (InvoicePosition s : positions) {
			String receivedId = s.getTransportIdOrderId();
			if (receivedId.length() > 0) {
				transportIdOrderIdSet.add(receivedId);
			}
		}
		return transportIdOrderIdSet;
	}

	/**
	 * Positions are printed through the list's own toString, which calls InvoicePosition.toString
	 * for each line.
	 */
	@Override
	public String toString() {
		return "Invoice [id=" + id + ", businessUnit=" + businessUnit + ", currency=" + currency + ", exchangeRate="
				+ exchangeRate + ", payer=" + payer + ", principal=" + principal + ", invoiceDate=" + invoiceDate
				+ ", netValue=" + netValue + ", address=" + address + ", sendingChannel=" + sendingChannel
				+ ", creator=" + creator + ", positions=" + positions + "]";
	}

}
