/*
 * Holds one order header as mutable fields with getters and setters, plus a list of
 * ZamowieniePozycja entries for its positions. The header and its positions are linked only by
 * this list; nrZamowienia here is not copied into the positions, each of which carries its own
 * nrZamowienia.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Zamowienie {
	
	private String nrZamowienia;
	
	private String rodzajDokumentuZaopatrzeniowego;

	private String jednostkaGospodarcza;
	
	private BigDecimal wartoscNettoZamowieniaWWalucieZamowienia;
	
	private String numerKontaDostawcy;
	
	private String kodWaluty;
	
	/**
	 * kursWaluty is only stored; nothing here applies it to
	 * wartoscNettoZamowieniaWWalucieZamowienia or to the positions' amounts.
	 */
	private BigDecimal kursWaluty;
	
	private String kluczWarunkowPlatnosci;
	
	/**
	 * Starts as an empty ArrayList so getPozycje returns a usable list before setPozycje is
	 * called; setPozycje(null) removes that guarantee.
	 */
	private List<ZamowieniePozycja> pozycje = new ArrayList<ZamowieniePozycja>();

	public String getNrZamowienia() {
		return nrZamowienia;
	}

	public void setNrZamowienia(String nrZamowienia) {
		this.nrZamowienia = nrZamowienia;
	}

	public String getRodzajDokumentuZaopatrzeniowego() {
		return rodzajDokumentuZaopatrzeniowego;
	}

	public void setRodzajDokumentuZaopatrzeniowego(
			String rodzajDokumentuZaopatrzeniowego) {
		this.rodzajDokumentuZaopatrzeniowego = rodzajDokumentuZaopatrzeniowego;
	}

	public String getJednostkaGospodarcza() {
		return jednostkaGospodarcza;
	}

	public void setJednostkaGospodarcza(String jednostkaGospodarcza) {
		this.jednostkaGospodarcza = jednostkaGospodarcza;
	}

	public BigDecimal getWartoscNettoZamowieniaWWalucieZamowienia() {
		return wartoscNettoZamowieniaWWalucieZamowienia;
	}

	public void setWartoscNettoZamowieniaWWalucieZamowienia(
			BigDecimal wartoscNettoZamowieniaWWalucieZamowienia) {
		this.wartoscNettoZamowieniaWWalucieZamowienia = wartoscNettoZamowieniaWWalucieZamowienia;
	}

	public String getNumerKontaDostawcy() {
		return numerKontaDostawcy;
	}

	public void setNumerKontaDostawcy(String numerKontaDostawcy) {
		this.numerKontaDostawcy = numerKontaDostawcy;
	}

	public String getKodWaluty() {
		return kodWaluty;
	}

	public void setKodWaluty(String kodWaluty) {
		this.kodWaluty = kodWaluty;
	}

	public BigDecimal getKursWaluty() {
		return kursWaluty;
	}

	public void setKursWaluty(BigDecimal kursWaluty) {
		this.kursWaluty = kursWaluty;
	}

	public String getKluczWarunkowPlatnosci() {
		return kluczWarunkowPlatnosci;
	}

	public void setKluczWarunkowPlatnosci(String kluczWarunkowPlatnosci) {
		this.kluczWarunkowPlatnosci = kluczWarunkowPlatnosci;
	}

	/**
	 * Returns the live list, so callers add positions to this order by changing it directly.
	 */
	public List<ZamowieniePozycja> getPozycje() {
		return pozycje;
	}

	/**
	 * Stores the given list by reference rather than copying it.
	 */
	public void setPozycje(List<ZamowieniePozycja> pozycje) {
		this.pozycje = pozycje;
	}

	@Override
	public String toString() {
		// Leaves pozycje out, so printing an order shows only the header fields and none of its
		// positions.
		return "Zamowienie [nrZamowienia=" + nrZamowienia
				+ ", rodzajDokumentuZaopatrzeniowego="
				+ rodzajDokumentuZaopatrzeniowego + ", jednostkaGospodarcza="
				+ jednostkaGospodarcza
				+ ", wartoscNettoZamowieniaWWalucieZamowienia="
				+ wartoscNettoZamowieniaWWalucieZamowienia
				+ ", numerKontaDostawcy=" + numerKontaDostawcy + ", kodWaluty="
				+ kodWaluty + ", kursWaluty=" + kursWaluty
				+ ", kluczWarunkowPlatnosci=" + kluczWarunkowPlatnosci + "]";
	}
}
