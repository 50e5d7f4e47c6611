/*
 * getValue turns the stored text into a typed value, and setValue goes the other way, feeding its
 * input back through getValue so the stored text is always in the form its type reads. Combo
 * values hang off the parameter and follow its saves and deletes.
 */
package com.valdador.pwfl.administration.configuration;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.configuration.exception.DecryptingException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A row of pm_systemparameters. The value is stored as text (valueString); a PASSWORD value is
 * stored encrypted with TextCipher.
 */
@Entity
@Table(name = "pm_systemparameters")
@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class SystemParameter {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "parameter_key")
    private String key;

    @Column(name = "parameter_value")
    private String valueString;

    @Enumerated(EnumType.STRING)
    @Column(name = "parameter_type")
    private ParameterType parameterType;

    @ManyToOne
    @JoinColumn(name = "category_key")
    private Category category;

    /**
     * New parameters are removable unless set otherwise; hidden starts false.
     */
    private boolean removable = true;

    private boolean hidden;

    /**
     * Loaded eagerly, with one subselect for all parameters fetched together, in insertion order
     * by id; every persistence operation cascades to them.
     */
    @OneToMany(mappedBy = "parameter", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("id")
    private List<ComboValue> comboValues = new ArrayList<>();

    public SystemParameter(Category category, ParameterType parameterType, String key) {
        this.category = category;
        this.parameterType = parameterType;
        this.key = key;
    }

    /**
     * The value as its type reads it (Boolean, Long, Double, a PASSWORD's plain text, else the text), null when none
     * is stored. A PASSWORD whose stored text does not decrypt throws DecryptingException.
     */
    public Object getValue() {
        if (valueString == null) {
            return null;
        }
        // A text that does not parse for LONG or DOUBLE throws NumberFormatException; BOOLEAN
        // reads anything but "true", ignoring case, as false.
        switch (parameterType) {
            case BOOLEAN:
                return Boolean.valueOf(valueString);
            case LONG:
                return Long.valueOf(valueString);
            case DOUBLE:
                return Double.valueOf(valueString);
            case PASSWORD:
                return TextCipher.decrypt(valueString);
            default:
                return valueString;
        }
    }

    /**
     * Stores the text as the type reads it, a PASSWORD encrypted (its stored text kept while the password is the same);
     * an empty text stores no value. A number that does not parse throws NumberFormatException.
     */
    public void setValue(String value) {
        // An empty password falls through to the common path below and clears the value.
        if (parameterType == ParameterType.PASSWORD && StringUtils.isNotEmpty(value)) {
            // Re-entering the current password keeps the stored ciphertext, so the stored text
            // does not change.
            if (!value.equals(storedPassword())) {
                valueString = TextCipher.encrypt(value);
            }
            return;
        }
        // An empty string and null both store null.
        valueString = StringUtils.isEmpty(value) ? null : value;
        if (valueString != null) {
            // Normalises the text: "007" as LONG becomes "7", "1" as DOUBLE becomes "1.0", "yes"
            // as BOOLEAN becomes "false"; STRING and COMBOBOX keep it as given.
            valueString = getValue().toString();
        }
    }

    /**
     * A stored text that fails to decrypt counts as no password, so any new one replaces it.
     */
    private Object storedPassword() {
        try {
            return getValue();
        } catch (DecryptingException ex) {
            return null;
        }
    }
}
