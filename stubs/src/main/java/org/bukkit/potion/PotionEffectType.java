// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType): only what the plug-in calls.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;

/** A kind of potion effect. */
public final class PotionEffectType {

    /**
     * Only these constants exist, with no lookup by name or key, unlike Bukkit's getByName and
     * getByKey.
     */
    private static final List<PotionEffectType> ALL = new ArrayList<>();

    public static final PotionEffectType SPEED = register("SPEED");
    public static final PotionEffectType SLOWNESS = register("SLOWNESS");
    public static final PotionEffectType HASTE = register("HASTE");
    public static final PotionEffectType MINING_FATIGUE = register("MINING_FATIGUE");
    public static final PotionEffectType STRENGTH = register("STRENGTH");
    public static final PotionEffectType INSTANT_HEALTH = register("INSTANT_HEALTH");
    public static final PotionEffectType INSTANT_DAMAGE = register("INSTANT_DAMAGE");
    public static final PotionEffectType JUMP_BOOST = register("JUMP_BOOST");
    public static final PotionEffectType NAUSEA = register("NAUSEA");
    public static final PotionEffectType REGENERATION = register("REGENERATION");
    public static final PotionEffectType RESISTANCE = register("RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = register("FIRE_RESISTANCE");
    public static final PotionEffectType WATER_BREATHING = register("WATER_BREATHING");
    public static final PotionEffectType INVISIBILITY = register("INVISIBILITY");
    public static final PotionEffectType BLINDNESS = register("BLINDNESS");
    public static final PotionEffectType NIGHT_VISION = register("NIGHT_VISION");
    public static final PotionEffectType HUNGER = register("HUNGER");
    public static final PotionEffectType WEAKNESS = register("WEAKNESS");
    public static final PotionEffectType POISON = register("POISON");
    public static final PotionEffectType WITHER = register("WITHER");
    public static final PotionEffectType HEALTH_BOOST = register("HEALTH_BOOST");
    public static final PotionEffectType ABSORPTION = register("ABSORPTION");
    public static final PotionEffectType SATURATION = register("SATURATION");
    public static final PotionEffectType GLOWING = register("GLOWING");
    public static final PotionEffectType LEVITATION = register("LEVITATION");
    public static final PotionEffectType LUCK = register("LUCK");
    public static final PotionEffectType UNLUCK = register("UNLUCK");
    public static final PotionEffectType SLOW_FALLING = register("SLOW_FALLING");
    public static final PotionEffectType CONDUIT_POWER = register("CONDUIT_POWER");
    public static final PotionEffectType DOLPHINS_GRACE = register("DOLPHINS_GRACE");
    public static final PotionEffectType BAD_OMEN = register("BAD_OMEN");
    public static final PotionEffectType HERO_OF_THE_VILLAGE = register("HERO_OF_THE_VILLAGE");
    public static final PotionEffectType DARKNESS = register("DARKNESS");

    private final String name;

    /**
     * No NamespacedKey is kept, unlike Bukkit's types, which are Keyed.
     */
    private PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType register(String name) {
        PotionEffectType type = new PotionEffectType(name);
        ALL.add(type);
        return type;
    }

    /** The upper-case name, e.g. "POISON". */
    public String getName() {
        return name;
    }

    public static PotionEffectType[] values() {
        return ALL.toArray(new PotionEffectType[0]);
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + name + "]";
    }
}
