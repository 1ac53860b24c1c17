/*
 * A static two-level map holds, per player UUID and then per menu type, the latest State saved;
 * each saveState overwrites the previous State for that pair.
 */
package codes.castled.gpexpansion.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/** Remembers, per player and menu type, where the player last was: search, filter, page and parent claim. */
public final class GUIStateTracker {

    public enum GUIType { CLAIM_MARKET, LISTED_CLAIMS }

    /** One menu's view state. */
    public record State(String search, String filter, int page, String parentClaim) {
    }

    private static final Map<UUID, Map<GUIType, State>> STATES = new ConcurrentHashMap<>();

    private GUIStateTracker() {
    }

    public static void saveState(Player player, GUIType type, String search, String filter, int page) {
        // This overload stores a null parent claim.
        saveState(player, type, search, filter, page, null);
    }

    public static void saveState(Player player, GUIType type, String search, String filter, int page,
                                 String parentClaim) {
        // The inner map is created on a player's first save; both levels are concurrent maps, so
        // saves from other threads do not lose entries.
        STATES.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>())
                .put(type, new State(search, filter, page, parentClaim));
    }
}
