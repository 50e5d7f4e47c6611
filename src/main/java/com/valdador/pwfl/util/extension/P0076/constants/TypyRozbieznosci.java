/*
 * Short type labels held as compile-time String constants copied into their users, without the
 * dash explanations used in StatusRozbieznosci.
 */
package com.valdador.pwfl.util.extension.P0076.constants;

public interface TypyRozbieznosci {
	String NIE = "Nie";
	String WARTOSCIOWA_MNIEJSZA = "Wartość mniejsza niż w SAP";
	String WARTOSCIOWA_WIEKSZA = "Wartość większa niż w SAP";
	String ILOSCIOWA_MNIEJSZA = "Ilość mniejsza niż w SAP";
	String ILOSCIOWA_WIEKSZA = "Ilość większa niż w SAP";
	String NIE_POPRAWNA_UMOWA = "Nie poprawna umowa";
	String BRAK_MAPOWANIA_INDEKSU = "Nie istnieje mapowanie indeksu odbiorcy<->dostawcy";
	String RECZNIE = "Sparowane ręcznie";
	/**
	 * Holds a different text from StatusOdczytuDanych.DUPLIKAT, so the two constants are not
	 * interchangeable.
	 */
	String DUPLIKAT = "Więcej niż jedna pasująca pozycja na fakturze";
}
