/*
 * Persistence of the comments attached to a process, queried by process id.
 */
package com.valdador.pwfl.workflow.process;

import java.util.List;

public interface CommentService {

    void createComment(Comment comment);

    /** The comments of the process, oldest first. */
    List<Comment> getCommentsForProcess(String processId);
}
