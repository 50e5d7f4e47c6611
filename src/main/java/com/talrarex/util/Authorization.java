/*
 * Checks and edits the rights stored in the pm_rights table. checkRight gathers cached sets of
 * held names for the subject, for everybody and, for a user with withGroups, for each of the
 * user's groups, then matches every held name against the wanted one part by part. Sets stay
 * cached per subject until addRight, deleteRight or clearRightsTree drops them, so rows changed by
 * other means stay invisible until the entry is cleared. GetDocClassConditionProtection separately
 * builds an SQL filter from the conditional protections of the user and their groups.
 */
package com.talrarex.util;

import com.talrarex.database.DBManagement;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * The rights store. A right is a dotted name granted to a user, a group or everybody ("*"); a granted name
 * also grants every name that contains its parts in the same order, e.g. "System.Archive.DocClasses.read"
 * grants "System.Archive.DocClasses.5.read". Checks answer 0 when the right is granted, 1 when not.
 */
public class Authorization {

    private static final Logger log = Logger.getLogger(Authorization.class);

    private static final String EVERYBODY = "*";

    /**
     * Cache of held right names keyed "u:name" or "g:name"; entries are filled lazily by
     * getRightsTree and never expire on their own.
     */
    private static final Map<String, Set<String>> rightsTrees = new ConcurrentHashMap<>();

    public static int checkRight(String rightName, String userId, boolean isGroup, boolean withGroups) throws SQLException {
        // Both the wanted and the held names are lowercased before matching, so case never
        // matters; held names are split again on every check.
        String[] wanted = split(rightName);
        List<Set<String>> trees = new ArrayList<>();
        trees.add(getRightsTree(userId, isGroup));
        trees.add(getRightsTree(EVERYBODY, false));
        // A group subject never pulls in further groups; e.g. user "ann" in group "ops" is checked
        // against "u:ann", "u:*" and "g:ops", everybody being stored with the user flag.
        if (withGroups && !isGroup) {
            for (String group : getGroups(userId)) {
                trees.add(getRightsTree(group, true));
            }
        }
        // Returns at the first match; 1 means no held name in any set matched, including when all
        // sets are empty.
        for (Set<String> tree : trees) {
            for (String held : tree) {
                if (grants(split(held), wanted)) {
                    return 0;
                }
            }
        }
        return 1;
    }

    public static int CheckRight(String rightName, String userId, boolean isGroup, boolean withGroups) {
        try {
            return checkRight(rightName, userId, isGroup, withGroups);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return 1;
        }
    }

    public static int CheckRight(String rightName, String userId, boolean isGroup) {
        // withGroups defaults to true for users and false for groups.
        return CheckRight(rightName, userId, isGroup, !isGroup);
    }

    public static void addRight(String rightName, String userId, boolean isGroup) {
        // Conflicting inserts are ignored rather than failing; the finally step in update drops
        // the cached set either way.
        update("INSERT INTO pm_rights (right_name, user_id, is_group) VALUES (?, ?, ?) ON CONFLICT DO NOTHING", rightName, userId, isGroup);
    }

    public static void deleteRight(String rightName, String userId, boolean isGroup) {
        // The name comparison is case-insensitive in SQL, matching the lowercase matching of
        // checkRight, while the id and group flag must match exactly.
        update("DELETE FROM pm_rights WHERE lower(right_name) = lower(?) AND user_id = ? AND is_group = ?", rightName, userId, isGroup);
    }

    public static void clearRightsTree(String userId) {
        // Drops both the user and the group entry for the name, since the caller does not say
        // which it is.
        rightsTrees.remove(key(userId, false));
        rightsTrees.remove(key(userId, true));
    }

