/*
 * Renders single rows through TableDecoratorWrapper and checks the links it builds. row() wraps
 * one object in a mock page context and initialises the decorator on it as row 0, so the getters
 * work on that object. The rows cover a document with two rights values, process protection rows,
 * and an advance-search result.
 */
package com.talrarex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.files.ExtendedDocumentData;
import com.valdador.pwfl.ContextTest;

import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

public class TableDecoratorWrapperTest extends ContextTest {

    private static TableDecoratorWrapper row(Object row) {
        TableDecoratorWrapper decorator = new TableDecoratorWrapper();
        // init must run before initRow. The list given holds only this row.
        decorator.init(new MockPageContext(new MockServletContext(), new MockHttpServletRequest()), Collections.singletonList(row), null);
        decorator.initRow(row, 0, 0);
        return decorator;
    }

    @Test
    public void aDocumentsLinksFollowItsDeleteAndModifyRights() throws Exception {
        ExtendedDocumentData document = new ExtendedDocumentData();
        document.setLDocumentId(3);
        document.setLDocClassId(2);
        document.setLFileId(7);
        document.setNewest(true);
        // With rights 1|4 = 5, the delete, edit and check-out links must all appear, built from
        // document id 3 and file id 7.
        document.setLDocumentRights(1 | 4);
        String links = row(document).getDocumentActionLink();
        assertTrue(links.contains("DeleteDocument.do?documentId=3") && links.contains("EditDocument.do?documentId=3"));
        assertTrue(links.contains("CheckOutFile.do?fileId=7"));

        // With rights 2|8 = 10, only the show-file link remains and the delete, edit and check-out
        // links must all be absent.
        document.setLDocumentRights(2 | 8);
        links = row(document).getDocumentActionLink();
        assertTrue(links.contains("ShowFile.do"));
        assertFalse(links.contains("DeleteDocument.do") || links.contains("EditDocument.do") || links.contains("CheckOutFile.do"));
    }

    @Test
    public void rightsRowsLinkToTheirRemovalUnlessTheRightIsGlobal() throws Exception {
        // The user id with a space must appear form-encoded as "jan+kowalski" in the removal link.
        String own = row(new ProcessProtection("jan kowalski", "false", "kp", true, false, false, false, false)).getProcessProtectionLink();
        assertTrue(own.contains("DeleteProcessProtection.do?userId=jan+kowalski&isGroup=false&procTypeId=kp"));
        // With the last constructor flag set, the row must carry no removal link.
        String global = row(new ProcessProtection("jan", "false", "kp", true, false, false, false, true)).getProcessProtectionLink();
        assertFalse(global.contains("DeleteProcessProtection.do"));
    }

    @Test
    public void anAdvanceSearchRowGivesItsLinksAddressAndItsTaskForAcceptance() throws Exception {
        TableDecoratorWrapper decorator = row(new AdvanceSearchResult("11_kp", "12_start",
                "<a href=\"ProcesActivity.do?activityId=12_start&processKey=11_kp\">KP</a>", new LinkedHashMap<>()));
        assertEquals("ProcesActivity.do?activityId=12_start&processKey=11_kp", decorator.getAdvanceRowLink());
        assertTrue(decorator.getCheckBoxForAcceptManyTasks().contains("value=\"11_kp;12_start\""));
    }
}
