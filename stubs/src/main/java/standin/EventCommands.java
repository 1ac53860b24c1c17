// Stand-in server console: commands that fire Bukkit events, to try the plug-in's flag enforcement.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;

/**
 * Console commands that fire one event through the PluginManager and print {@code cancelled} or
 * {@code allowed}: bucket, attack, spawn, explode.
 */
public final class EventCommands {

    private EventCommands() {
    }

    /** Registers the commands with the console; called once at start. */
    public static void registerAll() {
        Console.register("bucket", "bucket <player> <x> <y> <z> <WATER_BUCKET|LAVA_BUCKET>"
                + " - the player empties a bucket into the block (PlayerBucketEmptyEvent)", EventCommands::bucket);
        Console.register("attack", "attack <player> <targetPlayer>"
                + " - the player hits the other one (EntityDamageByEntityEvent)", EventCommands::attack);
        Console.register("spawn", "spawn <world> <x> <y> <z> <ENTITY_TYPE> [REASON]"
                + " - a creature spawns, reason NATURAL by default (CreatureSpawnEvent)", EventCommands::spawn);
        Console.register("explode", "explode <world> <x> <y> <z> <ENTITY_TYPE>"
                + " - the entity explodes with the 3x3x3 blocks around the point (EntityExplodeEvent); the blocks left"
                + " in the blast are destroyed",
                EventCommands::explode);
    }

    /** A player empties a bucket into block x y z (clicking the top of the block below it). */
    private static void bucket(Console console, String[] args) {
        if (args.length != 5) {
            console.println("Usage: bucket <player> <x> <y> <z> <WATER_BUCKET|LAVA_BUCKET>");
            return;
        }
        Player player = player(console, args[0]);
        Material bucket = parseEnum(console, Material.class, args[4]);
        if (player == null || bucket == null) return;
        if (bucket != Material.WATER_BUCKET && bucket != Material.LAVA_BUCKET) {
            console.println("The bucket must be WATER_BUCKET or LAVA_BUCKET.");
            return;
        }
        try {
            int x = Integer.parseInt(args[1]);
            int y = Integer.parseInt(args[2]);
            int z = Integer.parseInt(args[3]);
            Block clicked = player.getWorld().getBlockAt(x, y - 1, z);
            PlayerBucketEmptyEvent event = new PlayerBucketEmptyEvent(player, clicked, BlockFace.UP, bucket);
            // Only the event is fired: an allowed empty places no fluid and leaves the bucket full
            // here, unlike a real server.
            console.println(result(fire(event)));
        } catch (NumberFormatException e) {
            console.println("Coordinates must be whole numbers.");
        }
    }

    /** One player hits another (melee). */
    private static void attack(Console console, String[] args) {
        if (args.length != 2) {
            console.println("Usage: attack <player> <targetPlayer>");
            return;
        }
        Player attacker = player(console, args[0]);
        Player victim = player(console, args[1]);
        if (attacker == null || victim == null) return;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK);
        // An allowed attack does not lower the victim's health here, as it would on a real server;
        // only the event is fired.
        console.println(result(fire(event)));
    }

    /** A new living entity spawns; a cancelled spawn removes it again. */
    private static void spawn(Console console, String[] args) {
        if (args.length != 5 && args.length != 6) {
            console.println("Usage: spawn <world> <x> <y> <z> <ENTITY_TYPE> [REASON]");
            return;
        }
        Location location = location(console, args);
        EntityType type = parseEnum(console, EntityType.class, args[4]);
        CreatureSpawnEvent.SpawnReason reason = args.length == 6
                ? parseEnum(console, CreatureSpawnEvent.SpawnReason.class, args[5])
                : CreatureSpawnEvent.SpawnReason.NATURAL;
        if (location == null || type == null || reason == null) return;
        Entity entity = newEntity(console, location, type);
        if (entity == null) return;
        if (!(entity instanceof LivingEntity living)) {
            entity.remove();
            console.println(type + " is not a living entity.");
            return;
        }
        // The entity already exists when the event fires and is removed on cancel, whereas a real
        // server fires CreatureSpawnEvent before it adds the entity to the world.
        CreatureSpawnEvent event = new CreatureSpawnEvent(living, reason);
        boolean cancelled = fire(event);
        if (cancelled) living.remove();
        console.println(result(cancelled));
    }

    /** An entity explodes at x y z with the 3x3x3 blocks around the point in its blast. */
    private static void explode(Console console, String[] args) {
        if (args.length != 5) {
            console.println("Usage: explode <world> <x> <y> <z> <ENTITY_TYPE>");
            return;
        }
        Location location = location(console, args);
        EntityType type = parseEnum(console, EntityType.class, args[4]);
        if (location == null || type == null) return;
        World world = location.getWorld();
        List<Block> blocks = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // The blast is always this fixed 3x3x3 cube, while a real explosion picks its
                    // blocks by its power and the blocks' resistance.
                    blocks.add(world.getBlockAt(location.getBlockX() + dx, location.getBlockY() + dy,
                            location.getBlockZ() + dz));
                }
            }
        }
        Entity exploder = newEntity(console, location, type);
        if (exploder == null) return;
        EntityExplodeEvent event = new EntityExplodeEvent(exploder, blocks);
        boolean cancelled = fire(event);
        if (!cancelled) {
            // Allowed blocks just become air here, with no drops, unlike a real explosion, which
            // can drop their items according to the event's yield.
            event.blockList().forEach(block -> block.setType(Material.AIR));
        }
        exploder.remove();
        console.println(result(cancelled) + ", " + event.blockList().size() + " of " + blocks.size()
                + " blocks remain in the blast");
    }

    /** A new entity of the type at the location, or null (told) when the type cannot be spawned. */
    private static Entity newEntity(Console console, Location location, EntityType type) {
        try {
            return location.getWorld().spawnEntity(location, type);
        } catch (IllegalArgumentException e) {
            console.println(e.getMessage());
            return null;
        }
    }

    /** Calls the event and tells whether it ended up cancelled. */
    private static boolean fire(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    private static String result(boolean cancelled) {
        return cancelled ? "cancelled" : "allowed";
    }

    private static Player player(Console console, String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) console.println("No player " + name + " is online.");
        return player;
    }

    /** Reads {@code <world> <x> <y> <z>} from the first four arguments. */
    private static Location location(Console console, String[] args) {
        World world = Bukkit.getWorld(args[0]);
        if (world == null) {
            console.println("No world " + args[0] + ".");
            return null;
        }
        try {
            return new Location(world, Double.parseDouble(args[1]), Double.parseDouble(args[2]),
                    Double.parseDouble(args[3]));
        } catch (NumberFormatException e) {
            console.println("Coordinates must be numbers.");
            return null;
        }
    }

    private static <E extends Enum<E>> E parseEnum(Console console, Class<E> type, String name) {
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            console.println("Unknown " + type.getSimpleName() + ": " + name);
            return null;
        }
    }
}
