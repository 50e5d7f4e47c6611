/*
 * Plain holder of two strings with unchecked getters and setters and a toString that prints both;
 * each is null until its setter runs.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc;

public class ZlecenieWewnetrzne { //ZW

	private String opis;
	private String odpowiedzialny;

	public String getOpis() {
		return opis;
	}

	public void setOpis(String opis) {
		this.opis = opis;
	}

	public String getOdpowiedzialny() {
		return odpowiedzialny;
	}

	public void setOdpowiedzialny(String odpowiedzialny) {
		this.odpowiedzialny = odpowiedzialny;
	}

	@Override
	public String toString() {
		return "ZlecenieWewnetrzne [opis=" + opis + ", odpowiedzialny=" + odpowiedzialny + "]";
	}
	
}
