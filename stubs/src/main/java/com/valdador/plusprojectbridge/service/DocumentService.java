// Stand-in for the project-management bridge's documents: archive files attached to projects and tasks, kept in pm_mpp_document.
package com.valdador.plusprojectbridge.service;

import com.valdador.plusprojectbridge.PlusProjectBridge;

import java.util.List;

public class DocumentService {

    /** Attaches the archive files to the project, and to its task when one is given. */
    public void addDocument(List<Long> fileIds, Long projectId, Long taskId) {
        for (Long fileId : fileIds) {
            PlusProjectBridge.getJdbcTemplate().update("insert into pm_mpp_document (project_id, task_id, file_id, added_by) "
                    + "values (?, ?, ?, ?)", projectId, taskId, fileId, currentUser());
        }
    }

    /** Attaches the files of the project itself to the task, leaving out those the task already has. */
    public void rewriteDocuments(Long projectId, Long taskId) {
        PlusProjectBridge.getJdbcTemplate().update("insert into pm_mpp_document (project_id, task_id, file_id, added_by) "
                + "select distinct d.project_id, ?, d.file_id, ? from pm_mpp_document d where d.project_id = ? and d.task_id is null "
                + "and not exists (select 1 from pm_mpp_document t where t.task_id = ? and t.file_id = d.file_id)",
                taskId, currentUser(), projectId, taskId);
    }

    private static String currentUser() {
        return PlusProjectBridge.getService(ServiceProvider.class).getContext().getCurrentUser();
    }
}
