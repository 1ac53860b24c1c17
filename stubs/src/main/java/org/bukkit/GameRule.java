// Stand-in for the Bukkit API (org.bukkit.GameRule): only the type, which the plug-in's optional Paper hook names.
package org.bukkit;

/** A world game rule with a value of type {@code T}. */
public final class GameRule<T> {

    private final String name;
    private final Class<T> type;

    /**
     * Unlike Bukkit's, no constant here ever creates one.
     */
    private GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }
}
