/*
 * Immutable wrapper whose only content is the document the event concerns, set at construction.
 */
package com.talrarex.util.documents;

import com.talrarex.util.DocumentData;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** An event of a document, handed to the handlers of its class's actions. */
@Getter
@AllArgsConstructor
public class DocumentEvent {

    private final DocumentData document;
}
