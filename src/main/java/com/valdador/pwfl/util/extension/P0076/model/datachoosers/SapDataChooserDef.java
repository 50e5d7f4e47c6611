/*
 * Serves this chooser's definition, form criteria, custom keys and mappings by passing each
 * request, keyed by chooser id and language, to a new DefReaderImpl, and reports the chooser id it
 * answers for. No reader or result is kept between calls, so each lookup reads independently.
 */
package com.valdador.pwfl.util.extension.P0076.model.datachoosers;

import com.talrarex.CUF.util.DataChoosers.defs.DefReaderImpl;
import com.talrarex.util.form.datachooser.CustomKeys;
import com.talrarex.util.form.datachooser.Definition;
import com.talrarex.util.form.datachooser.FormCriteria;
import com.talrarex.util.form.datachooser.Mappings;
import com.talrarex.util.form.datachooser.StandardDataChooserDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the SAP data chooser - columns, criteria, custom keys and
 * mappings are read by DefReaderImpl
 *
 */
public class SapDataChooserDef implements StandardDataChooserDef {

    private Class<?> dcClass = SapDataChooser.class;

    public SapDataChooserDef() {
    }

    /**
     * Returns custom keys of the data chooser
     */
    @Override
    public List<CustomKeys> getCustomKeys(String sId, String sLanguage) {
        // A new reader is built on each call, and every lookup below does the same, so no reader
        // state is shared between them.
        DefReaderImpl dri = new DefReaderImpl();
        return dri.getCustomKeys(sId, sLanguage);
    }

    /**
     * Returns the data chooser definition
     */
    @Override
    public Definition getDef(String sId, String sLanguage) {
        DefReaderImpl dri = new DefReaderImpl();

        return dri.getDefinition(sId, sLanguage);
    }

    /**
     * Kryteria w dataChooser
     */
    @Override
    public List<FormCriteria> getFormCriteria(String sId, String sLanguage) {
        DefReaderImpl dri = new DefReaderImpl();

        return dri.getFormCriteria(sId, sLanguage);
    }

    @Override
    public List<String> getIds() {
        List<String> ids = new ArrayList<String>();

        // The list holds exactly one id and is built fresh on every call, so a caller changing it
        // affects nothing here.
        ids.add("/com/valdador/client/datachoosers/sap_data_chooser");
        return ids;
    }

    @Override
    public List<Mappings> getMappings(String sId, String sLanguage) {
        DefReaderImpl dri = new DefReaderImpl();
        return dri.getMappings(sId, sLanguage);
    }

}
