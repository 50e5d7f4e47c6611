/*
 * JPA entity keyed by its text key; its parameter list is the inverse side of
 * SystemParameter.category, so the link is stored only through each parameter.
 */
package com.valdador.pwfl.administration.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** A group of system parameters, known by its key. */
@Entity
@Table(name = "pm_systemparameter_categories")
@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class Category {

    @Id
    @Column(name = "category_key")
    private String key;

    @OneToMany(mappedBy = "category")
    private List<SystemParameter> systemParameters = new ArrayList<>();

    /**
     * The protected no-argument constructor is for JPA; code creates categories here.
     */
    public Category(String key) {
        this.key = key;
    }
}
