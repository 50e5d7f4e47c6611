/*
 * Status message strings held as interface fields, which makes them compile-time constants copied
 * into the classes that read them. After a value changes, those classes must be recompiled. Most
 * texts pair an upper-case label with an explanation after a dash.
 */
package com.valdador.pwfl.util.extension.P0076.constants;

public interface StatusRozbieznosci {
	
	/**
	 * Some values end with a period and others do not, so comparisons must use the exact text.
	 */
	String BRAK_CERTYFIKATU = "BRAK CERTYFIKATU.";
	
	String ZA_DUZO_POZYCJI = "ZA DUŻO POZYCJI na fakturze pasuje do jednej pozycji z SAP.";
	
	String ROZBIEZNOSC_POZYCJI = "ROZBIEŻNOŚĆ - przynajmniej jedna ze sparowanych pozycji faktury jest rozbieżna.";
	
	String ROZBIEZNOSC_SUM_WARTOSCI_NETTO = "ROZBIEŻNOŚĆ WARTOŚCI NETTO - nie zgadza się suma z faktury z sumą z dekretacji.";
	
	String ROZBIEZNOSC_NAGLOWKA_WARTOSCI_NETTO = "ROZBIEŻNOŚĆ WARTOŚCI NETTO - nie zgadza się 'Wartość faktury netto' z sumą wszystkich pozycji faktury.";
	
	String BRAK_SPAROWANIA = "BRAK SPAROWANIA LUB SPAROWANIE CZĘŚCIOWE - istnieją niesparowane pozycje w Tabeli Danych Faktury.";
	
	String BRAK_ROZBIEZNOSCI = "BRAK ROZBIEŻNOŚCI.";
	
	String NIE_POPRAWNY_DOSTAWCA = "NIE POPRAWNY DOSTAWCA zamówienia/kwitu.";
	
	String NIE_POBRANO_DOK_REFERENCYJNEGO = "NIE OTRZYMANO DANYCH z SAP o zamówieniu/kwicie/zamówieniu.";
	
	String BLAD_POLACZENIA = "BŁĄD POŁĄCZENIA/LOGOWANIA do SAP przy próbie pobierania danych.";
	
	String NIE_MOZLIWE_SPRAWDZANIE = "NIE MOŻLIWE SPRAWDZANIE - błąd techniczny uniemożliwiający parowanie i sprawdzanie rozbieżności faktury.";
	
	String SPAROWANE_RECZNIE = "SPAROWANIE RĘCZNE - pozycje faktury zostały sparowane ręcznie w module PZ.";
}
