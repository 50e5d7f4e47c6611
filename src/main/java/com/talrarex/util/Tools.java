/*
 * Static helpers for the screens: a file-type map, string re-encodings, a process-name fallback
 * and two builders of system-rights rows. Both builders get the holders of a right from the same
 * native query in getRightHolders. One appends a SystemProtection per holder; the other merges
 * holders into one flat row per name and sets the right's flag through the FLAT_RIGHTS setter
 * table. The caller supplies the Hibernate session.
 */
package com.talrarex.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;

/** Helpers of the screens: encodings of request values, file types, process names and the system rights lists. */
public class Tools {

    public static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP = new MimetypesFileTypeMap();

    static {
        // Each newline-separated entry is a type followed by the extensions mapped to it. An
        // extension with no entry gets the map's default type, application/octet-stream.
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("image/png png PNG\nimage/jpeg jpg jpeg JPG JPEG\nimage/gif gif GIF\n"
                + "image/bmp bmp\napplication/pdf pdf PDF\ntext/plain txt TXT\ntext/csv csv\ntext/xml xml");
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Encodes the UTF-8 bytes, so "ab" gives "YWI=". A null value throws NullPointerException.
     */
    public static String encodeStringBase64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** A request value the container read as ISO-8859-1, read again as UTF-8. */
    public static String decodeUTF8String(String value) {
        // A null value passes through as null. ISO-8859-1 turns each char below 256 back into its
        // one byte, so the original UTF-8 bytes are restored: two chars read from the bytes C4 85
        // become "ą".
        return value == null ? null : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    public static String encodeJavaUTF8String(String value) {
        // This is form-style encoding: a space becomes "+" and "&" becomes "%26", so "a b&c" gives
        // "a+b%26c".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static String decodeJavaUTF8String(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** The process's name, or its definition's name when it has none. */
    public static String getProcessName(String processName, String processDefinitionId) {
        // Blank means null, empty or only whitespace, so "  " falls through to the definition
        // lookup.
        if (StringUtils.isNotBlank(processName)) {
            return processName;
        }
        WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefinitionId);
        return workflowProcess == null ? processName : workflowProcess.getName();
    }

    /** Adds a row for each user and group holding exactly the right. */
    public static ArrayList AddRightsToSystemRights(Session session, String rightName, String viewName, ArrayList rights) {
        for (Object[] holder : getRightHolders(session, rightName)) {
            rights.add(new SystemProtection((String) holder[0], String.valueOf(holder[1]), rightName, viewName));
        }
        return rights;
    }

    /** Marks the right in the row (by user or group name) of each user and group holding exactly the right. */
    public static HashMap AddRightsToFlatSystemRights(Session session, String rightName, String viewName, HashMap users) {
        for (Object[] holder : getRightHolders(session, rightName)) {
            // A name already in the map from an earlier right reuses its row, so several rights
            // collect on one row. A new name gets a fresh row.
            SystemProtectionFlat row = (SystemProtectionFlat) users.computeIfAbsent(holder[0], name -> new SystemProtectionFlat((String) name));
            row.setIsGroup(String.valueOf(holder[1]));
            // The lowercased right name must be a key of FLAT_RIGHTS to find its setter. The flag
            // is stored as the string "true".
            FLAT_RIGHTS.get(rightName.toLowerCase()).accept(row, "true");
        }
        return users;
    }

    /**
     * Maps each lowercased right name to the setter of its column in the flat row.
     */
    private static final Map<String, BiConsumer<SystemProtectionFlat, String>> FLAT_RIGHTS = Map.ofEntries(
            Map.entry("system", SystemProtectionFlat::setSystem),
            Map.entry("system.admin", SystemProtectionFlat::setAdmin),
            Map.entry("system.archive", SystemProtectionFlat::setArchive),
            Map.entry("system.archive.docclasses", SystemProtectionFlat::setDocclasses),
            Map.entry("system.archive.links", SystemProtectionFlat::setLinks),
            Map.entry("system.workflow", SystemProtectionFlat::setWorkflow),
            Map.entry("system.workflow.processes.create", SystemProtectionFlat::setCreateprocess),
            Map.entry("system.workflow.tasks", SystemProtectionFlat::setTasks),
            Map.entry("system.workflow.processes.view", SystemProtectionFlat::setSearchprocess),
            Map.entry("system.workflow.processes.stats", SystemProtectionFlat::setStats),
            Map.entry("system.workflow.calendar", SystemProtectionFlat::setCalendar),
            Map.entry("system.reports", SystemProtectionFlat::setReports),
            Map.entry("system.useraccount", SystemProtectionFlat::setUseraccount),
            Map.entry("system.plugins", SystemProtectionFlat::setPlugins),
            Map.entry("system.views", SystemProtectionFlat::setViews));

    @SuppressWarnings("unchecked")
    private static List<Object[]> getRightHolders(Session session, String rightName) {
        // The name match ignores case but is otherwise exact, so "system" does not match
        // "system.admin". Rows are ordered by the group flag, then by id.
        return session.createNativeQuery("SELECT user_id, is_group FROM pm_rights WHERE lower(right_name) = lower(:name) ORDER BY is_group, user_id")
                .setParameter("name", rightName).list();
    }
}
