/*
 * Each constant holds six rule numbers in a fixed order and turns them into a
 * PasswordPolicyProfile marked as built-in.
 */
package com.valdador.pwfl.administration.user.security;

/** The built-in password policy profiles; the key of each is its name. */
public enum DefaultPasswordPolicyProfile {

    BASIC(6, 0, 0, 0, 0, 0),
    MEDIUM(8, 1, 1, 1, 0, 3),
    STRONG(12, 1, 1, 1, 1, 5);

    private final int[] rules;

    DefaultPasswordPolicyProfile(int minLength, int minUpperCase, int minLowerCase, int minDigits, int minSpecialChars,
            int historyLength) {
        // The array order is the order getProfile reads back: index 0 is the minimum length,
        // through index 5, the history length.
        this.rules = new int[] {minLength, minUpperCase, minLowerCase, minDigits, minSpecialChars, historyLength};
    }

    public PasswordPolicyProfile getProfile() {
        PasswordPolicyProfile profile = new PasswordPolicyProfile();
        profile.setProfileKey(name());
        profile.setName(PasswordPolicyProfile.getName(name()));
        profile.setDefaultProfile(true);
        // Priority follows declaration order, BASIC 0, MEDIUM 1, STRONG 2, so reordering the
        // constants changes their ranking.
        profile.setPriority((long) ordinal());
        profile.setMinLength(rules[0]);
        profile.setMinUpperCase(rules[1]);
        profile.setMinLowerCase(rules[2]);
        profile.setMinDigits(rules[3]);
        profile.setMinSpecialChars(rules[4]);
        profile.setHistoryLength(rules[5]);
        return profile;
    }
}
