/*
 * Groups header values with a list of KwitLesnyPozycja lines. Every value is set and read through
 * plain accessors with no checks.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc.kwitlesny;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KwitLesny {

	private String nrKwitu;
	private Date data;
	private String dostawa;
	private String dostawca;
	private String waluta;
	private String wolumenTyp;
	/**
	 * Stored with whatever scale the caller passes; nothing here rounds it or ties it to
	 * wolumenTyp.
	 */
	private BigDecimal wolumen;
	/**
	 * Begins empty, so getPozycje returns null only after setPozycje(null). The getter returns the
	 * stored list itself, and the setter keeps the given reference.
	 */
	private List<KwitLesnyPozycja> pozycje = new ArrayList<>();

	public Date getData() {
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public String getDostawa() {
		return dostawa;
	}

	public void setDostawa(String dostawa) {
		this.dostawa = dostawa;
	}

	public String getDostawca() {
		return dostawca;
	}

	public void setDostawca(String dostawca) {
		this.dostawca = dostawca;
	}

	public String getWaluta() {
		return waluta;
	}

	public void setWaluta(String waluta) {
		this.waluta = waluta;
	}

	public String getWolumenTyp() {
		return wolumenTyp;
	}

	public void setWolumenTyp(String wolumenTyp) {
		this.wolumenTyp = wolumenTyp;
	}

	public BigDecimal getWolumen() {
		return wolumen;
	}

	public void setWolumen(BigDecimal wolumen) {
		this.wolumen = wolumen;
	}

	public List<KwitLesnyPozycja> getPozycje() {
		return pozycje;
	}

	public void setPozycje(List<KwitLesnyPozycja> pozycje) {
		this.pozycje = pozycje;
	}

	public String getNrKwitu() {
		return nrKwitu;
	}

	public void setNrKwitu(String nrKwitu) {
		this.nrKwitu = nrKwitu;
	}

	/**
	 * Lists every header field but not pozycje, so the lines never appear in this output.
	 */
	@Override
	public String toString() {
		return "KwitLesny [nrKwitu=" + nrKwitu + ", data=" + data + ", dostawa=" + dostawa + ", dostawca=" + dostawca
				+ ", waluta=" + waluta + ", wolumenTyp=" + wolumenTyp + ", wolumen=" + wolumen + "]";
	}

}
