/*
 * Holds one row of a document class's actions as a mutable bean that DBManagement's action mapper
 * fills and changeAction writes back.
 */
package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/**
 * An action of a document class (pm_docclass_actions): actionSource is the event (DocumentEventTypes), actionType
 * the handler type (DocumentHandlerTypes), actionValue the process definition, actionValue2 the handler's settings.
 */
@Getter
@Setter
public class ActionTable {

    private Long id;

    private Long docclassId;

    private String actionName;

    private String actionSource;

    private String actionType;

    private String actionValue;

    private String actionValue2;

    /**
     * A null value here is saved as false by changeAction. Actions read back from the table never
     * have null here.
     */
    private Boolean invokeForNewVersion;

    /**
     * Reads the same field as getActionType.
     */
    public String getHandlerType() {
        return actionType;
    }
}
