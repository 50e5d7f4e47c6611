/*
 * Holds one transport record as mutable fields plus a list of TransportPozycja entries, filled
 * through setters and read back through getters. The only derived value is getOdbiorcySet, which
 * walks the positions list and collects the distinct non-empty odbiorca strings. toString prints
 * every field including the positions, which List.toString renders through each
 * TransportPozycja.toString. No field is validated, so any of them may be null until it is set.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc.transport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Transport {
	
	private String numerTransportu;
	
	private String numerSpedytora;
	
	/**
	 * Both BigDecimal amounts keep exact decimal values; equals on them compares scale too, so 2.0
	 * and 2.00 differ, while compareTo treats them as equal.
	 */
	private BigDecimal kwotaPodatkuWWaluciePozycjiKosztowFrachtu;
	
	private BigDecimal wartoscNettoWWaluciePozycjiKosztowFrachtu;
	
	private String walutaPozycjiKosztowFrachu;
	
	private Date dataZaladunku;
	
	private String miejsceZaladunku;
	
	private String kodPodatkuVAT;
	
	private String oznaczenieDlaReferencji;

	/**
	 * Starts as an empty ArrayList so getPozycje and getOdbiorcySet work before setPozycje is
	 * called.
	 */
	private List<TransportPozycja> pozycje = new ArrayList<TransportPozycja>();

	public String getNumerSpedytora() {
		return numerSpedytora;
	}

	public void setNumerSpedytora(String numerSpedytora) {
		this.numerSpedytora = numerSpedytora;
	}

	public BigDecimal getKwotaPodatkuWWaluciePozycjiKosztowFrachtu() {
		return kwotaPodatkuWWaluciePozycjiKosztowFrachtu;
	}

	public void setKwotaPodatkuWWaluciePozycjiKosztowFrachtu(
			BigDecimal kwotaPodatkuWWaluciePozycjiKosztowFrachtu) {
		this.kwotaPodatkuWWaluciePozycjiKosztowFrachtu = kwotaPodatkuWWaluciePozycjiKosztowFrachtu;
	}

	public BigDecimal getWartoscNettoWWaluciePozycjiKosztowFrachtu() {
		return wartoscNettoWWaluciePozycjiKosztowFrachtu;
	}

	public void setWartoscNettoWWaluciePozycjiKosztowFrachtu(
			BigDecimal wartoscNettoWWaluciePozycjiKosztowFrachtu) {
		this.wartoscNettoWWaluciePozycjiKosztowFrachtu = wartoscNettoWWaluciePozycjiKosztowFrachtu;
	}

	public String getWalutaPozycjiKosztowFrachu() {
		return walutaPozycjiKosztowFrachu;
	}

	public void setWalutaPozycjiKosztowFrachu(String walutaPozycjiKosztowFrachu) {
		this.walutaPozycjiKosztowFrachu = walutaPozycjiKosztowFrachu;
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes this transport directly.
	 */
	public List<TransportPozycja> getPozycje() {
		return pozycje;
	}

	public Date getDataZaladunku() {
		return dataZaladunku;
	}

	public void setDataZaladunku(Date dataZaladunku) {
		this.dataZaladunku = dataZaladunku;
	}

	public String getMiejsceZaladunku() {
		return miejsceZaladunku;
	}

	public void setMiejsceZaladunku(String miejsceZaladunku) {
		this.miejsceZaladunku = miejsceZaladunku;
	}

	public String getKodPodatkuVAT() {
		return kodPodatkuVAT;
	}

	public void setKodPodatkuVAT(String kodPodatkuVAT) {
		this.kodPodatkuVAT = kodPodatkuVAT;
	}

	/**
	 * Keeps the caller's list by reference, so later changes to it show up here; passing null
	 * makes getOdbiorcySet throw NullPointerException.
	 */
	public void setPozycje(List<TransportPozycja> pozycje) {
		this.pozycje = pozycje;
	}

	/**
	 * Iteracja po tabeli pozycji transportu i zbudowanie z niej listy odbiorcow.
	 */
	public Set<String> getOdbiorcySet(){
		// A HashSet collapses duplicates and has no defined order; for positions with odbiorca
		// "A", "", "A", "B" the result holds just "A" and "B".
		Set<String> odbiorcySet = new HashSet<String>();
		
		for (TransportPozycja trPozycja : pozycje){
			String odbiorcaId = trPozycja.getOdbiorca();
			// Empty strings are skipped, but a null odbiorca throws NullPointerException on
			// length(), so each position needs a non-null value here.
			if (odbiorcaId.length() > 0){
				odbiorcySet.add(odbiorcaId);
			}
		}
		
		return odbiorcySet;
	}

	public String getNumerTransportu() {
		return numerTransportu;
	}

	public void setNumerTransportu(String numerTransportu) {
		this.numerTransportu = numerTransportu;
	}

	public String getOznaczenieDlaReferencji() {
		return oznaczenieDlaReferencji;
	}

	public void setOznaczenieDlaReferencji(String oznaczenieDlaReferencji) {
		this.oznaczenieDlaReferencji = oznaczenieDlaReferencji;
	}

	@Override
	public String toString() {
		return "Transport [numerTransportu=" + numerTransportu
				+ ", numerSpedytora=" + numerSpedytora
				+ ", kwotaPodatkuWWaluciePozycjiKosztowFrachtu="
				+ kwotaPodatkuWWaluciePozycjiKosztowFrachtu
				+ ", wartoscNettoWWaluciePozycjiKosztowFrachtu="
				+ wartoscNettoWWaluciePozycjiKosztowFrachtu
				+ ", walutaPozycjiKosztowFrachu=" + walutaPozycjiKosztowFrachu
				+ ", dataZaladunku=" + dataZaladunku + ", miejsceZaladunku="
				+ miejsceZaladunku + ", kodPodatkuVAT=" + kodPodatkuVAT
				+ ", oznaczenieDlaReferencji=" + oznaczenieDlaReferencji
				+ ", pozycje=" + pozycje + "]";
	}
}
