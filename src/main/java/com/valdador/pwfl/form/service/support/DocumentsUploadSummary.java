/*
 * Holds the outcome of one upload as two mutable lists, one for stored documents and one for
 * messages, which callers fill through the getters. hasMessages turns true as soon as any message
 * has been added.
 */
package com.valdador.pwfl.form.service.support;

import com.valdador.pwfl.archive.WfDocument;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/** The documents stored by an upload, and the messages about files that were not. */
@Getter
public class DocumentsUploadSummary {

    private final List<WfDocument> documents = new ArrayList<>();

    private final List<String> messages = new ArrayList<>();

    public boolean hasMessages() {
        return !messages.isEmpty();
    }
}
