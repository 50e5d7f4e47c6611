/*
 * Does the same as the plain comment check, failing unless a comment in the process was made in
 * the form's current activity. The difference is that the error text comes from the first
 * configured parameter. ValidatorTools.getCustomParameterValueOrStandard falls back to "Komentarz
 * jest wymagany" when that parameter's value is the text "null".
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The single declared parameter supplies the error message; validate reads it at index 0.
 */
@CustomValidator(
        description = "Walidacja dodania komentarza",
        parameters = { "terść komentarza" }
)
public class ValidateAddingCommentWithCustomAlert implements CustomValdadorFormValidator {

    private static Logger log = Logger.getLogger(ValidateAddingCommentWithCustomAlert.class);

    public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
        log.info("Validateing comment");
        boolean bResult = false;
        CommentService commentService = ServiceFactory.getCommentService();
        List<Comment> alComments = commentService.getCommentsForProcess(customActivityForm.getProcessId());

        for (Comment comment : alComments) {
            // Activity ids are compared ignoring case, and the loop stops at the first matching
            // comment.
            if (comment.getActivityId().compareToIgnoreCase(customActivityForm.getActivityId()) == 0) {
                bResult = true;
                break;
            }
        }

        if (!bResult) {
            // customParameters must have at least one element, or indexing [0] throws
            // ArrayIndexOutOfBoundsException. A value of "null" in any letter case selects the
            // standard message.
            validationErrors.addGlobalError(ValidatorTools.getCustomParameterValueOrStandard(customParameters[0], "Komentarz jest wymagany" ));
        }
    }
}
