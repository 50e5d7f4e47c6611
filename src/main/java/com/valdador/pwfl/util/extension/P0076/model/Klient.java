/*
 * JPA entity for the pm_st_klient table, holding a customer's name, tax number, address, group,
 * payment term, company, type and responsible person. Its identity combines three columns: nrsap,
 * spolka and typ. Apart from toString, the class has only getters and setters.
 */
package com.valdador.pwfl.util.extension.P0076.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="pm_st_klient")
public class Klient implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only nazwa and ulica declare a length of 1024; the other string columns use the persistence
	 * provider's default length.
	 */
	@Column(length=1024)
	private String nazwa;
	private String nip;
	/**
	 * The key columns are named explicitly in lower case, while the other fields map by their
	 * field names.
	 */
	@Id
	@Column(name="nrsap")
	private String nrSAP;
	private String miasto;
	private String kodPocztowy;
	@Column(length=1024)
	private String ulica;
	private String kraj;
	private String grupa;
	private String terminPlatnosci;
	@Id
	@Column(name="spolka")
	private String spolka;
	@Id
	@Column(name="typ")
	private String typ;
	private String osobaOdpowiedzialna;

	
	public String getNazwa() {
		return nazwa;
	}
	public void setNazwa(String nazwa) {
		this.nazwa = nazwa;
	}
	public String getNip() {
		return nip;
	}
	public void setNip(String nip) {
		this.nip = nip;
	}
	public String getNrSAP() {
		return nrSAP;
	}
	public void setNrSAP(String nrSAP) {
		this.nrSAP = nrSAP;
	}
	public String getMiasto() {
		return miasto;
	}
	public void setMiasto(String miasto) {
		this.miasto = miasto;
	}
	public String getKodPocztowy() {
		return kodPocztowy;
	}
	public void setKodPocztowy(String kodPocztowy) {
		this.kodPocztowy = kodPocztowy;
	}
	public String getUlica() {
		return ulica;
	}
	public void setUlica(String ulica) {
		this.ulica = ulica;
	}
	public String getKraj() {
		return kraj;
	}
	public void setKraj(String kraj) {
		this.kraj = kraj;
	}
	public String getGrupa() {
		return grupa;
	}
	public void setGrupa(String grupa) {
		this.grupa = grupa;
	}
	public String getTerminPlatnosci() {
		return terminPlatnosci;
	}
	public void setTerminPlatnosci(String terminPlatnosci) {
		this.terminPlatnosci = terminPlatnosci;
	}
	public String getSpolka() {
		return spolka;
	}
	public void setSpolka(String spolka) {
		this.spolka = spolka;
	}
	public String getTyp() {
		return typ;
	}
	public void setTyp(String typ) {
		this.typ = typ;
	}
	public String getOsobaOdpowiedzialna() {
		return osobaOdpowiedzialna;
	}
	public void setOsobaOdpowiedzialna(String osobaOdpowiedzialna) {
		this.osobaOdpowiedzialna = osobaOdpowiedzialna;
	}
	/**
	 * Every field is printed, with unset fields shown as the text "null".
	 */
	@Override
	public String toString() {
		return "Klient [nazwa=" + nazwa + ", nip=" + nip + ", nrSAP=" + nrSAP + ", miasto=" + miasto
				+ ", kodPocztowy=" + kodPocztowy + ", ulica=" + ulica + ", kraj=" + kraj + ", grupa=" + grupa
				+ ", terminPlatnosci=" + terminPlatnosci + ", spolka=" + spolka + ", typ=" + typ
				+ ", osobaOdpowiedzialna=" + osobaOdpowiedzialna + "]";
	}
}
