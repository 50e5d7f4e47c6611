/*
 * Plain holder of an invoice address as an RFC invoice carries it, with Lombok accessors and
 * toString.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc.invoice;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class Address {

	private String nazwaAdresata;
	private String adres;
	private String kodPocztowy;
	private String miejscowosc;
	private String kraj;
}
