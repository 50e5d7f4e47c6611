/*
 * Mutable document holder with Lombok accessors; the index list starts empty rather than null, so
 * callers can add IndexData entries at once, though the setter may replace the whole list.
 */
package com.talrarex.util;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A document of the archive with its newest file and index values, as the screens and event handlers read it. */
@Getter
@Setter
public class DocumentData {

    private long lDocumentId;

    private long lDocClassId;

    private long lFileId;

    private long lDocumentRights;

    private String sActivityId;

    private String sProcessId;

    private String sDocumentDate;

    private String sExpiretionDate;

    private List<IndexData> alIndecies = new ArrayList<>();
}
