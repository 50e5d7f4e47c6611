/*
 * Immutable holder of a skin key, set once by the constructor.
 */
package com.valdador.pwfl.web.ui.skin;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The look of the screens a user chose, named by its key (e.g. "pwfl-orange"). */
@Getter
@AllArgsConstructor
public class Skin {

    private final String key;
}
