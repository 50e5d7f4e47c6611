/*
 * Checks how a VariableDistinguishTable row renders its values, format, colour and links for
 * display.
 */
package com.talrarex.database.variableDistinguish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.ContextTest;

import org.junit.Test;

public class VariableDistinguishTableTest extends ContextTest {

    @Test
    public void showsTheValuesEscapedWithTheirLineBreaksAndLinksToTheRow() {
        VariableDistinguishTable row = new VariableDistinguishTable("5", "images/red.gif", "kwota", "Kwota", "#ff0000", "", null,
                "<b>1</b>[/br]2", "<3");
        row.setId(9L);

        // The markup is XML-escaped while the "[/br]" marker becomes a real "</br>" line break.
        assertEquals("&lt;b&gt;1&lt;/b&gt;</br>2", row.getVariableValueEscapeXml());
        assertEquals("&lt;3", row.getVariableValue2EscapeXml());
        assertEquals("", row.getViewVariableFormat());
        assertTrue(row.getViewColor().contains("background-color: #ff0000"));
        // Both the edit and delete links carry the row id set above, 9.
        assertTrue(row.getVariableDistinguishLink().contains("editDistinction(9)")
                && row.getVariableDistinguishLink().contains("deleteDistinction(9)"));
        assertTrue(row.getVariableLink().contains("SetVariableIdName(\"kwota\", \"Kwota\")"));
    }
}
