/*
 * Contract for reading per-user settings stored as name-value rows, with page size and skin
 * falling back to defaults.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.web.ui.skin.Skin;

/** A user's own settings, kept in pm_userdata. */
public interface UserSettingsService {

    /**
     * Each constant is stored under its name in lower case, for example PAGE_SIZE as page_size.
     */
    enum UserSetting {
        LANGUAGE, EMAILS, PAGE_SIZE, SKIN
    }

    /** The stored value, or null when the user has none. */
    String getSetting(String userName, UserSetting setting);

    /** Rows per page of the user's lists: the stored page size, else the default. */
    int getUserPageSize(String userName);

    /** The user's stored skin, else the default one. */
    Skin getSkinForUser(String userName);
}
