/*
 * Plain holder of four string fields with unchecked getters and setters; no constructor sets them,
 * so each is null until its setter runs.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc;

public class ElementPSP {

	private String id;
	private String opis;
	private String odpowiedzialneMpk;
	private String idProjekt;

	public String getOpis() {
		return opis;
	}

	public void setOpis(String opis) {
		this.opis = opis;
	}

	public String getOdpowiedzialneMpk() {
		return odpowiedzialneMpk;
	}

	public void setOdpowiedzialneMpk(String odpowiedzialneMpk) {
		this.odpowiedzialneMpk = odpowiedzialneMpk;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIdProjekt() {
		return idProjekt;
	}

	public void setIdProjekt(String idProjekt) {
		this.idProjekt = idProjekt;
	}

	/**
	 * The label printed for idProjekt is idProjektu, so log output names it differently from the
	 * field.
	 */
	@Override
	public String toString() {
		return "ElementPSP [id=" + id + ", opis=" + opis + ", odpowiedzialneMpk=" + odpowiedzialneMpk
				+ ", idProjektu=" + idProjekt + "]";
	}
	
}
