/*
 * JPA entity of a tax entry with Lombok accessors and toString; it maps no column beyond its three
 * key fields.
 */
package com.valdador.pwfl.util.extension.P0076.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Tax entry from the pm_st_podatek table, identified by code, description and rate together.
 */
@Entity
@Table(name = "pm_st_podatek")
@Getter
@Setter
@ToString
public class Podatek implements Serializable {
	/**
	 * Kept fixed so that serialized instances stay readable when the class is rebuilt.
	 */
	private static final long serialVersionUID = 1L;

	@Id
	private String kod;
	@Id
	private String opis;
	@Id
	private String stawka;
}
