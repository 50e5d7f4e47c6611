/*
 * Maps a row of pm_document_indexes that holds one document's value for one class index. The value
 * is stored as text: toText, and so setValue, store dates as yyyy-MM-dd and anything else as its
 * toString text. getValue parses the text back according to the type of the eagerly loaded index.
 */
package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.text.ParseException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

import lombok.Getter;
import lombok.Setter;

/** The value of one index of a document, kept as text and read in the index's type. */
@Entity
@Table(name = "pm_document_indexes")
@Getter
@Setter
public class IndexInfo {

    /**
     * Dates are written in this day format; reading also accepts the day followed by a time.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "document_id")
    private WfDocument document;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "index_id")
    private DocumentClassIndex index;

    @Column(name = "value")
    private String text;

    public String getName() {
        return index.getName();
    }

    /** The value in the index's type; a text index without a value gives "". */
    public Object getValue() {
        String type = index.getType();
        if (text == null) {
            // A null text gives null for integer, float and any type whose name contains "date",
            // and the empty string for all other types.
            return "integer".equals(type) || "float".equals(type) || type != null && type.contains("date") ? null : "";
        }
        try {
            if ("integer".equals(type)) {
                return Long.valueOf(text);
            } else if ("float".equals(type)) {
                return new BigDecimal(text);
            } else if (type != null && type.contains("date")) {
                // The date with a time is tried first, then the bare day. A value saved through
                // toText has only the day.
                return DateUtils.parseDate(text, DATE_FORMAT + " HH:mm:ss", DATE_FORMAT);
            }
        } catch (NumberFormatException | ParseException e) {
            return text;
        }
        return text;
    }

    public void setValue(Object value) {
        text = toText(value);
    }

    public static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof java.util.Date) {
            // The time of day is dropped and only the date part is stored.
            return DateFormatUtils.format((java.util.Date) value, DATE_FORMAT);
        }
        return value.toString();
    }
}
