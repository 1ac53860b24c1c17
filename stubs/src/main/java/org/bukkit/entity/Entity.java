// Stand-in for the Bukkit API (org.bukkit.entity.Entity): only what the plug-in calls.
package org.bukkit.entity;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

import standin.Permissions;

/**
 * An entity at a location. As in Bukkit every entity is a command sender; entities other than players
 * ignore messages and hold only the default permissions.
 */
public class Entity implements CommandSender {

    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private boolean dead;

    public Entity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    protected Entity(EntityType type, Location location, UUID uniqueId) {
        this.type = type;
        this.location = location.clone();
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    /** A copy of the entity's location. */
    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * This always returns true and fires no teleport event, so a player moved here gets no
     * PlayerTeleportEvent, unlike Bukkit, where that event fires and a cancelled one makes
     * teleport return false.
     */
    public boolean teleport(Location destination) {
        this.location = destination.clone();
        return true;
    }

    public boolean isDead() {
        return dead;
    }

    /**
     * Only remove() makes this false in this stub; in Bukkit an entity that was despawned or never
     * added to a world is not valid either.
     */
    public boolean isValid() {
        return !dead;
    }

    public void remove() {
        dead = true;
    }

    /** The type's name in title case, e.g. "Wither Skeleton". */
    @Override
    public String getName() {
        StringBuilder name = new StringBuilder();
        for (String part : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return name.toString();
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String name) {
        return Permissions.has(isOp(), Map.of(), name);
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change the operator status of an entity");
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public CommandSender.Spigot spigot() {
        return new CommandSender.Spigot() {
            @Override
            public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... components) {
            }
        };
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + ", " + uniqueId + "}";
    }
}
