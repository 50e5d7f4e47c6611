/*
 * Plain holder of a customer's identity and address fields, read and written through the getters
 * and setters that Lombok makes.
 */
package com.valdador.pwfl.util.extension.P0076.indexupdate;

import lombok.Getter;
import lombok.Setter;

/**
 * A customer of the client register (pm_st_klient), keyed by its SAP number.
 */
@Getter
@Setter
public class Customer {

    private String id;
    private String name;
    private String nip;
    private String zipcode;
    private String town;
    private String street;
    private String country;
}
