/*
 * Wraps the plug-in's Bukkit configuration and gives each setting a typed getter with its own
 * default. Values are read from the loaded configuration on every call, so nothing is cached in
 * this class.
 */
package codes.castled.gpexpansion.config;

import codes.castled.gpexpansion.GPExpansionPlugin;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads the plug-in's settings from config.yml in its data folder; the file is written from the
 * jar's default on first start.
 */
public final class ConfigManager {

    private final GPExpansionPlugin plugin;

    public ConfigManager(GPExpansionPlugin plugin) {
        this.plugin = plugin;
        // saveDefaultConfig writes the bundled config.yml only when no file exists, so edits made
        // on the server are kept.
        plugin.saveDefaultConfig();
    }

    public FileConfiguration getConfig() {
        // JavaPlugin loads and caches the file, so a reloadConfig on the plug-in is seen by the
        // next getter call.
        return plugin.getConfig();
    }

    public boolean isDebug() {
        // Missing or non-boolean values fall back to the given default, which is false here; the
        // market and integration switches below default to true.
        return getConfig().getBoolean("debug", false);
    }

    // ─── Claim market (market.*) ─────────────────────────────────────────────

    public boolean isMarketEnabled() {
        return getConfig().getBoolean("market.enabled", true);
    }

    /** Whether a new sign listing shows on the market at once (else it starts hidden). */
    public boolean isMarketAutoListSigns() {
        return getConfig().getBoolean("market.auto-list-signs", true);
    }

    public boolean isMarketDefaultAllowTeleport() {
        return getConfig().getBoolean("market.default-allow-teleport", true);
    }

    public boolean isMarketTeleportAllowed() {
        return getConfig().getBoolean("market.teleport", true);
    }

    public boolean isMarketTeleportAfterPurchase() {
        return getConfig().getBoolean("market.teleport-after-purchase", true);
    }

    public boolean isMarketGuiPurchaseAllowed() {
        return getConfig().getBoolean("market.gui-purchase", true);
    }

    /** The market's first sort: NEWEST, PRICE_ASC, PRICE_DESC or AREA_DESC. */
    public String getMarketDefaultSort() {
        // No default is given, so this returns null when the key is missing; callers must handle
        // both null and unknown names.
        return getConfig().getString("market.default-sort");
    }

    public int getMarketMaxNoteLength() {
        // Defaults to 60 characters; the mail letter limit below defaults to 256.
        return getConfig().getInt("market.max-note-length", 60);
    }

    public boolean isMarketMailEnabled() {
        return getConfig().getBoolean("market.mail.enabled", true);
    }

    public boolean isMarketMailDepositAllowed() {
        return getConfig().getBoolean("market.mail.deposit", true);
    }

    public boolean isMarketMailOwnerRemoteOpenAllowed() {
        return getConfig().getBoolean("market.mail.owner-remote-open", true);
    }

    public boolean isMarketMailLettersAllowed() {
        return getConfig().getBoolean("market.mail.letters", true);
    }

    /** Whether a mailbox whose owner never chose accepts remote mail. */
    public boolean isMarketMailDefaultAccepts() {
        return getConfig().getBoolean("market.mail.default-accepts", true);
    }

    public int getMarketMailLetterMaxLength() {
        return getConfig().getInt("market.mail.letter-max-length", 256);
    }

    /** Whether abandoning a claim drops its rental, pending rent and eviction. */
    public boolean isRentClearedOnAbandon() {
        // Defaults to true, so abandoned claims lose their rental state unless this is switched
        // off.
        return getConfig().getBoolean("rentals.clear-on-abandon", true);
    }

    /** Whether sell signs avoid the headers Essentials or Allium already use. */
    public boolean shouldYieldToExternalEnabledSigns() {
        return getConfig().getBoolean("signs.yield-to-external-enabled-signs", true);
    }

    public boolean isDynmapIntegrationEnabled() {
        return getConfig().getBoolean("integrations.dynmap.enabled", true);
    }

    public boolean isBlueMapIntegrationEnabled() {
        return getConfig().getBoolean("integrations.bluemap.enabled", true);
    }

    public int getDynmapUpdateIntervalSeconds() {
        // Both map refresh intervals default to 30 and are given in seconds.
        return getConfig().getInt("integrations.dynmap.update-interval-seconds", 30);
    }

    public int getBlueMapUpdateIntervalSeconds() {
        return getConfig().getInt("integrations.bluemap.update-interval-seconds", 30);
    }
}
