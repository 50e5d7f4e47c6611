/*
 * Checks SearchQuery against real "kp" processes, each tagged with a unique nr_barcode and found
 * through a single active barcode criterion. The first test covers an exact match, a wildcard
 * match, the row limit of queryFirst and a user with no rights. The second test passes a saved
 * search view to queryFirst and shows that the view's owner, not the querying user, decides what
 * is found.
 */
package com.valdador.pwfl.workflow.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class SearchQueryTest extends ContextTest {

    @Autowired
    private ProcessService processService;

    /**
     * Starts a "kp" process as admin with only nr_barcode set and returns its id, which the
     * assertions compare with AdvanceSearchResult.getProcessId.
     */
    private String process(String barcode) {
        return processService.createProcess(new ProcessBuilderDefinition("kp", "admin", null, null,
                Collections.singletonMap("nr_barcode", barcode)));
    }

    private static AdvanceVariableForm[] barcode(String value) {
        AdvanceVariableForm variable = new AdvanceVariableForm();
        variable.setName("nr_barcode");
        variable.setValue(value);
        variable.setActive("on");
        // The criteria array keeps a null slot after the active entry, so SearchQuery is run with
        // an array that has an empty entry beside the real one.
        return new AdvanceVariableForm[] {variable, null};
    }

    private static String view(String owner) {
        UserSearchViewTable view = new UserSearchViewTable();
        view.setViewName("Widok");
        view.setUserName(owner);
        // Saves a view named "Widok" for the owner and returns its generated key as a string, the
        // form in which queryFirst takes a view.
        return String.valueOf(new DBManagement().addUserSearchView(view));
    }

    @Test
    public void findsTheProcessesWhoseVariablesMatchInTheDefinitionsTheUserMayView() {
        // nanoTime makes the tag unique to this run, so processes left by earlier runs do not
        // match the barcodes searched here.
        String tag = "SQ" + System.nanoTime();
        String wanted = process(tag + "-1");
        process(tag + "-2");

        List<AdvanceSearchResult> found = new SearchQuery("admin", barcode(tag + "-1")).queryFirst(10);
        assertEquals(1, found.size());
        assertEquals(wanted, found.get(0).getProcessId());
        assertEquals(tag + "-1", found.get(0).getValues().get("nr_barcode"));
        assertTrue(found.get(0).getSearchLink().contains(wanted));

        // The trailing asterisk matches both tag-1 and tag-2, and a limit of 1 cuts the same query
        // down to one row.
        assertEquals(2, new SearchQuery("admin", barcode(tag + "*")).queryFirst(10).size());
        assertEquals(1, new SearchQuery("admin", barcode(tag + "*")).queryFirst(1).size());
        // A user name that was given no rights sees none of the matches.
        assertTrue(new SearchQuery("bez_praw_" + tag, barcode(tag + "*")).queryFirst(10).isEmpty());
    }

    @Test
    public void anotherUsersViewIsSearchedWithoutTheUsersProcessRights() {
        String tag = "SV" + System.nanoTime();
        process(tag);
        SearchQuery query = new SearchQuery("bez_praw_" + tag, barcode(tag));

        assertEquals(1, query.queryFirst(10, view("admin")).size());
        // The criteria and the user are the same as above, but this view belongs to the no-rights
        // name in upper case, so nothing is found.
        assertTrue(query.queryFirst(10, view("BEZ_PRAW_" + tag)).isEmpty());
    }
}
