/*
 * Holds the data of one pairing position keyed by numerKwitu: material document references,
 * receipt-side quantity, price and gross values, and invoice-side quantity, net value, price and a
 * matching status. The constructor fills every other field with an empty string, zero or a fresh
 * status object. The package-private getters and setters only read and replace fields, with no
 * checks or arithmetic.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ParowanieFaktur;

import com.valdador.pwfl.util.extension.P0076.model.status.PositionMatchingStatus;

import java.math.BigDecimal;

class ParowanieZ4Pozycja {
	/**
	 * The only field taken from the constructor; a null argument is kept as is.
	 */
	String numerKwitu;
	String nrPozycjiWDokumencieMaterialowym;
	String nrDokumentuMaterialowego;
	/**
	 * Starts at zero and is kept apart from wartoscBruttoKwit; nothing here derives one value from
	 * the other.
	 */
	BigDecimal nowaWartoscBruttoKwit;
	
	BigDecimal iloscZamowieniaKwit;
	BigDecimal cenaKwit;
	BigDecimal wartoscBruttoKwit;
	
	/**
	 * Created in the constructor and never replaced, since there is no setter; the status is
	 * changed through the object the getter returns.
	 */
	PositionMatchingStatus statusRozbieznosciPozycjiFaktury;
	BigDecimal iloscFaktura;
	BigDecimal wartoscNettoFaktura;
	BigDecimal cenaFaktura;
	
	/**
	 * None of the numeric fields starts null, so callers may do BigDecimal arithmetic on them
	 * right after construction.
	 */
	public ParowanieZ4Pozycja(String numerKwitu){
		this.numerKwitu=numerKwitu;
		
		nrPozycjiWDokumencieMaterialowym="";
		nrDokumentuMaterialowego="";
		nowaWartoscBruttoKwit=BigDecimal.ZERO;
		
		iloscZamowieniaKwit=BigDecimal.ZERO;
		cenaKwit=BigDecimal.ZERO;
		wartoscBruttoKwit=BigDecimal.ZERO;
		
		statusRozbieznosciPozycjiFaktury=new PositionMatchingStatus();
		statusRozbieznosciPozycjiFaktury.setStatus("");
		iloscFaktura=BigDecimal.ZERO;
		wartoscNettoFaktura=BigDecimal.ZERO;
		cenaFaktura=BigDecimal.ZERO;
	}

	String getNumerKwitu() {
		return numerKwitu;
	}

	void setNumerKwitu(String numerKwitu) {
		this.numerKwitu = numerKwitu;
	}

	String getNrPozycjiWDokumencieMaterialowym() {
		return nrPozycjiWDokumencieMaterialowym;
	}

	void setNrPozycjiWDokumencieMaterialowym(
			String nrPozycjiWDokumencieMaterialowym) {
		this.nrPozycjiWDokumencieMaterialowym = nrPozycjiWDokumencieMaterialowym;
	}

	String getNrDokumentuMaterialowego() {
		return nrDokumentuMaterialowego;
	}

	void setNrDokumentuMaterialowego(String nrDokumentuMaterialowego) {
		this.nrDokumentuMaterialowego = nrDokumentuMaterialowego;
	}

	BigDecimal getNowaWartoscBruttoKwit() {
		return nowaWartoscBruttoKwit;
	}

	void setNowaWartoscBruttoKwit(BigDecimal nowaWartoscBruttoKwit) {
		this.nowaWartoscBruttoKwit = nowaWartoscBruttoKwit;
	}

	BigDecimal getIloscZamowieniaKwit() {
		return iloscZamowieniaKwit;
	}

	void setIloscZamowieniaKwit(BigDecimal iloscZamowieniaKwit) {
		this.iloscZamowieniaKwit = iloscZamowieniaKwit;
	}

	BigDecimal getCenaKwit() {
		return cenaKwit;
	}

	void setCenaKwit(BigDecimal cenaKwit) {
		this.cenaKwit = cenaKwit;
	}

	BigDecimal getWartoscBruttoKwit() {
		return wartoscBruttoKwit;
	}

	void setWartoscBruttoKwit(BigDecimal wartoscBruttoKwit) {
		this.wartoscBruttoKwit = wartoscBruttoKwit;
	}

	/**
	 * Returns the same instance each time, so a change made through one caller's reference is seen
	 * by every other caller.
	 */
	PositionMatchingStatus getStatusRozbieznosciPozycjiFaktury() {
		return statusRozbieznosciPozycjiFaktury;
	}

	
	BigDecimal getIloscFaktura() {
		return iloscFaktura;
	}

	void setIloscFaktura(BigDecimal iloscFaktura) {
		this.iloscFaktura = iloscFaktura;
	}

	BigDecimal getWartoscNettoFaktura() {
		return wartoscNettoFaktura;
	}

	void setWartoscNettoFaktura(BigDecimal wartoscNettoFaktura) {
		this.wartoscNettoFaktura = wartoscNettoFaktura;
	}

	BigDecimal getCenaFaktura() {
		return cenaFaktura;
	}

	void setCenaFaktura(BigDecimal cenaFaktura) {
		this.cenaFaktura = cenaFaktura;
	}
}
