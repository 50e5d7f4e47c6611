/*
 * Interface answering, for each id from getIds and a language, the window, its criteria, its
 * custom keys and its column mappings.
 */
package com.talrarex.util.form.datachooser;

import java.util.List;

/** The description of a standard data chooser's window, per definition id and language. */
public interface StandardDataChooserDef {

    List<String> getIds();

    Definition getDef(String id, String language);

    List<FormCriteria> getFormCriteria(String id, String language);

    List<CustomKeys> getCustomKeys(String id, String language);

    List<Mappings> getMappings(String id, String language);
}
