/*
 * Holds one line of a KwitLesny as eighteen independent fields: thirteen strings and five
 * BigDecimal values. Each field is set and read through plain accessors with no validation,
 * defaults or links between fields. Nothing here computes one value from another, so any agreement
 * between quantities, prices and totals is left to the code that fills the object.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc.kwitlesny;

import java.math.BigDecimal;

public class KwitLesnyPozycja {

	/**
	 * Position numbers are kept as strings, so leading zeros survive and comparisons are textual;
	 * for example, "10" sorts before "9".
	 */
	private String nrPozycjiDokumentuSd;
	private String nrDokumentuZaopatrzeniowego;
	private String nrPozycjiDokumentuZaopatrzeniowego;
	private String nrMaterialu;
	/**
	 * Each quantity has a separate unit field beside it, and no unit conversion happens in this
	 * class.
	 */
	private BigDecimal rzeczywistaIlosc;
	private String jednostkaSprzedazy;
	/**
	 * iloscZamowienia pairs with jednostkaMiaryZamowienia in the same way, so the two quantities
	 * may use different units.
	 */
	private BigDecimal iloscZamowienia;
	private String jednostkaMiaryZamowienia;
	private String nrOferty;
	private String nrGlownejUmowyZapotrzebowania;
	private String nrPozycjiNadrzUmowyRamowej;
	/**
	 * iloscDocelowa has no unit field of its own.
	 */
	private BigDecimal iloscDocelowa;
	/**
	 * The price and the gross value are independent BigDecimal fields; the class derives neither
	 * from the other or from a quantity. BigDecimal keeps the caller's scale, so 2.5 and 2.50 stay
	 * distinct under equals.
	 */
	private BigDecimal cenaNettoZDokumentuZaopatrzeniowego;
	private BigDecimal wartoscZamowieniaBrutto;
	/**
	 * Kept as an opaque code string; nothing here looks it up or applies it to the amounts.
	 */
	private String kodPodatkuVAT;
	/**
	 * nrDokMaterial, rokDokMaterial and nrPozycjiWDokMaterial are three separate strings, and no
	 * combined key is built from them here.
	 */
	private String nrDokMaterial;
	/**
	 * The year is a String, so it is neither parsed nor range-checked and may hold any text or
	 * null.
	 */
	private String rokDokMaterial;
	private String nrPozycjiWDokMaterial;

	public String getNrPozycjiDokumentuSd() {
		return nrPozycjiDokumentuSd;
	}

	public void setNrPozycjiDokumentuSd(String nrPozycjiDokumentuSd) {
		this.nrPozycjiDokumentuSd = nrPozycjiDokumentuSd;
	}

	public String getNrDokumentuZaopatrzeniowego() {
		return nrDokumentuZaopatrzeniowego;
	}

	public void setNrDokumentuZaopatrzeniowego(String nrDokumentuZaopatrzeniowego) {
		this.nrDokumentuZaopatrzeniowego = nrDokumentuZaopatrzeniowego;
	}

	public String getNrPozycjiDokumentuZaopatrzeniowego() {
		return nrPozycjiDokumentuZaopatrzeniowego;
	}

	public void setNrPozycjiDokumentuZaopatrzeniowego(String nrPozycjiDokumentuZaopatrzeniowego) {
		this.nrPozycjiDokumentuZaopatrzeniowego = nrPozycjiDokumentuZaopatrzeniowego;
	}

	public String getNrMaterialu() {
		return nrMaterialu;
	}

	public void setNrMaterialu(String nrMaterialu) {
		this.nrMaterialu = nrMaterialu;
	}

	public BigDecimal getRzeczywistaIlosc() {
		return rzeczywistaIlosc;
	}

	public void setRzeczywistaIlosc(BigDecimal rzeczywistaIlosc) {
		this.rzeczywistaIlosc = rzeczywistaIlosc;
	}

	public String getJednostkaSprzedazy() {
		return jednostkaSprzedazy;
	}

	public void setJednostkaSprzedazy(String jednostkaSprzedazy) {
		this.jednostkaSprzedazy = jednostkaSprzedazy;
	}

	public BigDecimal getIloscZamowienia() {
		return iloscZamowienia;
	}

	public void setIloscZamowienia(BigDecimal iloscZamowienia) {
		this.iloscZamowienia = iloscZamowienia;
	}

	public String getJednostkaMiaryZamowienia() {
		return jednostkaMiaryZamowienia;
	}

	public void setJednostkaMiaryZamowienia(String jednostkaMiaryZamowienia) {
		this.jednostkaMiaryZamowienia = jednostkaMiaryZamowienia;
	}

	public String getNrOferty() {
		return nrOferty;
	}

	public void setNrOferty(String nrOferty) {
		this.nrOferty = nrOferty;
	}

	public String getNrGlownejUmowyZapotrzebowania() {
		return nrGlownejUmowyZapotrzebowania;
	}

	public void setNrGlownejUmowyZapotrzebowania(String nrGlownejUmowyZapotrzebowania) {
		this.nrGlownejUmowyZapotrzebowania = nrGlownejUmowyZapotrzebowania;
	}

	public String getNrPozycjiNadrzUmowyRamowej() {
		return nrPozycjiNadrzUmowyRamowej;
	}

	public void setNrPozycjiNadrzUmowyRamowej(String nrPozycjiNadrzUmowyRamowej) {
		this.nrPozycjiNadrzUmowyRamowej = nrPozycjiNadrzUmowyRamowej;
	}

	public BigDecimal getIloscDocelowa() {
		return iloscDocelowa;
	}

	public void setIloscDocelowa(BigDecimal iloscDocelowa) {
		this.iloscDocelowa = iloscDocelowa;
	}

	public BigDecimal getCenaNettoZDokumentuZaopatrzeniowego() {
		return cenaNettoZDokumentuZaopatrzeniowego;
	}

	public void setCenaNettoZDokumentuZaopatrzeniowego(BigDecimal cenaNettoZDokumentuZaopatrzeniowego) {
		this.cenaNettoZDokumentuZaopatrzeniowego = cenaNettoZDokumentuZaopatrzeniowego;
	}

	public BigDecimal getWartoscZamowieniaBrutto() {
		return wartoscZamowieniaBrutto;
	}

	public void setWartoscZamowieniaBrutto(BigDecimal wartoscZamowieniaBrutto) {
		this.wartoscZamowieniaBrutto = wartoscZamowieniaBrutto;
	}

	public String getKodPodatkuVAT() {
		return kodPodatkuVAT;
	}

	public void setKodPodatkuVAT(String kodPodatkuVAT) {
		this.kodPodatkuVAT = kodPodatkuVAT;
	}

	public String getNrDokMaterial() {
		return nrDokMaterial;
	}

	public void setNrDokMaterial(String nrDokMaterial) {
		this.nrDokMaterial = nrDokMaterial;
	}

	public String getRokDokMaterial() {
		return rokDokMaterial;
	}

	public void setRokDokMaterial(String rokDokMaterial) {
		this.rokDokMaterial = rokDokMaterial;
	}

	public String getNrPozycjiWDokMaterial() {
		return nrPozycjiWDokMaterial;
	}

	public void setNrPozycjiWDokMaterial(String nrPozycjiWDokMaterial) {
		this.nrPozycjiWDokMaterial = nrPozycjiWDokMaterial;
	}

	/**
	 * Prints every field in declaration order after the class name. Null fields appear as "null"
	 * because string concatenation converts them.
	 */
	@Override
	public String toString() {
		return "KwitLesnyPozycja [nrPozycjiDokumentuSd=" + nrPozycjiDokumentuSd + ", nrDokumentuZaopatrzeniowego="
				+ nrDokumentuZaopatrzeniowego + ", nrPozycjiDokumentuZaopatrzeniowego="
				+ nrPozycjiDokumentuZaopatrzeniowego + ", nrMaterialu=" + nrMaterialu + ", rzeczywistaIlosc="
				+ rzeczywistaIlosc + ", jednostkaSprzedazy=" + jednostkaSprzedazy + ", iloscZamowienia="
				+ iloscZamowienia + ", jednostkaMiaryZamowienia=" + jednostkaMiaryZamowienia + ", nrOferty=" + nrOferty
				+ ", nrGlownejUmowyZapotrzebowania=" + nrGlownejUmowyZapotrzebowania + ", nrPozycjiNadrzUmowyRamowej="
				+ nrPozycjiNadrzUmowyRamowej + ", iloscDocelowa=" + iloscDocelowa
				+ ", cenaNettoZDokumentuZaopatrzeniowego=" + cenaNettoZDokumentuZaopatrzeniowego
				+ ", wartoscZamowieniaBrutto=" + wartoscZamowieniaBrutto + ", kodPodatkuVAT=" + kodPodatkuVAT
				+ ", nrDokMaterial=" + nrDokMaterial + ", rokDokMaterial=" + rokDokMaterial + ", nrPozycjiWDokMaterial="
				+ nrPozycjiWDokMaterial + "]";
	}

}
