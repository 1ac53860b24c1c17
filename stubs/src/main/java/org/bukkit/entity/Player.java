// Stand-in for the Bukkit API (org.bukkit.entity.Player): only what the plug-in calls.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;

import standin.Permissions;
import standin.Text;

/**
 * A player known to the server, online or not. Messages to an online player are printed on the
 * server's console as {@code [-> Name] text} (action bar: {@code [-> Name actionbar] text}) without
 * colour codes; messages to an offline player are dropped.
 */
public class Player extends HumanEntity implements OfflinePlayer {

    private final Server server;
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private boolean online;
    private boolean playedBefore;
    private boolean op;
    private boolean sneaking;
    private Block openSign;
    /** Experience points in all; the level follows from them. */
    private int exp;

    /** A player of the stand-in server; {@link Server#join} creates them. */
    public Player(Server server, String name, UUID uniqueId, Location location) {
        super(EntityType.PLAYER, location, uniqueId);
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Stand-in server: marks the player online or offline. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    /** Stand-in server: set when a session ends, so a later join counts as played before. */
    public void setPlayedBefore(boolean playedBefore) {
        this.playedBefore = playedBefore;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String node) {
        return Permissions.has(op, permissions, node);
    }

    /** Whether a value is set on this player for the permission. */
    public boolean isPermissionSet(String node) {
        return permissions.containsKey(node.toLowerCase(Locale.ROOT));
    }

    /** Stand-in server: sets a permission on this player; null removes the setting. */
    public void setPermission(String node, Boolean value) {
        if (value == null) {
            permissions.remove(node.toLowerCase(Locale.ROOT));
        } else {
            permissions.put(node.toLowerCase(Locale.ROOT), value);
        }
    }

    @Override
    public void sendMessage(String message) {
        print("", message);
    }

    private void print(String channel, String message) {
        if (!online || message == null) {
            return;
        }
        for (String line : message.split("\n", -1)) {
            server.println("[-> " + name + channel + "] " + Text.strip(line));
        }
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot();
    }

    /** Component messages for a player, in chat or on the action bar. */
    public class Spigot extends CommandSender.Spigot {

        @Override
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            print(position == ChatMessageType.ACTION_BAR ? " actionbar" : "", BaseComponent.toPlainText(components));
        }
    }

    /** The level the points reach, by the game's formula. */
    public int getLevel() {
        int level = 0;
        // The level is worked out from the total points here: 400 points give level 17, since
        // pointsAt(17) is 394 and pointsAt(18) is 441. Bukkit stores the level and the total
        // experience apart.
        while (pointsAt(level + 1) <= exp) {
            level++;
        }
        return level;
    }

    /** Sets the level; the progress towards the next level is dropped. */
    public void setLevel(int level) {
        // This also resets the total points, so getTotalExperience follows the new level; in
        // Bukkit, setLevel leaves the total experience unchanged.
        exp = pointsAt(level);
    }

    public int getTotalExperience() {
        return exp;
    }

    /** Adds experience points; a negative amount takes them, down to none. */
    public void giveExp(int amount) {
        exp = Math.max(0, exp + amount);
    }

    /** The points a player has at the start of the level. */
    private static int pointsAt(int level) {
        return level <= 16 ? level * level + 6 * level
                : level <= 31 ? (int) (2.5 * level * level - 40.5 * level + 360)
                : (int) (4.5 * level * level - 162.5 * level + 2220);
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** Runs a command line (without the slash) as this player, without a PlayerCommandPreprocessEvent. */
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /** Says the text as if the player typed it: a command when it starts with "/", else chat. */
    public void chat(String message) {
        if (message.startsWith("/")) {
            server.playerCommand(this, message);
        } else {
            server.playerChat(this, message);
        }
    }

    /** Opens the sign's editor; the console's {@code signinput} command types into it. */
    public void openSign(Sign sign) {
        openSign = sign.getBlock();
        server.println("[" + name + " edits the sign at " + openSign.getX() + " " + openSign.getY() + " "
                + openSign.getZ() + "]");
    }

    /** Stand-in server: the block of the open sign editor, or null; the editor closes. */
    public Block takeOpenSign() {
        Block sign = openSign;
        openSign = null;
        return sign;
    }

    /** The stand-in server plays no sounds. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public String toString() {
        return "Player{name=" + name + "}";
    }
}
