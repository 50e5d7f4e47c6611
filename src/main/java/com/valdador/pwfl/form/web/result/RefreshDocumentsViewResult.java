/*
 * JSON answer that adds a list of document view panel names to success and message.
 */
package com.valdador.pwfl.form.web.result;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RefreshDocumentsViewResult extends SubmitResult {

    private List<String> documentViewPanels;
}