    /**
     * The SQL condition on the documents (pm_documents) that the user's conditional rights on the class leave
     * visible, after the prefix; empty when no conditional right limits the user.
     */
    public static String GetDocClassConditionProtection(String prefix, String userId, String docClassId) {
        // A non-numeric class id throws NumberFormatException here, before any lookup.
        Long classId = Long.valueOf(docClassId);
        List<DocumentProtection> protections = new ArrayList<>(
                CoreServiceFactory.getDocumentProtectionService().getDocumentProtectionForUser(userId, false, classId));
        // Protections of every group the user belongs to are added; when none exist at all, the
        // class stays unfiltered.
        for (String group : getGroups(userId)) {
            protections.addAll(CoreServiceFactory.getDocumentProtectionService().getDocumentProtectionForUser(group, true, classId));
        }
        if (protections.isEmpty()) {
            return "";
        }
        String ids = protections.stream().map(p -> String.valueOf(p.getId())).collect(Collectors.joining(","));
        // Example: protections 3 and 9 give "... WHERE p.id IN (3,9))" after the prefix; a
        // document stays visible when one of its index values equals the value of a listed
        // protection on the same index. The prefix is prepended as given, so it must supply any
        // spacing the caller's SQL needs.
        return prefix + "AND pm_documents.id IN (SELECT di.document_id FROM pm_document_indexes di JOIN pm_docclass_protections p"
                + " ON p.index_id = di.index_id AND p.value = di.value WHERE p.id IN (" + ids + "))";
    }

    private static boolean grants(String[] held, String[] wanted) {
        // The first parts must match exactly, so a right under one root never grants a name under
        // another; a held name with no parts never grants.
        if (held.length == 0 || !held[0].equals(wanted[0])) {
            return false;
        }
        // Greedy in-order match: each held part must appear in wanted after the previous one.
        // Example: held system.archive.docclasses.read against wanted
        // system.archive.docclasses.5.read matches all four parts, skipping "5", so h reaches 4
        // and it grants; held ...5.read does not grant ...read, as "5" is never found.
        int h = 0;
        for (int w = 0; w < wanted.length && h < held.length; w++) {
            if (held[h].equals(wanted[w])) {
                h++;
            }
        }
        return h == held.length;
    }

    private static String[] split(String rightName) {
        // Locale.ROOT keeps the lowercasing independent of the server's locale; the dot is escaped
        // because split takes a regular expression.
        return rightName.toLowerCase(Locale.ROOT).split("\\.");
    }

    private static Set<String> getRightsTree(String userId, boolean isGroup) throws SQLException {
        // The lookup and the put are not locked together: two threads that miss at once both query
        // the table, and the later put replaces the earlier set.
        String key = key(userId, isGroup);
        Set<String> tree = rightsTrees.get(key);
        if (tree == null) {
            tree = new HashSet<>();
            // The connection is closed in finally; when the query fails nothing is cached, so the
            // next check queries again.
            Connection connection = DBManagement.ConnectToDB();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT right_name FROM pm_rights WHERE user_id = ? AND is_group = ?")) {
                statement.setString(1, userId);
                statement.setBoolean(2, isGroup);
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        tree.add(rs.getString(1));
                    }
                }
            } finally {
                DBManagement.CloseConnection(connection);
            }
            rightsTrees.put(key, tree);
        }
        return tree;
    }

    private static List<String> getGroups(String userId) {
        // A user who is not found yields no groups, so only their own and everybody's rights
        // apply.
        User user = ServiceFactory.getUserService().getUser(userId, "groups");
        List<String> groups = new ArrayList<>();
        if (user != null) {
            for (UserGroup group : user.getGroups()) {
                groups.add(group.getName());
            }
        }
        return groups;
    }

    private static String key(String userId, boolean isGroup) {
        // The prefixes keep a user and a group of the same name apart in the cache.
        return (isGroup ? "g:" : "u:") + userId;
    }

    private static void update(String sql, String rightName, String userId, boolean isGroup) {
        Connection connection = null;
        try {
            connection = DBManagement.ConnectToDB();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, rightName);
                statement.setString(2, userId);
                statement.setBoolean(3, isGroup);
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            // The cache entry is dropped in finally, even when the update fails, so the next check
            // reloads from the table; SQL errors reach the caller as IllegalStateException.
            DBManagement.CloseConnection(connection);
            rightsTrees.remove(key(userId, isGroup));
        }
    }
}
