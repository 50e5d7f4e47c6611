/*
 * Binds the first name, last name and user name filters of a user table.
 */
package com.valdador.pwfl.form.web.form;

import lombok.Data;

@Data
public class UserTableFilterForm {

    private String firstName;

    private String lastName;

    private String userName;
}
