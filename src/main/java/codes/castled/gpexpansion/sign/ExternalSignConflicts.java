/*
 * Works out which short sign headers, "[buy]" and "[sell]", two other plugins (looked up by name)
 * already handle, and picks a sell-sign header that avoids them. conflictedHeaders runs only when
 * the config asks to yield, then merges what each enabled plugin reports, reading its live
 * settings first and its config.yml from the data folder as a fallback. Parsed files are cached
 * per path and mode until their timestamp or size changes. Every comparison goes through
 * normalizeHeader, so colour codes, case and outer spaces don't matter.
 */
package codes.castled.gpexpansion.sign;

import codes.castled.gpexpansion.GPExpansionPlugin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class ExternalSignConflicts {
    private static final String BUY_HEADER = "[buy]";
    private static final String SELL_HEADER = "[sell]";

    /**
     * A cached entry is reused only while both the timestamp and the length match the file on
     * disk.
     */
    private record CachedFileSigns(long lastModified, long length, Set<String> headers) {
    }

    /**
     * Keys are the absolute path plus "#" plus the module-check flag, so one file read in both
     * modes has two entries; entries are never removed.
     */
    private static final ConcurrentMap<String, CachedFileSigns> FILE_CACHE = new ConcurrentHashMap<>();

    private ExternalSignConflicts() {
    }

    /**
     * The result keeps insertion order, with the Essentials lookup first, and is empty whenever
     * yielding is off or there is no plugin manager.
     */
    public static Set<String> conflictedHeaders(GPExpansionPlugin plugin) {
        if (plugin == null || plugin.getConfigManager() == null
                || !plugin.getConfigManager().shouldYieldToExternalEnabledSigns()) {
            return Set.of();
        }

        // Checking the server first avoids asking for a plugin manager before a server exists.
        PluginManager pm = Bukkit.getServer() != null ? Bukkit.getPluginManager() : null;
        if (pm == null) {
            return Set.of();
        }

        Set<String> conflicted = new LinkedHashSet<>(2);
        collectFromEssentials(pm.getPlugin("Essentials"), conflicted);
        collectFromAllium(pm.getPlugin("Allium"), conflicted);
        return conflicted.isEmpty() ? Set.of() : Collections.unmodifiableSet(conflicted);
    }

    /**
     * The header is normalized before the lookup, so "&a[Sell] " matches a conflicted "[sell]".
     */
    public static boolean isConflictedHeader(GPExpansionPlugin plugin, String header) {
        if (header == null || header.isBlank()) {
            return false;
        }
        Set<String> conflicted = conflictedHeaders(plugin);
        if (conflicted.isEmpty()) {
            return false;
        }
        return conflicted.contains(normalizeHeader(header));
    }

    /**
     * Tries hanging-sign inputs (only when hanging), then regular inputs, then the fallback, then
     * "[sell]", "[buy]" and finally "[sell claim]". Example: conflicted {[sell]}, no configured
     * inputs, null fallback gives "[buy]".
     */
    public static String preferredSellInputHeader(GPExpansionPlugin plugin, boolean hanging, String fallback) {
        Set<String> conflicted = conflictedHeaders(plugin);
        if (plugin != null) {
            FileConfiguration cfg = plugin.getConfig();
            if (hanging) {
                String match = firstAllowed(cfg.getStringList("signs.sell.hanging-sign-formats.inputs"), conflicted);
                if (match != null) {
                    return match;
                }
            }
            String match = firstAllowed(cfg.getStringList("signs.sell.sign-formats.inputs"), conflicted);
            if (match != null) {
                return match;
            }
        }

        // The fallback is returned as written; only its normalized form is checked.
        if (fallback != null && !fallback.isBlank() && !conflicted.contains(normalizeHeader(fallback))) {
            return fallback;
        }

        if (!conflicted.contains(SELL_HEADER)) {
            return SELL_HEADER;
        }

        if (!conflicted.contains(BUY_HEADER)) {
            return BUY_HEADER;
        }

        return "[sell claim]";
    }

    public static void logActiveConflicts(GPExpansionPlugin plugin) {
        if (plugin == null) {
            return;
        }

        Set<String> conflicted = conflictedHeaders(plugin);
        if (conflicted.isEmpty()) {
            return;
        }

        plugin.getLogger().info(
                "Detected enabledSigns " + conflicted
                        + " in Essentials/Allium; dropping conflicting short claim-sell sign syntax"
                        + " (use [sell claim] or [buy claim] instead)."
        );
    }

    /**
     * Accepts names with or without brackets in any case, such as "Buy", "[SELL]" or " sell ";
     * other sign names are ignored and repeats collapse in the set.
     */
    public static Set<String> conflictedHeadersFromEnabledSigns(Collection<String> enabledSigns) {
        if (enabledSigns == null || enabledSigns.isEmpty()) {
            return Set.of();
        }

        Set<String> headers = new LinkedHashSet<>(2);
        for (String raw : enabledSigns) {
            if (raw == null) {
                continue;
            }
            String token = raw.trim().toLowerCase(Locale.ROOT);
            // "[Buy]" becomes "buy" here, after trimming and lowercasing.
            if (token.startsWith("[") && token.endsWith("]") && token.length() >= 2) {
                token = token.substring(1, token.length() - 1).trim();
            }

            if ("buy".equals(token)) {
                headers.add(BUY_HEADER);
            } else if ("sell".equals(token)) {
                headers.add(SELL_HEADER);
            }
        }

        return headers.isEmpty() ? Set.of() : Collections.unmodifiableSet(headers);
    }

    public static Set<String> readConflictedHeadersFromConfigFile(File configFile, boolean checkAlliumSignsModule) {
        if (configFile == null || !configFile.isFile()) {
            return Set.of();
        }

        String cacheKey = configFile.getAbsolutePath() + "#" + checkAlliumSignsModule;
        long lastModified = configFile.lastModified();
        long length = configFile.length();

        CachedFileSigns cached = FILE_CACHE.get(cacheKey);
        // Change detection rests only on modification time and byte length; the file is parsed
        // again when either differs.
        if (cached != null && cached.lastModified() == lastModified && cached.length() == length) {
            return cached.headers();
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(configFile);
        Set<String> parsed;
        // A missing "modules.signs" key counts as enabled, so only an explicit false clears the
        // result.
        if (checkAlliumSignsModule && !yaml.getBoolean("modules.signs", true)) {
            parsed = Set.of();
        } else {
            parsed = conflictedHeadersFromEnabledSigns(yaml.getStringList("enabledSigns"));
        }

        // Empty results are cached too, so a file without enabledSigns isn't parsed on every call.
        FILE_CACHE.put(cacheKey, new CachedFileSigns(lastModified, length, parsed));
        return parsed;
    }

    private static void collectFromEssentials(Plugin ess, Set<String> out) {
        if (ess == null || !ess.isEnabled()) {
            return;
        }

        try {
            // Reads getSettings(), then enabledSigns() on the result, then getName() on each sign,
            // all through reflection.
            Method getSettings = ess.getClass().getMethod("getSettings");
            Object settings = getSettings.invoke(ess);
            if (settings != null) {
                Method enabledSigns = settings.getClass().getMethod("enabledSigns");
                Object result = enabledSigns.invoke(settings);
                if (result instanceof Iterable<?> signs) {
                    Set<String> names = new LinkedHashSet<>();
                    for (Object sign : signs) {
                        if (sign == null) {
                            continue;
                        }
                        Method getName = sign.getClass().getMethod("getName");
                        Object name = getName.invoke(sign);
                        if (name != null) {
                            names.add(name.toString());
                        }
                    }
                    out.addAll(conflictedHeadersFromEnabledSigns(names));
                    // Returning here skips the file fallback; a null settings object or a
                    // non-iterable result falls through to config.yml instead.
                    return;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Fall back to config.yml when the settings cannot be read reflectively.
        }

        // The module check is off because only the Allium config is read for "modules.signs".
        out.addAll(readConflictedHeadersFromConfigFile(new File(ess.getDataFolder(), "config.yml"), false));
    }

    private static void collectFromAllium(Plugin allium, Set<String> out) {
        if (allium == null || !allium.isEnabled()) {
            return;
        }

        try {
            FileConfiguration cfg = allium.getConfig();
            if (cfg == null) {
                // Fall through to file-based parsing below.
            } else {
                // With the signs module turned off that plugin adds no conflicts, and no file is
                // read.
                if (!cfg.getBoolean("modules.signs", true)) {
                    return;
                }
                out.addAll(conflictedHeadersFromEnabledSigns(cfg.getStringList("enabledSigns")));
                return;
            }
        } catch (RuntimeException ignored) {
            // Fall back to config.yml when the config accessor fails.
        }

        // The module check is on, so the file path honours "modules.signs" like the live config
        // does.
        out.addAll(readConflictedHeadersFromConfigFile(new File(allium.getDataFolder(), "config.yml"), true));
    }

    /**
     * Returns the first non-blank input whose normalized form isn't conflicted, keeping its
     * original spelling and colours; null when none qualifies or the list is null.
     */
    private static String firstAllowed(List<String> inputs, Set<String> conflicted) {
        if (inputs == null) {
            return null;
        }
        for (String input : inputs) {
            if (input == null || input.isBlank()) {
                continue;
            }
            if (!conflicted.contains(normalizeHeader(input))) {
                return input;
            }
        }
        return null;
    }

    static String normalizeHeader(String input) {
        if (input == null) {
            return "";
        }
        // Strips "§" or "&" followed by one colour or format character, in any case, then trims
        // and lowercases: "§c[SELL] " becomes "[sell]".
        return input.replaceAll("(?i)[§&][0-9A-FK-OR]", "").trim().toLowerCase(Locale.ROOT);
    }
}
