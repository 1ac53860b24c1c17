// Stand-in for the Bukkit API (org.bukkit.permissions.PermissionDefault): only what the plug-in calls.
package org.bukkit.permissions;

import java.util.Locale;

/** Who holds a permission by default. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** Whether a sender with this operator status holds the permission by default. */
    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Parses plugin.yml values: true, false, op, not op (also notop, !op, isop, ...); null when unknown. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "")) {
            case "true", "t" -> TRUE;
            case "false", "f" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }
}
