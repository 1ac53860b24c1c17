/*
 * Pure functions turn a claim into the colours the map renderers draw. The outline colour comes
 * from admin status, the claim's own colour or its owner's name; a lighter fill colour and an
 * opacity are then derived from that outline. Popup text is escaped for HTML here too.
 */
package codes.castled.gpexpansion.integration.map;

/**
 * Colour and text helpers for the map renderers. Colours are 0xRRGGBB ints.
 */
public final class MapColors {

    private MapColors() {
    }

    /** "#RRGGBB" or "RRGGBB" (any case, spaces around allowed); null when it is neither. */
    public static Integer parseRgb(String value) {
        if (value == null) return null;
        String hex = value.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        // Exactly six hex digits are accepted, so "#FFF" or "0xFF0000" give null; six digits
        // always fit in an int.
        return hex.matches("[0-9A-Fa-f]{6}") ? Integer.parseInt(hex, 16) : null;
    }

    /**
     * The outline colour: {@code adminColor} for admin claims, else the claim's own colour, else
     * (with {@code perPlayer}) a colour taken from the owner's name, else {@code mainColor}.
     */
    public static int resolveLineColor(ClaimShape claim, int mainColor, int adminColor, boolean perPlayer) {
        if (claim.admin()) return adminColor;
        if (claim.markerColor() >= 0) return claim.markerColor();
        if (!perPlayer) return mainColor;
        // Each channel lands in 0x60..0xDF: never too dark or too pale to see on a map.
        int hash = claim.ownerName().hashCode() * 0x9E3779B1;
        // Multiplying by an odd constant spreads similar names apart. Each channel is at most 0x7F
        // before 0x60 is added, so no channel carries into its neighbour.
        return ((hash >>> 8) & 0x7F7F7F) + 0x606060;
    }

    /** Fill opacity for a line colour: 0.35 for black down to 0.15 for white. */
    public static double deriveFillAlpha(int rgb) {
        // Luminance runs from 0 for black to 1 for white, so mid grey 0x808080 (about 0.5) gives
        // an opacity near 0.25.
        double luminance = (0.299 * (rgb >> 16 & 0xFF) + 0.587 * (rgb >> 8 & 0xFF) + 0.114 * (rgb & 0xFF)) / 255;
        return 0.35 - 0.2 * luminance;
    }

    /** Fill colour for a line colour: each channel halfway to white. */
    public static int deriveFillRgb(int rgb) {
        // The mask drops the bit each channel shifts into its lower neighbour: 0xFF0000 becomes
        // 0x7F0000, then 0xFF8080.
        return ((rgb >> 1) & 0x7F7F7F) + 0x808080;
    }

    /** The text with {@code & < > " '} escaped for HTML; "" for null. */
    public static String esc(String text) {
        if (text == null) return "";
        // The ampersand goes first, or the ampersands of the entities written after it would be
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
