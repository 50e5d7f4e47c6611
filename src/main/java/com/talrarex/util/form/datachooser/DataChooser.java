/*
 * Interface giving one page of chooser rows and the total row count.
 */
package com.talrarex.util.form.datachooser;

import java.util.List;
import java.util.Map;

/** A source of rows for a form's data chooser window; POST /api/form/datachooser calls it by class name. */
public interface DataChooser {

    List<Map<String, String>> getDataChooserResult(int start, int limit, String orderProperty, String orderDir,
            Map<String, String> criteria, Map<String, String> customKeys);

    /**
     * Takes the same criteria and custom keys as the page call, but no paging or order.
     */
    int getDataChooserResultSize(Map<String, String> criteria, Map<String, String> customKeys);
}
