/*
 * Declares an empty class with no fields or methods.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc;

public class HeaderData {
}
