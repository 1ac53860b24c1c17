/*
 * Loads messages.yml once, first copying the bundled file into the data folder when it is missing.
 * A key is then turned into a Component by filling the placeholders into its &-coded text and
 * converting the result through Mini.
 */
package codes.castled.gpexpansion.config;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.libs.kyori.adventure.text.Component;
import codes.castled.gpexpansion.util.Mini;

import java.io.File;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player-facing texts from messages.yml (&amp;-coded), with placeholders given as pairs of
 * "{name}", value.
 */
public final class Messages {

    private final FileConfiguration messages;

    public Messages(GPExpansionPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // Passing false keeps any existing file; the check above already skips that case.
            plugin.saveResource("messages.yml", false);
        }
        // The file is loaded only once here, so edits to messages.yml need a new Messages
        // instance.
        this.messages = YamlConfiguration.loadConfiguration(file);
    }

    /** The &amp;-coded text of the key with the placeholders filled in; the key itself when unknown. */
    public String getRaw(String key, String... placeholderPairs) {
        // An unknown key returns the key itself, so a missing entry shows its name instead of
        // nothing.
        String text = messages.getString(key, key);
        // Placeholders are read two at a time, and an odd last element is ignored, so ("{id}",
        // "5", "{x}") replaces only {id}.
        for (int i = 0; i + 1 < placeholderPairs.length; i += 2) {
            text = text.replace(placeholderPairs[i], String.valueOf(placeholderPairs[i + 1]));
        }
        return text;
    }

    public Component get(String key, String... placeholderPairs) {
        return Mini.fromLegacyAmpersand(getRaw(key, placeholderPairs));
    }

    public void send(CommandSender receiver, String key, String... placeholderPairs) {
        Mini.send(receiver, get(key, placeholderPairs));
    }
}
