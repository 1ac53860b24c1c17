// Stand-in for the Bukkit API (org.bukkit.entity.EntityType): the types the plug-in names, and the mobs.
package org.bukkit.entity;

/** Entity types, each either a living mob, another spawnable entity, or neither. */
public enum EntityType {
    // Living mobs that can be spawned.
    ALLAY(K.MOB), ARMADILLO(K.MOB), AXOLOTL(K.MOB), BAT(K.MOB), BEE(K.MOB), BLAZE(K.MOB), BOGGED(K.MOB),
    BREEZE(K.MOB), CAMEL(K.MOB), CAT(K.MOB), CAVE_SPIDER(K.MOB), CHICKEN(K.MOB), COD(K.MOB), COW(K.MOB),
    CREAKING(K.MOB), CREEPER(K.MOB), DOLPHIN(K.MOB), DONKEY(K.MOB), DROWNED(K.MOB), ELDER_GUARDIAN(K.MOB),
    ENDERMAN(K.MOB), ENDERMITE(K.MOB), ENDER_DRAGON(K.MOB), EVOKER(K.MOB), FOX(K.MOB), FROG(K.MOB), GHAST(K.MOB),
    GLOW_SQUID(K.MOB), GOAT(K.MOB), GUARDIAN(K.MOB), HOGLIN(K.MOB), HORSE(K.MOB), HUSK(K.MOB), IRON_GOLEM(K.MOB),
    LLAMA(K.MOB), MAGMA_CUBE(K.MOB), MOOSHROOM(K.MOB), MULE(K.MOB), OCELOT(K.MOB), PANDA(K.MOB), PARROT(K.MOB),
    PHANTOM(K.MOB), PIG(K.MOB), PIGLIN(K.MOB), PIGLIN_BRUTE(K.MOB), PILLAGER(K.MOB), POLAR_BEAR(K.MOB),
    PUFFERFISH(K.MOB), RABBIT(K.MOB), RAVAGER(K.MOB), SALMON(K.MOB), SHEEP(K.MOB), SHULKER(K.MOB),
    SILVERFISH(K.MOB), SKELETON(K.MOB), SKELETON_HORSE(K.MOB), SLIME(K.MOB), SNIFFER(K.MOB), SNOW_GOLEM(K.MOB),
    SPIDER(K.MOB), SQUID(K.MOB), STRAY(K.MOB), STRIDER(K.MOB), TADPOLE(K.MOB), TRADER_LLAMA(K.MOB),
    TROPICAL_FISH(K.MOB), TURTLE(K.MOB), VEX(K.MOB), VILLAGER(K.MOB), VINDICATOR(K.MOB), WANDERING_TRADER(K.MOB),
    WARDEN(K.MOB), WITCH(K.MOB), WITHER(K.MOB), WITHER_SKELETON(K.MOB), WOLF(K.MOB), ZOGLIN(K.MOB), ZOMBIE(K.MOB),
    ZOMBIE_HORSE(K.MOB), ZOMBIE_VILLAGER(K.MOB), ZOMBIFIED_PIGLIN(K.MOB),
    // Other entities that can be spawned.
    ARMOR_STAND(K.THING), EXPERIENCE_ORB(K.THING), LIGHTNING_BOLT(K.THING), ARROW(K.THING),
    SPECTRAL_ARROW(K.THING), TRIDENT(K.THING), EGG(K.THING), ENDER_PEARL(K.THING), SNOWBALL(K.THING),
    SPLASH_POTION(K.THING), LINGERING_POTION(K.THING), FIREBALL(K.THING), SMALL_FIREBALL(K.THING),
    DRAGON_FIREBALL(K.THING), WITHER_SKULL(K.THING), WIND_CHARGE(K.THING), END_CRYSTAL(K.THING), TNT(K.THING),
    ITEM_FRAME(K.THING), GLOW_ITEM_FRAME(K.THING), PAINTING(K.THING), MINECART(K.THING), TNT_MINECART(K.THING),
    CHEST_MINECART(K.THING), OAK_BOAT(K.THING), EYE_OF_ENDER(K.THING), FIREWORK_ROCKET(K.THING),
    // Entities that are not spawned like the others.
    ITEM(K.FIXED), FALLING_BLOCK(K.FIXED), FISHING_BOBBER(K.FIXED),
    PLAYER(K.PLAYER), UNKNOWN(K.FIXED);

    /** Kinds of entity types. */
    private static final class K {
        static final int MOB = 0;
        static final int THING = 1;
        static final int FIXED = 2;
        static final int PLAYER = 3;
    }

    private final int kind;

    EntityType(int kind) {
        this.kind = kind;
    }

    /** Whether the entity is a living entity. */
    public boolean isAlive() {
        return kind == K.MOB || kind == K.PLAYER || this == ARMOR_STAND;
    }

    /** Whether a plug-in can spawn the entity. */
    public boolean isSpawnable() {
        return kind == K.MOB || kind == K.THING;
    }
}
