/*
 * Maps a directory row that places document class folders under a device.
 */
package com.valdador.pwfl.archive;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A folder of a device that document classes keep their files in. */
@Entity
@Table(name = "pm_directories")
@Getter
@Setter
public class Directory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Used as one path segment: the device path, then this name, then the class id.
     */
    private String name;

    @ManyToOne
    @JoinColumn(name = "device_id")
    private Device device;
}
