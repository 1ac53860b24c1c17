// Stand-in server helper (not part of the Bukkit API): plain text for the console.
package standin;

import java.util.regex.Pattern;

/** Turns formatted chat text into plain text for the console. */
public final class Text {

    private static final Pattern CODES = Pattern.compile("(?i)[§&][0-9a-fk-orx]");

    private Text() {
    }

    /** Removes § and &amp; colour and format codes, including the §x hex form. */
    public static String strip(String text) {
        // Unlike Bukkit's ChatColor.stripColor, null gives an empty string and & codes are
        // stripped as well as § codes.
        return text == null ? "" : CODES.matcher(text).replaceAll("");
    }
}
