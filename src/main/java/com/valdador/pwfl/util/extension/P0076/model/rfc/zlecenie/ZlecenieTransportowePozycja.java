/*
 * Holds four text values and one date for a single item, each written through its setter and read
 * back through its getter with no checks, so any of them may be null until set; toString joins all
 * five into one bracketed line for logging.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc.zlecenie;

import java.util.Date;

public class ZlecenieTransportowePozycja {

	private String numerTransportu;
	private String numerSpedytora;
	private String rodzajTransportu;
	private String nrDokumentuSD;
	/**
	 * The Date is stored and returned as the same reference, so a caller that later changes the
	 * object it passed in or got back also changes the value held here.
	 */
	private Date aktualnaDataPoczatkuTransportu;
	
	public String getNumerTransportu() {
		return numerTransportu;
	}

	public void setNumerTransportu(String numerTransportu) {
		this.numerTransportu = numerTransportu;
	}

	public String getNumerSpedytora() {
		return numerSpedytora;
	}

	public void setNumerSpedytora(String numerSpedytora) {
		this.numerSpedytora = numerSpedytora;
	}

	public String getRodzajTransportu() {
		return rodzajTransportu;
	}

	public void setRodzajTransportu(String rodzajTransportu) {
		this.rodzajTransportu = rodzajTransportu;
	}

	public String getNrDokumentuSD() {
		return nrDokumentuSD;
	}

	public void setNrDokumentuSD(String nrDokumentuSD) {
		this.nrDokumentuSD = nrDokumentuSD;
	}

	public Date getAktualnaDataPoczatkuTransportu() {
		return aktualnaDataPoczatkuTransportu;
	}

	public void setAktualnaDataPoczatkuTransportu(Date aktualnaDataPoczatkuTransportu) {
		this.aktualnaDataPoczatkuTransportu = aktualnaDataPoczatkuTransportu;
	}

	@Override
	public String toString() {
		return "ZlecenieTransportowePozycja [numerTransportu=" + numerTransportu + ", numerSpedytora=" + numerSpedytora
				+ ", rodzajTransportu=" + rodzajTransportu + ", nrDokumentuSD=" + nrDokumentuSD
				+ ", aktualnaDataPoczatkuTransportu=" + aktualnaDataPoczatkuTransportu + "]";
	}
	
}
