/*
 * A form validator that blocks the step with the global error "Komentarz jest wymagany" unless the
 * current process has a comment made in the form's current activity. It loads every comment of the
 * process through the comment service and scans them in order, stopping at the first comment whose
 * activity id matches the form's activity id, ignoring case.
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
 * The empty parameter list means the validator takes no configuration.
 */
@CustomValidator(
        description = "Walidacja dodania komentarza w tym zadaniu",
        parameters = {}
)
public class ValidateAddingComment implements CustomValdadorFormValidator {

    private static Logger log = Logger.getLogger(ValidateAddingComment.class);

    public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
        log.info("Validateing comment");
        boolean bResult = false;
        CommentService commentService = ServiceFactory.getCommentService();
        List<Comment> alComments = commentService.getCommentsForProcess(customActivityForm.getProcessId());

        for (Comment comment : alComments) {
            // compareToIgnoreCase returning 0 means the ids match apart from letter case, so
            // "Act_1" matches "act_1".
            if (comment.getActivityId().compareToIgnoreCase(customActivityForm.getActivityId()) == 0) {
                bResult = true;
                break;
            }
        }

        // An empty comment list leaves bResult false, so a process with no comments always fails.
        if (!bResult) {
            validationErrors.addGlobalError("Komentarz jest wymagany");
        }
    }
}
