// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read and written as YAML (through SnakeYAML). */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        List<String> header = options().getHeader();
        for (String line : header) {
            out.append(line == null || line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        if (!header.isEmpty()) {
            out.append('\n');
        }
        String dump = yaml().dump(toMap(this));
        if (!dump.equals("{}\n")) {
            out.append(dump);
        }
        return out.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (input != null && !(input instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (input != null) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) input).entrySet()) {
                set(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        options().setHeader(parseHeader(contents));
    }

    /** The comment lines at the top of the text, without "# ". */
    private static List<String> parseHeader(String contents) {
        List<String> header = new ArrayList<>();
        for (String line : contents.split("\r?\n")) {
            if (!line.startsWith("#")) {
                break;
            }
            header.add(line.startsWith("# ") ? line.substring(2) : line.substring(1));
        }
        return header;
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((key, value) ->
                out.put(key, value instanceof ConfigurationSection child ? toMap(child) : value));
        return out;
    }

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(Integer.MAX_VALUE);
        dumper.setAllowUnicode(true);
        // The loader keeps SnakeYAML's default limits on aliases and text size. Bukkit raises both
        // to Integer.MAX_VALUE, so a very large or alias-heavy file that Bukkit reads can fail
        // here.
        LoaderOptions loader = new LoaderOptions();
        // A SafeConstructor and a plain Representer are used. So, unlike Bukkit, a map with an
        // "==" key is not rebuilt into a ConfigurationSerializable object on load, and such
        // objects are not written back as those maps on save.
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    /** Reads the file; a missing or unreadable file gives an empty configuration (unreadable is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Reads the text; unreadable text gives an empty configuration and is logged. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
