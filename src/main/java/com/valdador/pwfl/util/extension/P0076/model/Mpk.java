/*
 * JPA entity for the pm_st_mpk table, keyed by the single string column mpk, with two further
 * string columns mpk_opis and wlasciciel mapped by their field names. Unlike the other entities
 * shown, it does not implement Serializable.
 */
package com.valdador.pwfl.util.extension.P0076.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="pm_st_mpk")
public class Mpk {

	@Id
	private String mpk;
	private String mpk_opis;
	private String wlasciciel;
	
	public String getMpk() {
		return mpk;
	}

	public void setMpk(String mpk) {
		this.mpk = mpk;
	}

	public String getMpk_opis() {
		return mpk_opis;
	}

	public void setMpk_opis(String mpk_opis) {
		this.mpk_opis = mpk_opis;
	}

	public String getWlasciciel() {
		return wlasciciel;
	}

	public void setWlasciciel(String wlasciciel) {
		this.wlasciciel = wlasciciel;
	}

	@Override
	public String toString() {
		return "Mpk [mpk=" + mpk + ", mpk_opis=" + mpk_opis + ", wlasciciel=" + wlasciciel + "]";
	}

}
