// Stand-in server helper (not part of the Bukkit API): how a command sender's permissions resolve.
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;

/**
 * Resolves a permission as Bukkit does: a value set on the sender wins, then the defaults of the
 * registered permissions (TRUE, FALSE, OP, NOT_OP); a permission nobody registered is granted to ops
 * only. Granting a registered permission also grants its children (denying it inverts them).
 */
public final class Permissions {

    private Permissions() {
    }

    public static boolean has(boolean op, Map<String, Boolean> explicit, String node) {
        String name = node.toLowerCase(Locale.ROOT);
        PluginManager pm = Bukkit.getServer() == null ? null : Bukkit.getPluginManager();
        Map<String, Boolean> effective = new HashMap<>();
        if (pm != null) {
            for (Permission permission : pm.getPermissions()) {
                if (permission.getDefault().getValue(op)) {
                    grant(pm, effective, permission.getName(), true, 0);
                }
            }
        }
        for (Map.Entry<String, Boolean> entry : explicit.entrySet()) {
            grant(pm, effective, entry.getKey().toLowerCase(Locale.ROOT), entry.getValue(), 0);
        }
        Boolean value = effective.get(name);
        if (value != null) {
            return value;
        }
        Permission registered = pm == null ? null : pm.getPermission(name);
        return registered != null ? registered.getDefault().getValue(op) : op;
    }

    private static void grant(PluginManager pm, Map<String, Boolean> effective, String name, boolean value, int depth) {
        effective.put(name, value);
        // Children more than 16 levels below a granted permission are recorded but their own
        // children are not followed, whereas Bukkit's PermissibleBase follows child permissions
        // with no depth limit.
        Permission permission = pm == null || depth > 16 ? null : pm.getPermission(name);
        if (permission == null) {
            return;
        }
        for (Map.Entry<String, Boolean> child : permission.getChildren().entrySet()) {
            grant(pm, effective, child.getKey().toLowerCase(Locale.ROOT), child.getValue() == value, depth + 1);
        }
    }
}
