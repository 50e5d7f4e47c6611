/*
 * Hands out the program's service beans by type from SpringContext's static context, looking each
 * up again on every call. They cover users, roles, user settings, substitutions, document classes,
 * archive storage, documents, templates, files, processes, activities and comments.
 * getCustomService is the exception: it builds a new CustomServiceImpl for the entity class, and
 * that object is not a bean. It reaches Spring only when its methods run.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.support.CustomService;

import java.io.Serializable;

/** Static access to the program's services for code that is not a Spring bean. */
public class ServiceFactory {

    /**
     * Fails, like the other getters, if the context is not set yet or holds no single UserService
     * bean.
     */
    public static UserService getUserService() {
        return SpringContext.getBean(UserService.class);
    }

    /**
     * keyType binds K at the call site, e.g. getCustomService(Podatek.class, String.class) gives a
     * CustomService<Podatek, String>; the service itself is built from the entity class.
     */
    public static <T, K extends Serializable> CustomService<T, K> getCustomService(Class<T> type, Class<K> keyType) {
        return new CustomServiceImpl<>(type);
    }

    public static com.valdador.pwfl.administration.structure.RoleService getRoleService() {
        return SpringContext.getBean(com.valdador.pwfl.administration.structure.RoleService.class);
    }

    public static com.valdador.pwfl.administration.user.UserSettingsService getUserSettingsService() {
        return SpringContext.getBean(com.valdador.pwfl.administration.user.UserSettingsService.class);
    }

    public static com.valdador.pwfl.administration.substitution.SubstitutionService getSubstitutionService() {
        return SpringContext.getBean(com.valdador.pwfl.administration.substitution.SubstitutionService.class);
    }

    public static com.valdador.pwfl.archive.DocumentClassService getDocumentClassService() {
        return SpringContext.getBean(com.valdador.pwfl.archive.DocumentClassService.class);
    }

    public static com.valdador.pwfl.archive.ArchiveStorageService getArchiveStorageService() {
        return SpringContext.getBean(com.valdador.pwfl.archive.ArchiveStorageService.class);
    }

    public static com.valdador.pwfl.archive.DocumentService getDocumentService() {
        return SpringContext.getBean(com.valdador.pwfl.archive.DocumentService.class);
    }

    public static com.valdador.pwfl.archive.DocumentTemplateService getDocumentTemplateService() {
        return SpringContext.getBean(com.valdador.pwfl.archive.DocumentTemplateService.class);
    }

    public static com.valdador.pwfl.archive.FileService getFileService() {
        return SpringContext.getBean(com.valdador.pwfl.archive.FileService.class);
    }

    public static com.valdador.pwfl.workflow.process.ProcessService getProcessService() {
        return SpringContext.getBean(com.valdador.pwfl.workflow.process.ProcessService.class);
    }

    public static com.valdador.pwfl.workflow.activity.ActivityService getActivityService() {
        return SpringContext.getBean(com.valdador.pwfl.workflow.activity.ActivityService.class);
    }

    public static com.valdador.pwfl.workflow.process.CommentService getCommentService() {
        return SpringContext.getBean(com.valdador.pwfl.workflow.process.CommentService.class);
    }
}
