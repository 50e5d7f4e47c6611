/*
 * Value object for one password policy, built from a built-in constant or from a stored
 * UserPasswordPolicyProfile and turned back into such an entity for saving. accepts counts the
 * character classes of a candidate password, and compareTo gives the ranking used to pick the
 * profile that applies.
 */
package com.valdador.pwfl.administration.user.security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.Assert;

import lombok.Getter;
import lombok.Setter;

/**
 * The rules a password must meet, of a built-in profile or of one defined by an administrator. Profiles are ordered
 * built-in ones first, then by priority; of several profiles that apply to a user the first one counts.
 */
@Getter
@Setter
public class PasswordPolicyProfile implements Comparable<PasswordPolicyProfile> {

    /**
     * False sorts before true, so negating the flag puts built-in profiles first; a built-in
     * profile with priority 2 precedes a stored one with priority 0, and a null priority goes last
     * among equals.
     */
    private static final Comparator<PasswordPolicyProfile> ORDER = Comparator
            .comparing((PasswordPolicyProfile profile) -> !profile.isDefaultProfile())
            .thenComparing(PasswordPolicyProfile::getPriority, Comparator.nullsLast(Comparator.naturalOrder()));

    private Long id;

    private String profileKey;

    private String name;

    private boolean defaultProfile;

    private Long priority;

    private int minLength;

    private int minUpperCase;

    private int minLowerCase;

    private int minDigits;

    private int minSpecialChars;

    /** How many of the user's last passwords may not be set again. */
    private int historyLength;

    /** The text of the bundle under the profile's key, else the key itself. */
    public static String getName(String profileKey) {
        return MessageHelper.getOptionalMessage(profileKey, LocaleContextHolder.getLocale());
    }

    /**
     * defaultProfile stays false, so profiles read from entities always rank after the built-in
     * ones.
     */
    public static PasswordPolicyProfile create(UserPasswordPolicyProfile entity) {
        PasswordPolicyProfile profile = new PasswordPolicyProfile();
        profile.setId(entity.getId());
        profile.setProfileKey(entity.getProfileKey());
        profile.setName(getName(entity.getProfileKey()));
        profile.setPriority(entity.getPriority());
        profile.setMinLength(entity.getMinLength());
        profile.setMinUpperCase(entity.getMinUpperCase());
        profile.setMinLowerCase(entity.getMinLowerCase());
        profile.setMinDigits(entity.getMinDigits());
        profile.setMinSpecialChars(entity.getMinSpecialChars());
        profile.setHistoryLength(entity.getHistoryLength());
        return profile;
    }

    public UserPasswordPolicyProfile toNewEntity() {
        // Spring's Assert throws IllegalArgumentException for a null, empty or whitespace-only
        // key.
        Assert.hasText(profileKey, "A password policy profile needs a key");
        UserPasswordPolicyProfile entity = new UserPasswordPolicyProfile();
        entity.setProfileKey(profileKey);
        // Writes only the six rule fields; the entity's id and priority are not touched.
        fillEntity(entity);
        return entity;
    }

    /** Sets the rules; the key stays the one the profile was created with. */
    public void fillEntity(UserPasswordPolicyProfile entity) {
        entity.setMinLength(minLength);
        entity.setMinUpperCase(minUpperCase);
        entity.setMinLowerCase(minLowerCase);
        entity.setMinDigits(minDigits);
        entity.setMinSpecialChars(minSpecialChars);
        entity.setHistoryLength(historyLength);
    }

    @JsonIgnore
    public Map<String, Object> getAuditParams() {
        // LinkedHashMap keeps insertion order, so audit entries list the key first and the rules
        // after it.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("passwordProfileKey", profileKey);
        params.put("minLength", minLength);
        params.put("minUpperCase", minUpperCase);
        params.put("minLowerCase", minLowerCase);
        params.put("minDigits", minDigits);
        params.put("minSpecialChars", minSpecialChars);
        params.put("historyLength", historyLength);
        return params;
    }

    public boolean accepts(String password) {
        // Counts run over UTF-16 chars, and every char that is neither letter nor digit, a space
        // included, counts as special. Against MEDIUM, "Abc12345" has length 8, one upper, two
        // lower and five digits, so it passes; "abc12345" fails for lack of an upper-case letter.
        return password.length() >= minLength
                && password.chars().filter(Character::isUpperCase).count() >= minUpperCase
                && password.chars().filter(Character::isLowerCase).count() >= minLowerCase
                && password.chars().filter(Character::isDigit).count() >= minDigits
                && password.chars().filter(c -> !Character.isLetterOrDigit(c)).count() >= minSpecialChars;
    }

    @Override
    public int compareTo(PasswordPolicyProfile other) {
        return ORDER.compare(this, other);
    }
}
