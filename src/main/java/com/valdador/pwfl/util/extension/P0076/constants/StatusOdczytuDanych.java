/*
 * Three status strings held as implicitly public static final interface constants.
 */
package com.valdador.pwfl.util.extension.P0076.constants;

public interface StatusOdczytuDanych {
	String BRAK_WYMAGANYCH_DANYCH = "BRAK DANYCH";
	String DANE_KOMPLETNE = "DANE KOMPLETNE";
	String DUPLIKAT = "DUPLIKAT";
}
