/*
 * Maps rows of table pm_st_warunki_platnosci to objects through JPA, keyed by kod; the other four
 * text fields persist as columns with plain getters and setters, and toString joins all five for
 * logging.
 */
package com.valdador.pwfl.util.extension.P0076.model.slowniki;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Klasa typu encja
 */

@Entity
@Table(name = "pm_st_warunki_platnosci")
public class WarunekPlatnosci {

	/**
	 * Pola klasy
	 */
	@Id
	private String kod;
	
	/**
	 * The 70-character limit only describes the column to JPA; setOpis does not check the length.
	 */
	@Column(length = 70)
	private String opis;
	
	private String termKod;
	
	/**
	 * Kept as text, so nothing here checks that it holds a number.
	 */
	private String iloscDni;
	
	private String typWarunku;
	
	public String getKod() {
		return kod;
	}

	public void setKod(String kod) {
		this.kod = kod;
	}

	public String getOpis() {
		return opis;
	}

	public void setOpis(String opis) {
		this.opis = opis;
	}

	public String getTermKod() {
		return termKod;
	}

	public void setTermKod(String termKod) {
		this.termKod = termKod;
	}

	public String getIloscDni() {
		return iloscDni;
	}

	public void setIloscDni(String iloscDni) {
		this.iloscDni = iloscDni;
	}

	public String getTypWarunku() {
		return typWarunku;
	}

	public void setTypWarunku(String typWarunku) {
		this.typWarunku = typWarunku;
	}

	@Override
	public String toString() {
		return "WarunekPlatnosci [kod=" + kod + ", opis=" + opis + ", termKod=" + termKod
				+ ", iloscDni=" + iloscDni + ", typWarunku=" + typWarunku + "]";
	}
	
}
