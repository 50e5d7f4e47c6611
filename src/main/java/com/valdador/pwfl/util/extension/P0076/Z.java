/*
 * Holds fixed lists of string ids, one array per table layout, for other code to read; there is no
 * behaviour here. Many ids recur across several arrays, so renaming an id means changing every
 * array that lists it.
 */
package com.valdador.pwfl.util.extension.P0076;

/**
 * As an interface, every field is implicitly public, static and final. Final fixes only the array
 * reference, and all readers share the same array objects, so writing an element changes it for
 * every reader.
 */
public interface Z {
	
	public static final String[] idsTabelaDekretacji = {"zs_t1_r", "zs_t1_dostawa", "zs_t1_npdz", "zs_t1_ndz", "zs_t1_ip", "zs_t1_ips", "zs_t1_jp", "cena_jednostkowa", "zs_t1_cjs", "zs_t1_ksv", "stawka_vat_t1", "zs_t1_kwotasv", "zs_t1_wp", "zs_t1_wzs", "zs_t1_nw", "zs_t1_dostawca", "zs_t1_nu", "zs_t1_ndm", "zs_t1_pwdm", "zs_t1_rdm", "zs_t1_nrwyd"};
	/**
	 * Its last eight ids, from ilosc to status_parowania, match the last eight of
	 * idsTabelaFakturyMagazynowe; only the first four differ.
	 */
	public static final String[] idsTabelaDanychZXML = {"numer_pozycji", "nr_umowy", "nr_dokumentu_wydania", "nr_art", "ilosc", "jm", "cena_netto", "wartosc_netto_t0", "stawka_vat_t0", "kwota_vat_t0", "wartosc_brutto_t0", "status_parowania"};
	public static final String[] idsTabelaFakturyMagazynowe = {"nr_zamowienia_t0", "numer_pozycji", "indeks", "nazwa_indeksu", "ilosc", "jm", "cena_netto", "wartosc_netto_t0", "stawka_vat_t0", "kwota_vat_t0", "wartosc_brutto_t0", "status_parowania"};
	/**
	 * One array written over two source lines; id_zam_poz_t0 also appears in
	 * idsTabelaDekretacjiKosztowe.
	 */
	public static final String[] idsTabelaDekretacjiMagazynowe = {"zs_t1_r", "nr_zamowienia_t1", "nr_pozycji_t1", "indeks_t1", "nazwa_indeksu_t1", "indeks_u_dostawcy_t1", "zs_t1_ip", "zs_t1_ips", "zs_t1_jp", "cena_jednostkowa", "zs_t1_cjs", "zs_t1_ksv", "stawka_vat_t1", "zs_t1_kwotasv", "zs_t1_wp", "zs_t1_wzs", "id_zam_poz_t0", "zs_t1_dostawa", "zs_t1_ndm", "zs_t1_rdm", "zs_t1_pwdm", "rodzaj_kosztu", "mpk", "nazwa_indeksu_t1", "data_pz_dekretu"
		, "zlecenie", "typ_kategorii_kosztu", "zaklad", "element_psp"
	};
	/**
	 * A one-element array, as is idsTabelaUmowKosztowa.
	 */
	public static final String[] idsTabelaZamowienMagazynowe = {"zamowienie" };
	public static final String[] idsTabelaDekretacjiKosztowe = {"typ_kategorii_kosztu", "rodzaj_kosztu", "nazwa_artykulu", "zaklad", "zlecenie", "element_psp", "mpk", "osoba_odpowiedzialna", "zs_t1_ips", "zs_t1_jp", "cena_jednostkowa", "zs_t1_wzs", "procent", "zs_t1_ksv"
		, "stawka_vat_t1", "kwota_podatku", "wartosc_brutto", "osoba_odpoiwedzialna_lo", "id_zam_poz_t0"
	};
	public static final String[] idsTabelaUmowKosztowa = {"umowy" };
	public static final String[] idsTabelaWymaganychDokumentowKosztowa = {"nazwa_dokumentu_k", "zalaczono", "akcja", "status_k",  "klasa_dokumentu_k"};
	public static final String[] idsTabelaOsobAkceptujacychUmowy = {"nazwa_etapu", "uzytkownik_akceptujacy", "login_uzytkownika", "id_zmiennej", "id_loginu_uzytkownika"}; 
	public static final String[] idsTabelaWymaganychDokumentowUmowy = {"nazwa_klasy_dokumentu", "nazwa_dokumentu", "status"};
	/**
	 * Has the same tail as the two arrays above, except that stawka_vat_t0 is absent.
	 */
	public static final String[] idsTabelaFakturyTransportowe = {"nr_zlecenia_t0", "nazwa_uslugi_t0", "ilosc", "jm", "cena_netto", "wartosc_netto_t0", "kwota_vat_t0", "wartosc_brutto_t0", "status_parowania"};
	public static final String[] idsTabelaDekretacjiTransportowe = {"zs_t1_r", "nr_zlecenia_t1", "nr_pozycji_t1", "nazwa_uslugi_t1", "zs_t1_ip", "zs_t1_ips", "zs_t1_jp", "cena_jednostkowa", "zs_t1_cjs", "zs_t1_ksv", "stawka_vat_t1", "zs_t1_kwotasv", "zs_t1_wp", "zs_t1_wzs", "zs_t1_dostawa", "zs_t1_ndm", "zs_t1_rdm", "zs_t1_pwdm"};
		
}
