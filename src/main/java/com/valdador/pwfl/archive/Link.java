/*
 * Maps a row of pm_links. Link names appear in the error raised when an index type change is
 * refused.
 */
package com.valdador.pwfl.archive;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A link: a search over several document classes through link indexes connected to their indexes. */
@Entity
@Table(name = "pm_links")
@Getter
@Setter
public class Link {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;
}
