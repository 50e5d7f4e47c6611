/*
 * Collects the outcome of a parameter import in four lists; Lombok's @Data generates accessors,
 * equals, hashCode and toString.
 */
package com.valdador.pwfl.administration.system.export;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;

@Data
public class ImportResultDto {

    private List<SystemParameterExportDto> added;
    private List<SystemParameterExportDto> overwritten;

    private List<SystemParameterExportDto> notAdded;
    private List<SystemParameterExportDto> notOverwritten;

    /**
     * Starts every list empty so callers can add to it without null checks.
     */
    public ImportResultDto() {
        this.overwritten = new LinkedList<>();
        this.added = new LinkedList<>();
        this.notAdded = new LinkedList<>();
        this.notOverwritten = new LinkedList<>();
    }

}
