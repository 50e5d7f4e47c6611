/*
 * Maps a storage device row. ArchiveStorageServiceImpl turns its path into the root of the
 * document class folders.
 */
package com.valdador.pwfl.archive;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A storage device of the archive: a folder, relative paths under the home folder. */
@Entity
@Table(name = "pm_devices")
@Getter
@Setter
public class Device {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Not used when paths are built; only path is.
     */
    private String name;

    private String path;
}
