package codes.castled.gpexpansion.sign;

import codes.castled.gpexpansion.GPExpansionPlugin;

/** Rentals made by rent signs: their end and the eviction notice. */
public final class RentalSignManager {

    private final GPExpansionPlugin plugin;

    public RentalSignManager(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    /** The eviction notice period as config.yml gives it, e.g. "3d". */
    public String getEvictionNoticePeriodDisplay() {
        return plugin.getConfig().getString("eviction.notice-period", "3d");
    }
}
