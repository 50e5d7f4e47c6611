/*
 * Copies the process variable whose id comes from the first setter parameter into the fixed
 * variable identyfikator_typu_fakt. The process context is changed in place, and that same map is
 * returned.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.setters;

import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

import java.util.Map;

@Setter(description = "Setter ustawia aktualny typ faktury", parameters = {
		"Typ faktury"
})

public class InvoiceTypeSetter implements VariablesSetter {

	@Override
	public Map<String, Object> set(AcceptanceActivityForm acceptanceActivityForm,
			CustomParameter... customParameters) {
		
		String invoiceTypeId = customParameters[0].getId();
		Map<String, Object> mProcessMap = acceptanceActivityForm.getProcessContext();
		// A missing variable yields null, and that null is then stored under the fixed key.
		String invoiceValue = (String) mProcessMap.get(invoiceTypeId);
		
		mProcessMap.put("identyfikator_typu_fakt", invoiceValue);
		
		return mProcessMap;
	}
}
