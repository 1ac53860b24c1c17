package codes.castled.gpexpansion.sign;

import codes.castled.gpexpansion.GPExpansionPlugin;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rentals made by rent signs: their end and the eviction notice. */
public final class RentalSignManager {

    /** A number of minutes, hours, days or weeks, e.g. "30m", "12h", "1d", "2w"; a bare number is days. */
    private static final Pattern PERIOD = Pattern.compile("(\\d{1,6})([mhdw]?)");

    private final GPExpansionPlugin plugin;

    public RentalSignManager(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    /** The eviction notice period as config.yml gives it, e.g. "3d". */
    public String getEvictionNoticePeriodDisplay() {
        return plugin.getConfig().getString("eviction.notice-period", "3d");
    }

    /** A period such as "1d" in milliseconds; the exception's message tells what is wrong. */
    public static long parseDuration(String text) {
        Matcher m = PERIOD.matcher(text == null ? "" : text.trim().toLowerCase(Locale.ROOT));
        if (!m.matches() || Long.parseLong(m.group(1)) == 0) {
            throw new IllegalArgumentException("Use a period like 30m, 12h, 1d or 2w.");
        }
        long unit = switch (m.group(2)) {
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            case "w" -> 604_800_000L;
            default -> 86_400_000L;
        };
        return Long.parseLong(m.group(1)) * unit;
    }
}
