// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): what plugin.yml holds.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

/** The contents of plugin.yml: name, main class, version, dependencies, commands and permissions. */
public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private String description = "";
    private List<String> authors = new ArrayList<>();
    private List<String> depend = new ArrayList<>();
    private List<String> softDepend = new ArrayList<>();
    private String apiVersion;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    /** Reads plugin.yml; name, main and version are required. */
    public PluginDescriptionFile(Reader reader) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(reader);
        } catch (java.io.IOException | InvalidConfigurationException e) {
            // Bukkit's constructor throws the checked InvalidDescriptionException for a bad
            // plugin.yml; this stub throws an unchecked IllegalArgumentException instead, here and
            // for missing keys.
            throw new IllegalArgumentException("Invalid plugin.yml: " + e.getMessage(), e);
        }
        // The stub only checks that the name is not blank; Bukkit also rejects names with
        // characters other than letters, digits, spaces, underscores, dots and hyphens, and turns
        // spaces into underscores.
        this.name = required(yaml, "name");
        this.main = required(yaml, "main");
        this.version = required(yaml, "version");
        this.description = yaml.getString("description", "");
        this.apiVersion = yaml.getString("api-version");
        this.authors = names(yaml, "author", "authors");
        this.depend = names(yaml, "depend", null);
        this.softDepend = names(yaml, "softdepend", null);
        ConfigurationSection commandSection = yaml.getConfigurationSection("commands");
        if (commandSection != null) {
            for (String command : commandSection.getKeys(false)) {
                ConfigurationSection c = commandSection.getConfigurationSection(command);
                commands.put(command, c == null ? new LinkedHashMap<>() : c.getValues(false));
            }
        }
        // The top-level default-permission key, which Bukkit applies to these permissions, is not
        // read here, so they fall back to OP.
        ConfigurationSection permissionSection = yaml.getConfigurationSection("permissions");
        if (permissionSection != null) {
            // Permission names hold dots, so they are read as keys, not as paths.
            permissionSection.getValues(false).forEach((permission, p) ->
                    permissions.add(permission(permission, p instanceof ConfigurationSection s ? s : null)));
        }
    }

    private static String required(YamlConfiguration yaml, String key) {
        String value = yaml.getString(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return value;
    }

    private static List<String> names(YamlConfiguration yaml, String single, String plural) {
        List<String> out = new ArrayList<>();
        if (yaml.isList(single)) {
            out.addAll(yaml.getStringList(single));
        } else if (yaml.getString(single) != null) {
            out.add(yaml.getString(single));
        }
        if (plural != null) {
            out.addAll(yaml.getStringList(plural));
        }
        return out;
    }

    private static Permission permission(String name, ConfigurationSection section) {
        if (section == null) {
            return new Permission(name);
        }
        PermissionDefault def = section.contains("default")
                ? PermissionDefault.getByName(section.getString("default")) : null;
        Map<String, Boolean> children = new LinkedHashMap<>();
        ConfigurationSection childSection = section.getConfigurationSection("children");
        if (childSection != null) {
            for (String child : childSection.getKeys(false)) {
                children.put(child, childSection.getBoolean(child, true));
            }
        } else {
            for (String child : section.getStringList("children")) {
                children.put(child, true);
            }
        }
        return new Permission(name, section.getString("description"), def, children);
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    /** "Name vVersion". */
    public String getFullName() {
        return name + " v" + version;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    /** Command name to its settings (description, usage, aliases, permission, permission-message). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
