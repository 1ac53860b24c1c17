// Stand-in for the Bukkit API (org.bukkit.World): only what the plug-in calls.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Ravager;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Snowman;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.entity.minecart.ExplosiveMinecart;
import org.bukkit.inventory.ItemStack;

/** A world holding the blocks that were touched; untouched blocks are air. */
public class World {

    private record Pos(int x, int y, int z) {
    }

    private final String name;
    private final UUID uid;
    private final Map<Pos, Block> blocks = new HashMap<>();
    private Location spawn;

    /** The UID is derived from the name, so a world keeps its UID across server starts. */
    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.spawn = new Location(this, 0, 64, 0);
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    /** The same Block object is returned for the same coordinates. */
    public synchronized Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(new Pos(x, y, z), p -> new Block(this, p.x(), p.y(), p.z()));
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** The Y of the highest non-air block in the column; the minimum height when it is all air. */
    public synchronized int getHighestBlockYAt(int x, int z) {
        return blocks.values().stream().filter(b -> b.getX() == x && b.getZ() == z && !b.getType().isAir())
                .mapToInt(Block::getY).max().orElse(getMinHeight());
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x, y, z);
        return true;
    }

    /** The stand-in has no chunks to unload: every chunk counts as loaded. */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    public int getMinHeight() {
        // The height range is the same for every world, unlike Bukkit, where the Nether and the
        // End span 0 to 256 and only the overworld uses -64 to 320.
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    /** The online players standing in this world. */
    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.getWorld() == this)
                .map(p -> (Player) p)
                .toList();
    }

    /**
     * Creates an entity of the type at the location, as an object of the matching entity class
     * (Creeper, Monster, Animals, TNTPrimed, ...). The world does not keep track of it.
     */
    public Entity spawnEntity(Location location, EntityType type) {
        if (!type.isSpawnable()) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        }
        Location at = location.clone();
        // Types without their own case here get only the generic Animals or Entity class, not
        // their own Bukkit interface; a wandering trader, for example, is a plain
        // AbstractVillager. Unlike Bukkit, no spawn event fires and the entity is never added to
        // the world.
        return switch (type) {
            case CREEPER -> new Creeper(at);
            case ENDERMAN -> new Enderman(at);
            case SILVERFISH -> new Silverfish(at);
            case WITHER -> new Wither(at);
            case RAVAGER -> new Ravager(at);
            case ENDER_DRAGON -> new EnderDragon(at);
            case SNOW_GOLEM -> new Snowman(at);
            case VILLAGER -> new Villager(at);
            case WANDERING_TRADER -> new AbstractVillager(type, at);
            case ARMOR_STAND -> new ArmorStand(at);
            case BLAZE, BOGGED, BREEZE, CAVE_SPIDER, CREAKING, DROWNED, ELDER_GUARDIAN, ENDERMITE, EVOKER, GUARDIAN,
                 HUSK, PIGLIN, PIGLIN_BRUTE, PILLAGER, SKELETON, SPIDER, STRAY, VEX, VINDICATOR, WARDEN, WITCH,
                 WITHER_SKELETON, ZOGLIN, ZOMBIE, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN -> new Monster(type, at);
            case GHAST, SLIME, MAGMA_CUBE, PHANTOM -> new Mob(type, at);
            case ALLAY, IRON_GOLEM, SHULKER -> new Creature(type, at);
            case BAT -> new Ambient(at);
            case COD, SALMON, PUFFERFISH, TROPICAL_FISH, SQUID, GLOW_SQUID, TADPOLE, DOLPHIN -> new WaterMob(type, at);
            case ARROW, SPECTRAL_ARROW -> new AbstractArrow(type, at);
            case TRIDENT -> new Trident(at);
            case EGG -> new Egg(at);
            case ENDER_PEARL -> new EnderPearl(at);
            case SPLASH_POTION, LINGERING_POTION -> new ThrownPotion(type, at);
            case FIREBALL, SMALL_FIREBALL, DRAGON_FIREBALL, WIND_CHARGE -> new Fireball(type, at);
            case WITHER_SKULL -> new WitherSkull(at);
            case SNOWBALL, FIREWORK_ROCKET -> new Projectile(type, at);
            case END_CRYSTAL -> new EnderCrystal(at);
            case TNT -> new TNTPrimed(at);
            case ITEM_FRAME, GLOW_ITEM_FRAME -> new ItemFrame(type, at);
            case PAINTING -> new Hanging(type, at);
            case MINECART, CHEST_MINECART -> new Minecart(type, at);
            case TNT_MINECART -> new ExplosiveMinecart(at);
            case OAK_BOAT -> new Boat(at);
            case LIGHTNING_BOLT -> new LightningStrike(at);
            default -> type.isAlive() ? new Animals(type, at) : new Entity(type, at);
        };
    }

    /** Drops a copy of the item at the location. The world does not keep track of it. */
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the location, without the random offset Bukkit applies when
        // dropping an item naturally.
        return new Item(location.clone(), item.clone());
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }
}
