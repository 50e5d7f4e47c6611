/*
 * Plain mutable bean whose constructor takes all four fields in declaration order.
 */
package com.valdador.pwfl.form.dto.user;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A row of the user table of a task form. */
@Data
@AllArgsConstructor
public class UserDto {

    private String userName;

    private String firstName;

    private String lastName;

    private String email;
}
