/*
 * Carries one position of a transport as plain mutable fields, with a getter and setter for each
 * and a toString listing them all. Transport keeps these in its pozycje list and reads getOdbiorca
 * when building its set of odbiorca values. Nothing here checks or derives values, so every field
 * stays null until its setter is called.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc.transport;

import java.math.BigDecimal;
import java.util.Date;

public class TransportPozycja {
	
	private String dostawa;
	
	/**
	 * The net value and tax amount are separate BigDecimal fields; they are not summed or checked
	 * against each other here, and kodWaluty is stored beside them as a plain string.
	 */
	private BigDecimal wartoscNettoWWalucieDokumentu;
	
	private BigDecimal kwotaPodatkuWWalucieDokumentu;
	
	private String kodWaluty;
	
	/**
	 * Transport.getOdbiorcySet calls length() on this value, so leaving it null makes that method
	 * throw, while an empty string simply keeps the position out of the set.
	 */
	private String odbiorca;
	
	/**
	 * Date fields hold the caller's mutable java.util.Date object itself; changing that object
	 * after setDataDostawy also changes what this position returns.
	 */
	private Date dataDostawy;
	
	private String kodPodatkuVat;
	
	private String numerPozycji;
	
	private String jednostkaMiary;
	
	private String numerDokumentuZaopatrzeniowego;
	
	private String numerPozycjiDokumentuZaopatrzeniowego;
	
	/**
	 * odleglosc is a bare BigDecimal; jednostkaOdleglosci is kept separately and nothing here ties
	 * or converts the two.
	 */
	private BigDecimal odleglosc;
	
	private String jednostkaOdleglosci;
	
	private Date dataDokumentuZaopatrzeniowego;

	public String getDostawa() {
		return dostawa;
	}

	public void setDostawa(String dostawa) {
		this.dostawa = dostawa;
	}

	public BigDecimal getWartoscNettoWWalucieDokumentu() {
		return wartoscNettoWWalucieDokumentu;
	}

	public void setWartoscNettoWWalucieDokumentu(
			BigDecimal wartoscNettoWWalucieDokumentu) {
		this.wartoscNettoWWalucieDokumentu = wartoscNettoWWalucieDokumentu;
	}

	public BigDecimal getKwotaPodatkuWWalucieDokumentu() {
		return kwotaPodatkuWWalucieDokumentu;
	}

	public void setKwotaPodatkuWWalucieDokumentu(
			BigDecimal kwotaPodatkuWWalucieDokumentu) {
		this.kwotaPodatkuWWalucieDokumentu = kwotaPodatkuWWalucieDokumentu;
	}

	public String getKodWaluty() {
		return kodWaluty;
	}

	public void setKodWaluty(String kodWaluty) {
		this.kodWaluty = kodWaluty;
	}

	public String getOdbiorca() {
		return odbiorca;
	}

	public void setOdbiorca(String odbiorca) {
		this.odbiorca = odbiorca;
	}

	public Date getDataDostawy() {
		return dataDostawy;
	}

	public void setDataDostawy(Date dataDostawy) {
		this.dataDostawy = dataDostawy;
	}

	public String getKodPodatkuVat() {
		return kodPodatkuVat;
	}

	public void setKodPodatkuVat(String kodPodatkuVat) {
		this.kodPodatkuVat = kodPodatkuVat;
	}

	public String getNumerPozycji() {
		return numerPozycji;
	}

	public void setNumerPozycji(String numerPozycji) {
		this.numerPozycji = numerPozycji;
	}

	public String getJednostkaMiary() {
		return jednostkaMiary;
	}

	public void setJednostkaMiary(String jednostkaMiary) {
		this.jednostkaMiary = jednostkaMiary;
	}

	public String getNumerDokumentuZaopatrzeniowego() {
		return numerDokumentuZaopatrzeniowego;
	}

	public void setNumerDokumentuZaopatrzeniowego(
			String numerDokumentuZaopatrzeniowego) {
		this.numerDokumentuZaopatrzeniowego = numerDokumentuZaopatrzeniowego;
	}

	public String getNumerPozycjiDokumentuZaopatrzeniowego() {
		return numerPozycjiDokumentuZaopatrzeniowego;
	}

	public void setNumerPozycjiDokumentuZaopatrzeniowego(
			String numerPozycjiDokumentuZaopatrzeniowego) {
		this.numerPozycjiDokumentuZaopatrzeniowego = numerPozycjiDokumentuZaopatrzeniowego;
	}

	public Date getDataDokumentuZaopatrzeniowego() {
		return dataDokumentuZaopatrzeniowego;
	}

	/**
	 * The parameter is stored in dataDokumentuZaopatrzeniowego, the same field the getter above
	 * returns and toString prints.
	 */
	public void setDataDokumentuZaopatrzeniowego(Date rokDokumentuZaopatrzeniowego) {
		this.dataDokumentuZaopatrzeniowego = rokDokumentuZaopatrzeniowego;
	}

	public BigDecimal getOdleglosc() {
		return odleglosc;
	}

	public void setOdleglosc(BigDecimal odleglosc) {
		this.odleglosc = odleglosc;
	}

	public String getJednostkaOdleglosci() {
		return jednostkaOdleglosci;
	}

	public void setJednostkaOdleglosci(String jednostkaOdleglosci) {
		this.jednostkaOdleglosci = jednostkaOdleglosci;
	}

	@Override
	public String toString() {
		// Null fields appear as the text null because string concatenation converts them that way,
		// and Dates print through Date.toString.
		return "TransportPozycja [dostawa=" + dostawa
				+ ", wartoscNettoWWalucieDokumentu="
				+ wartoscNettoWWalucieDokumentu
				+ ", kwotaPodatkuWWalucieDokumentu="
				+ kwotaPodatkuWWalucieDokumentu + ", kodWaluty=" + kodWaluty
				+ ", odbiorca=" + odbiorca + ", dataDostawy=" + dataDostawy
				+ ", kodPodatkuVat=" + kodPodatkuVat + ", numerPozycji="
				+ numerPozycji + ", jednostkaMiary=" + jednostkaMiary
				+ ", numerDokumentuZaopatrzeniowego="
				+ numerDokumentuZaopatrzeniowego
				+ ", numerPozycjiDokumentuZaopatrzeniowego="
				+ numerPozycjiDokumentuZaopatrzeniowego + ", odleglosc="
				+ odleglosc + ", jednostkaOdleglosci=" + jednostkaOdleglosci
				+ ", dataDokumentuZaopatrzeniowego="
				+ dataDokumentuZaopatrzeniowego + "]";
	}

}
