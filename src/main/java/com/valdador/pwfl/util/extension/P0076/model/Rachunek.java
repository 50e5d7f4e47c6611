/*
 * JPA entity for the pm_st_rachunek table, describing a bank account. Its identity combines four
 * columns: IBAN, account number, supplier number and corporate group id. BankNumber, Location and
 * TypKonta are plain columns mapped by their field names.
 */
package com.valdador.pwfl.util.extension.P0076.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="pm_st_rachunek")
public class Rachunek implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Each key column is named explicitly, so renaming these fields does not change the table
	 * mapping; the three unannotated fields would change.
	 */
	@Id
	@Column(name="IBAN")
	private String IBAN;
	@Id
	@Column(name="account_number")
	private String AccountNumber;
	@Id
	@Column(name="suppliernumber")
	private String SupplierNumber;
	@Id
	@Column(name="corporategroupid")
	private String CorporateGroupID;
	private String BankNumber;
	private String Location;
	private String TypKonta;
	
	public String getIBAN() {
		return IBAN;
	}
	/**
	 * The assignment needs no "this" because the field IBAN and the parameter iBAN differ in case,
	 * so the name refers to the field.
	 */
	public void setIBAN(String iBAN) {
		IBAN = iBAN;
	}
	public String getAccountNumber() {
		return AccountNumber;
	}
	public void setAccountNumber(String accountNumber) {
		AccountNumber = accountNumber;
	}
	public String getBankNumber() {
		return BankNumber;
	}
	public void setBankNumber(String bankNumber) {
		BankNumber = bankNumber;
	}
	public String getCorporateGroupID() {
		return CorporateGroupID;
	}
	public void setCorporateGroupID(String corporateGroupID) {
		CorporateGroupID = corporateGroupID;
	}
	public String getLocation() {
		return Location;
	}
	public void setLocation(String location) {
		Location = location;
	}
	public String getSupplierNumber() {
		return SupplierNumber;
	}
	public void setSupplierNumber(String supplierNumber) {
		SupplierNumber = supplierNumber;
	}
	public String getTypKonta() {
		return TypKonta;
	}
	public void setTypKonta(String typKonta) {
		TypKonta = typKonta;
	}
	/**
	 * Static accessor exposing the serialization version constant, 1.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	@Override
	public String toString() {
		return "Rachunek [IBAN=" + IBAN + ", AccountNumber=" + AccountNumber + ", BankNumber=" + BankNumber
				+ ", CorporateGroupID=" + CorporateGroupID + ", Location=" + Location + ", SupplierNumber="
				+ SupplierNumber + ", TypKonta=" + TypKonta + "]";
	}

}
