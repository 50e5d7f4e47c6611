/*
 * Flat holder of one overdue task with its document, the counterparty's address and the assigned
 * user's name and email. @Data makes its accessors, equals, hashCode and toString.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.model;

import lombok.Data;

/** One overdue task of the incoming-correspondence process and the data of its notification. */
@Data
public class OutOfDateTasksDataModel {

    private String processtype;

    private String activityid;

    private String id_dokumentu;

    private String nip;

    private String adres;

    private String kod_pocztowy;

    private String kraj;

    private String miejscowosc;

    private String nazwa_lub_nazwisko_i_im;

    private String opis_dokumentu;

    private String typ_dokumentu;

    private String userName;

    private String email;
}
