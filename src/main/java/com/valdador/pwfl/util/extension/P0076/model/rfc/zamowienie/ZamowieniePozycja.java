/*
 * Maps one order position to a row of the pm_st_zamowienie_pozycje table through JPA annotations,
 * and also serves as the element type of Zamowienie's pozycje list. Three fields marked @Id,
 * nrZamowienia, numerPozycjiDokumentuZaopatrzeniowego and dostawa, make up the row's key, so two
 * instances with the same three values stand for the same row. The remaining fields are plain
 * mapped columns read and written through getters and setters, and toString prints them all,
 * showing a missing dataPZ as empty text.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_st_zamowienie_pozycje")
public class ZamowieniePozycja implements Serializable
{
	/**
	 * Fixing serialVersionUID keeps serialized instances readable after fields change, since Java
	 * would otherwise compute a new value from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	@Id @Column(name="numer")
	private String nrZamowienia;
	
	@Id @Column(name="pozycja")
	private String numerPozycjiDokumentuZaopatrzeniowego;
	
	/**
	 * dostawa is the third key column, so one order position may have several rows that differ
	 * only by this value.
	 */
	@Id @Column(name="dostawa")
	private String dostawa;
	
	@Column(name="numer_materialu_dostawcy")
	private String numerMaterialuUDostawcy;
	
	@Column(name="numer_materialu")
	private String nrMaterialu;
	
	@Column(name="nazwa_materialu")
	private String nazwaMaterialu;
	
	/**
	 * Quantity and money columns are declared with precision 19 and scale 2, so a value such as
	 * 123.45 fits, with up to 17 digits left of the point and 2 right of it.
	 */
	@Column(name="ilosc", precision = 19, scale = 2)
	private BigDecimal iloscZamowienia;
	
	@Column(name="ilosc_pz", precision = 19, scale = 2)
	private BigDecimal iloscPZ;
	
	@Column(name="jednostka")
	private String jednostkaMiaryZamowienia;
	
	/**
	 * Price and net value are stored side by side; nothing here multiplies the price by
	 * iloscZamowienia or checks the product against wartoscNettoZamowieniaWWalucieZamowienia.
	 */
	@Column(name="cena_netto", precision = 19, scale = 2)
	private BigDecimal cenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu;
	
	@Column(name="wartosc_netto", precision = 19, scale = 2)
	private BigDecimal wartoscNettoZamowieniaWWalucieZamowienia;
	
	@Column(name="kod_podatku_vat")
	private String kodPodatkuVAT;
	
	@Column(name="nr_dok_materialowy")
	private String numerDokumentuMaterialowego;
	
	/**
	 * rokDokumentuMaterialowego is kept as a String column, not a number or date, so its values
	 * compare as text.
	 */
	@Column(name="rok_dok_materialowy")
	private String rokDokumentuMaterialowego;
	
	@Column(name="pozycja_dok_materialowy")
	private String pozycjaWDokumencieMaterialowym;
		
	/**
	 * dataPZ holds the caller's mutable Date object by reference and may be null; toString handles
	 * that case.
	 */
	@Column(name="data_pz")
	private Date dataPZ;

	public String getNrZamowienia() {
		return nrZamowienia;
	}

	public void setNrZamowienia(String nrZamowienia) {
		this.nrZamowienia = nrZamowienia;
	}

	public String getNumerPozycjiDokumentuZaopatrzeniowego() {
		return numerPozycjiDokumentuZaopatrzeniowego;
	}

	public void setNumerPozycjiDokumentuZaopatrzeniowego(
			String numerPozycjiDokumentuZaopatrzeniowego) {
		this.numerPozycjiDokumentuZaopatrzeniowego = numerPozycjiDokumentuZaopatrzeniowego;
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

	public String getNazwaMaterialu() {
		return nazwaMaterialu;
	}

	public void setNazwaMaterialu(String nazwaMaterialu) {
		this.nazwaMaterialu = nazwaMaterialu;
	}

	public BigDecimal getIloscZamowienia() {
		return iloscZamowienia;
	}

	public void setIloscZamowienia(BigDecimal iloscZamowienia) {
		this.iloscZamowienia = iloscZamowienia;
	}

	public BigDecimal getIloscPZ(){
		return iloscPZ;
	}
	
	public void setIloscPZ(BigDecimal iloscPZ){
		this.iloscPZ = iloscPZ;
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

	public void setWartoscNettoZamowieniaWWalucieZamowienia(
			BigDecimal wartoscNettoZamowieniaWWalucieZamowienia) {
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

	public void setPozycjaWDokumencieMaterialowym(
			String pozycjaWDokumencieMaterialowym) {
		this.pozycjaWDokumencieMaterialowym = pozycjaWDokumencieMaterialowym;
	}

	public Date getDataPZ(){
		return dataPZ;
	}
	
	public void setDataPZ(Date dataPZ){
		this.dataPZ = dataPZ;
	}
	
	@Override
	public String toString() {
		// Declared as Object so it can hold either the empty String or the Date itself; a null
		// dataPZ thus prints as nothing after dataPZ= rather than as the word null, while other
		// null fields still print null.
		Object convDataPz;
		if (dataPZ == null){
			convDataPz = "";
		} else {
			convDataPz = dataPZ;
		}
		return "ZamowieniePozycja [nrZamowienia=" + nrZamowienia
				+ ", numerPozycjiDokumentuZaopatrzeniowego="
				+ numerPozycjiDokumentuZaopatrzeniowego
				+ ", numerMaterialuUDostawcy=" + numerMaterialuUDostawcy
				+ ", nrMaterialu=" + nrMaterialu + ", nazwaMaterialu="
				+ nazwaMaterialu + ", iloscZamowienia=" + iloscZamowienia + ", iloscPZ=" + iloscPZ
				+ ", jednostkaMiaryZamowienia=" + jednostkaMiaryZamowienia
				+ ", cenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu="
				+ cenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu
				+ ", wartoscNettoZamowieniaWWalucieZamowienia="
				+ wartoscNettoZamowieniaWWalucieZamowienia + ", kodPodatkuVAT="
				+ kodPodatkuVAT + ", dostawa=" + dostawa
				+ ", numerDokumentuMaterialowego=" + numerDokumentuMaterialowego
				+ ", rokDokumentuMaterialowego=" + rokDokumentuMaterialowego
				+ ", pozycjaWDokumencieMaterialowym="
				+ pozycjaWDokumencieMaterialowym + ", dataPZ=" + convDataPz
				+ "]";
	}
}
