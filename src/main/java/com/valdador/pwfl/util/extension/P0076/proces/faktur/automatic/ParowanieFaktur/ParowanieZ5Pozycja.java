/*
 * Holds one pairing position keyed by numerZamowienia: the linked ZamowieniePozycja, a new net
 * value, invoice-side quantity, net value, unit and net price, a matching status, and the quantity
 * linked in the PZ module. The constructor zeroes the numeric totals and gives the status an empty
 * string. zamowieniePozycja, jednostkaMiaryFaktura and cenaNettoFaktura stay null until they are
 * set. Accessors store values as given, except setNowaWartoscNetto, which normalises the scale.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ParowanieFaktur;

import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.ZamowieniePozycja;
import com.valdador.pwfl.util.extension.P0076.model.status.PositionMatchingStatus;

import java.math.BigDecimal;

class ParowanieZ5Pozycja {
	private String numerZamowienia;
	private ZamowieniePozycja zamowieniePozycja;
	private BigDecimal nowaWartoscNetto;
	
	/**
	 * Has no setter; changes go through the instance returned by
	 * getStatusRozbieznosciPozycjiFaktury, which stays the same for the object's lifetime.
	 */
	private PositionMatchingStatus statusRozbieznosciPozycjiFaktury;	
	private BigDecimal iloscFaktura;
	private BigDecimal wartoscNettoFaktura;
	private String jednostkaMiaryFaktura;
	private BigDecimal cenaNettoFaktura;
	
	/**
	 * Pole to przechowuje informację o sumarycznej ilosci pozycji podłączonej w module Potwierdz Zamówienia
	 * dla danego numeru zamówienia i pozycji
	 */
	private BigDecimal iloscPodlaczonaWModulePZ;
	
	ParowanieZ5Pozycja(String numerZamowienia){
		this.numerZamowienia=numerZamowienia;
		nowaWartoscNetto=BigDecimal.ZERO;
		wartoscNettoFaktura=BigDecimal.ZERO;
		iloscFaktura=BigDecimal.ZERO;
		//ilosc podlaczona w module PZ
		iloscPodlaczonaWModulePZ=BigDecimal.ZERO;
		statusRozbieznosciPozycjiFaktury=new PositionMatchingStatus();
		statusRozbieznosciPozycjiFaktury.setStatus("");
	}

	public ZamowieniePozycja getZamowieniePozycja() {
		return zamowieniePozycja;
	}

	public void setZamowieniePozycja(ZamowieniePozycja zamowieniePozycja) {
		this.zamowieniePozycja = zamowieniePozycja;
	}

	public BigDecimal getNowaWartoscNetto() {
		return nowaWartoscNetto;
	}

	public void setNowaWartoscNetto(BigDecimal nowaWartoscNetto) {
		// stripTrailingZeros drops scale, so 12.50 is stored as 12.5 and 100.00 as 1E+2. compareTo
		// still sees the two forms as equal, but equals against the unstripped value does not, and
		// a null argument throws NullPointerException.
		this.nowaWartoscNetto = nowaWartoscNetto.stripTrailingZeros();
	}

	public String getNumerZamowienia() {
		return numerZamowienia;
	}

	public void setNumerZamowienia(String numerZamowienia) {
		this.numerZamowienia = numerZamowienia;
	}

	PositionMatchingStatus getStatusRozbieznosciPozycjiFaktury() {
		return statusRozbieznosciPozycjiFaktury;
	}

	public BigDecimal getIloscFaktura() {
		return iloscFaktura;
	}

	public void setIloscFaktura(BigDecimal iloscFaktura) {
		// Stored without stripping, so unlike nowaWartoscNetto this value keeps the caller's
		// scale.
		this.iloscFaktura=iloscFaktura;
	}

	public BigDecimal getWartoscNettoFaktura() {
		return wartoscNettoFaktura;
	}

	public void setWartoscNettoFaktura(BigDecimal wartoscNettoFaktura) {
		this.wartoscNettoFaktura=wartoscNettoFaktura;
	}

	public String getJednostkaMiaryFaktura() {
		return jednostkaMiaryFaktura;
	}

	public void setJednostkaMiaryFaktura(String jednostkaMiaryFaktura) {
		this.jednostkaMiaryFaktura=jednostkaMiaryFaktura;
	}

	public BigDecimal getCenaNettoFaktura() {
		return cenaNettoFaktura;
	}

	public void setCenaNettoFaktura(BigDecimal cenaNettoFaktura) {
		this.cenaNettoFaktura=cenaNettoFaktura;
	}

	/**
	 * Metoda zwróci ilosc podłączoną w module PZ do danej pozycji
	 * @return the iloscPodlaczonaWModulePZ
	 */
	protected BigDecimal getIloscPodlaczonaWModulePZ() {
		return iloscPodlaczonaWModulePZ;
	}

	/**
	 * Metoda ustawi przechowywaną wartość iloscPodlaczonaWModulePZ
	 * @param iloscPodlaczonaWModulePZ the iloscPodlaczonaWModulePZ to set
	 */
	protected void setIloscPodlaczonaWModulePZ(BigDecimal iloscPodlaczonaWModulePZ) {
		this.iloscPodlaczonaWModulePZ = iloscPodlaczonaWModulePZ;
	}

}
