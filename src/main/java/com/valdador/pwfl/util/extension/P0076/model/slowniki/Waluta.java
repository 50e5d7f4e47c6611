/*
 * JPA entity for a currency row; the key field kod maps to the currency column, while opis keeps
 * its default column name, opis.
 */
package com.valdador.pwfl.util.extension.P0076.model.slowniki;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Currency from the pm_st_waluty table, keyed by its code in the currency column.
 */
@Entity
@Table(name = "pm_st_waluty")
@Getter
@Setter
@ToString
public class Waluta {

	@Id
	@Column(name = "currency")
	private String kod;
	private String opis;
}
