/*
 * JPA entity mapped to table pm_st_zamowienie_pozycje_podlaczone, holding one row of order
 * position data: order number and position, material numbers, connected quantity, unit, net price
 * and value, VAT code and material document references. It is a plain holder in which each field
 * has a getter and setter that read or write it without checks, and toString prints every field.
 */
package com.valdador.pwfl.util.extension.P0076.model.pz;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_st_zamowienie_pozycje_podlaczone")
public class PzZamowieniePozycja implements Serializable {

	/**
	 * Serialization version; a serialized instance is read back only when this number matches that
	 * of the class that wrote it.
	 */
	private static final long serialVersionUID = 1L;

	@Id
	private String processId;

	@Id
	private String id;

	/**
	 * dostawa is part of the key and also gets an explicit column name, while processId and id
	 * fall back to the default column mapping for their field names.
	 */
	@Id
	@Column(name = "dostawa")
	private String dostawa;

	private String numerZamowienia;
	private String pozycjaZamowienia;
	private Date dateUpdate;
	@Column(name = "numer_materialu_dostawcy")
	private String numerMaterialuUDostawcy;
	@Column(name = "numer_materialu")
	private String nrMaterialu;
	/**
	 * Precision 19 and scale 2 allow 17 digits before the decimal point and 2 after, so
	 * 12345678901234567.89 is the widest value, and a quantity such as 1.235 has more fractional
	 * digits than the column keeps.
	 */
	@Column(precision = 19, scale = 2)
	private BigDecimal iloscPodlaczona;
	@Column(name = "jednostka")
	private String jednostkaMiaryZamowienia;
	/**
	 * Price and value use the same 19/2 decimal layout as the quantity, so amounts are held to two
	 * decimal places in the database.
	 */
	@Column(name = "cena_netto", precision = 19, scale = 2)
	private BigDecimal cenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu;
	@Column(name = "wartosc_netto", precision = 19, scale = 2)
	private BigDecimal wartoscNettoZamowieniaWWalucieZamowienia;

	@Column(name = "kod_podatku_vat")
	private String kodPodatkuVAT;
	
	/**
	 * Number, year and position of the material document are all strings, so the year is stored as
	 * text rather than as a number.
	 */
	@Column(name = "nr_dok_materialowy")
	private String numerDokumentuMaterialowego;
	
	@Column(name = "rok_dok_materialowy")
	private String rokDokumentuMaterialowego;
	
	@Column(name = "pozycja_dok_materialowy")
	private String pozycjaWDokumencieMaterialowym;

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumerZamowienia() {
		return numerZamowienia;
	}

	public void setNumerZamowienia(String numerZamowienia) {
		this.numerZamowienia = numerZamowienia;
	}

	public String getPozycjaZamowienia() {
		return pozycjaZamowienia;
	}

	public void setPozycjaZamowienia(String pozycjaZamowienia) {
		this.pozycjaZamowienia = pozycjaZamowienia;
	}

	public Date getDateUpdate() {
		return dateUpdate;
	}

	public void setDateUpdate(Date dateUpdate) {
		this.dateUpdate = dateUpdate;
	}

	public String getNumerMaterialuUDostawcy() {
		return numerMaterialuUDostawcy;
	}

	public void setNumerMaterialuUDostawcy(String numerMaterialuUDostawcy) {
		this.numerMaterialuUDostawcy = numerMaterialuUDostawcy;
	}

	public String getNrMaterialu() {
		return nrMaterialu;
	}

	public void setNrMaterialu(String nrMaterialu) {
		this.nrMaterialu = nrMaterialu;
	}

	public BigDecimal getIloscPodlaczona() {
		return iloscPodlaczona;
	}

	public void setIloscPodlaczona(BigDecimal iloscPodlaczona) {
		this.iloscPodlaczona = iloscPodlaczona;
	}

	public String getJednostkaMiaryZamowienia() {
		return jednostkaMiaryZamowienia;
	}

	public void setJednostkaMiaryZamowienia(String jednostkaMiaryZamowienia) {
		this.jednostkaMiaryZamowienia = jednostkaMiaryZamowienia;
	}

	public BigDecimal getCenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu() {
		return cenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu;
	}

	public void setCenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu(
			BigDecimal cenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu) {
		this.cenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu = cenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu;
	}

	public BigDecimal getWartoscNettoZamowieniaWWalucieZamowienia() {
		return wartoscNettoZamowieniaWWalucieZamowienia;
	}

	public void setWartoscNettoZamowieniaWWalucieZamowienia(BigDecimal wartoscNettoZamowieniaWWalucieZamowienia) {
		this.wartoscNettoZamowieniaWWalucieZamowienia = wartoscNettoZamowieniaWWalucieZamowienia;
	}

	public String getKodPodatkuVAT() {
		return kodPodatkuVAT;
	}

	public void setKodPodatkuVAT(String kodPodatkuVAT) {
		this.kodPodatkuVAT = kodPodatkuVAT;
	}

	public String getDostawa() {
		return dostawa;
	}

	public void setDostawa(String dostawa) {
		this.dostawa = dostawa;
	}

	public String getNumerDokumentuMaterialowego() {
		return numerDokumentuMaterialowego;
	}

	public void setNumerDokumentuMaterialowego(String numerDokumentuMaterialowego) {
		this.numerDokumentuMaterialowego = numerDokumentuMaterialowego;
	}

	public String getRokDokumentuMaterialowego() {
		return rokDokumentuMaterialowego;
	}

	public void setRokDokumentuMaterialowego(String rokDokumentuMaterialowego) {
		this.rokDokumentuMaterialowego = rokDokumentuMaterialowego;
	}

	public String getPozycjaWDokumencieMaterialowym() {
		return pozycjaWDokumencieMaterialowym;
	}

	public void setPozycjaWDokumencieMaterialowym(String pozycjaWDokumencieMaterialowym) {
		this.pozycjaWDokumencieMaterialowym = pozycjaWDokumencieMaterialowym;
	}

	/**
	 * Lists every mapped field, including dateUpdate, using the own toString of Date and
	 * BigDecimal for those values.
	 */
	@Override
	public String toString() {
		return "PzZamowieniePozycja [processId=" + processId + ", id=" + id + ", numerZamowienia=" + numerZamowienia
				+ ", pozycjaZamowienia=" + pozycjaZamowienia + ", dateUpdate=" + dateUpdate
				+ ", numerMaterialuUDostawcy=" + numerMaterialuUDostawcy + ", nrMaterialu=" + nrMaterialu
				+ ", iloscPodlaczona=" + iloscPodlaczona + ", jednostkaMiaryZamowienia=" + jednostkaMiaryZamowienia
				+ ", cenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu="
				+ cenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu + ", wartoscNettoZamowieniaWWalucieZamowienia="
				+ wartoscNettoZamowieniaWWalucieZamowienia + ", kodPodatkuVAT=" + kodPodatkuVAT + ", dostawa="
				+ dostawa + ", numerDokumentuMaterialowego=" + numerDokumentuMaterialowego
				+ ", rokDokumentuMaterialowego=" + rokDokumentuMaterialowego + ", pozycjaWDokumencieMaterialowym="
				+ pozycjaWDokumencieMaterialowym + "]";
	}
	
}
