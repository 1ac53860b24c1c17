// Stand-in for the Bukkit API (org.bukkit.Tag): the block tags the plug-in checks, filled by material name.
package org.bukkit;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

/** A named group of values. */
public final class Tag<T> {

    /**
     * Membership comes from material name patterns, unlike Bukkit, whose tags are loaded from the
     * server's data, so any material whose name fits a pattern is tagged even where the game's tag
     * leaves it out.
     */
    public static final Tag<Material> PRESSURE_PLATES = byName(n -> n.endsWith("_PRESSURE_PLATE"));
    public static final Tag<Material> DOORS = byName(n -> n.endsWith("_DOOR") && !n.endsWith("_TRAPDOOR"));
    public static final Tag<Material> TRAPDOORS = byName(n -> n.endsWith("_TRAPDOOR"));
    public static final Tag<Material> FENCE_GATES = byName(n -> n.endsWith("_FENCE_GATE"));
    public static final Tag<Material> BUTTONS = byName(n -> n.endsWith("_BUTTON"));
    public static final Tag<Material> BEDS = byName(n -> n.endsWith("_BED"));
    public static final Tag<Material> CANDLE_CAKES = byName(n -> n.endsWith("CANDLE_CAKE"));
    public static final Tag<Material> CAULDRONS = byName(n -> n.endsWith("CAULDRON"));
    public static final Tag<Material> ANVIL = byName(n -> n.endsWith("ANVIL"));
    public static final Tag<Material> FLOWER_POTS = byName(n -> n.equals("FLOWER_POT") || n.startsWith("POTTED_"));
    public static final Tag<Material> ALL_SIGNS = byName(n -> n.endsWith("_SIGN"));
    public static final Tag<Material> SHULKER_BOXES = byName(n -> n.endsWith("SHULKER_BOX"));
    public static final Tag<Material> CROPS = byName(n -> n.equals("WHEAT") || n.equals("CARROTS")
            || n.equals("POTATOES") || n.equals("BEETROOTS") || n.endsWith("_STEM") || n.endsWith("_CROP"));
    public static final Tag<Material> CORAL_BLOCKS = byName(n -> n.endsWith("_CORAL_BLOCK") && !n.startsWith("DEAD_"));
    public static final Tag<Material> CORALS = byName(n -> (n.endsWith("_CORAL") || n.endsWith("_CORAL_FAN"))
            && !n.startsWith("DEAD_"));
    public static final Tag<Material> WALL_CORALS = byName(n -> n.endsWith("_CORAL_WALL_FAN")
            && !n.startsWith("DEAD_"));

    private final Set<T> values;

    private Tag(Set<T> values) {
        this.values = Collections.unmodifiableSet(values);
    }

    private static Tag<Material> byName(Predicate<String> test) {
        EnumSet<Material> set = EnumSet.noneOf(Material.class);
        Arrays.stream(Material.values()).filter(m -> test.test(m.name())).forEach(set::add);
        return new Tag<>(set);
    }

    public boolean isTagged(T item) {
        return values.contains(item);
    }

    public Set<T> getValues() {
        return values;
    }
}
