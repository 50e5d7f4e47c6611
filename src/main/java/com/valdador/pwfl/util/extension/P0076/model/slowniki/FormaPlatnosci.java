/*
 * JPA entity for a payment form row: kod is the primary key, and opis is the other column, mapped
 * under its own name.
 */
package com.valdador.pwfl.util.extension.P0076.model.slowniki;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Payment form from the pm_st_formy_platnosci table, keyed by its code.
 */
@Entity
@Table(name = "pm_st_formy_platnosci")
@Getter
@Setter
@ToString
public class FormaPlatnosci {

	@Id
	private String kod;
	private String opis;
}
