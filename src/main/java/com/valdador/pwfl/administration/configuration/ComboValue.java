/*
 * JPA entity for one offered text, owning the parameter_id column that ties it to its
 * SystemParameter; the parameter saves, merges and deletes these through its cascade.
 */
package com.valdador.pwfl.administration.configuration;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** One of the values a COMBOBOX parameter offers. */
@Entity
@Table(name = "pm_systemparameter_combovalues")
@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class ComboValue {

    /**
     * Generated by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "parameter_id")
    private SystemParameter parameter;

    @Column(name = "combo_value")
    private String value;

    /**
     * The parameter must be the one whose list will hold this value, since this side writes the
     * join column.
     */
    public ComboValue(SystemParameter parameter, String value) {
        this.parameter = parameter;
        this.value = value;
    }
}
