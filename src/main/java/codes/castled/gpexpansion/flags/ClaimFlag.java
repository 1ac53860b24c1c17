/*
 * Defines the fixed set of claim flags. Each constant carries a lowercase id, a category, a trust
 * level, a display name, an icon material name, an optional head texture and a description, plus a
 * filter kind and default filter mode for filter flags. A static lookup table is filled once at
 * class load and maps each id, plus one alias, back to its constant for fromId. The other methods
 * derive values from those fields: a permission node from the id, a Bukkit Material resolved from
 * the icon name with a per-category fallback, and per-category lists. No field or map entry
 * changes after class initialization.
 */
package codes.castled.gpexpansion.flags;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

/**
 * Declaration order is the order values() returns and the order byCategory keeps, so moving a
 * constant changes the order of every list built from them.
 */
public enum ClaimFlag {
    /**
     * Arguments run id, category, trust, display name, icon material name, description. fromId
     * lowercases its input before lookup, so an id with uppercase letters could never be found.
     * The id is also the permission suffix, and a duplicate id would replace the earlier constant
     * in BY_ID.
     */
    BLOCK_BREAK("block_break", Category.PLAYER, Trust.BUILD, "Block Break", "IRON_PICKAXE",
            "Whether outsiders without build trust can break blocks."),
    BLOCK_PLACE("block_place", Category.PLAYER, Trust.BUILD, "Block Place", "STONE_BRICKS",
            "Whether outsiders without build trust can place blocks."),
    BLOCK_HARVEST("block_harvest", Category.PLAYER, Trust.BUILD, "Block Harvest", "SWEET_BERRIES",
            "Whether outsiders without build trust can harvest grown crops and berries."),
    /**
     * The two trailing arguments select the eight-argument filter constructor, so isFilter() is
     * true, filter() is MATERIAL and defaultFilterMode() is WHITELIST, while headTexture stays
     * null.
     */
    BLOCK_INTERACT_FILTER("block_interact_filter", Category.PLAYER, Trust.ACCESS, "Block Interactions", "CRAFTING_TABLE",
            "Which blocks outsiders without access trust can use. More specific flags override this one.",
            ClaimFlag.Filter.MATERIAL, ClaimFlag.FilterMode.WHITELIST),
    CHEST_ACCESS("chest_access", Category.PLAYER, Trust.CONTAINER, "Chest Access", "CHEST",
            "Whether outsiders without container trust can open chests, barrels and shulker boxes."),
    CONTAINER_ACCESS("container_access", Category.PLAYER, Trust.CONTAINER, "Container Access", "FURNACE",
            "Whether outsiders without container trust can open other containers."),
    USE_ANVILS("use_anvils", Category.PLAYER, Trust.ACCESS, "Use Anvils", "ANVIL",
            "Whether outsiders without access trust can use anvils."),
    USE_BEDS("use_beds", Category.PLAYER, Trust.ACCESS, "Use Beds", "RED_BED",
            "Whether outsiders without access trust can use beds."),
    USE_BUTTONS("use_buttons", Category.PLAYER, Trust.ACCESS, "Use Buttons", "STONE_BUTTON",
            "Whether outsiders without access trust can press buttons and flip levers."),
    USE_CAKES("use_cakes", Category.PLAYER, Trust.ACCESS, "Use Cakes", "CAKE",
            "Whether outsiders without access trust can eat placed cakes."),
    USE_CAULDRONS("use_cauldrons", Category.PLAYER, Trust.ACCESS, "Use Cauldrons", "CAULDRON",
            "Whether outsiders without access trust can use cauldrons."),
    USE_COPPER_GOLEM_STATUES("use_copper_golem_statues", Category.PLAYER, Trust.ACCESS, "Use Copper Golems", "COPPER_GOLEM_STATUE",
            "Whether outsiders without access trust can use copper golem statues."),
    USE_DOORS("use_doors", Category.PLAYER, Trust.ACCESS, "Use Doors", "OAK_DOOR",
            "Whether outsiders without access trust can use doors, trapdoors and gates."),
    USE_PLATES("use_plates", Category.PLAYER, Trust.ACCESS, "Use Plates", "STONE_PRESSURE_PLATE",
            "Whether outsiders without access trust can trigger pressure plates."),
    USE_POTS("use_pots", Category.PLAYER, Trust.ACCESS, "Use Pots", "FLOWER_POT",
            "Whether outsiders without access trust can use flower pots."),
    USE_SIGNS("use_signs", Category.PLAYER, Trust.ACCESS, "Use Signs", "OAK_SIGN",
            "Whether outsiders without access trust can use signs."),
    USE_TRIPWIRE("use_tripwire", Category.PLAYER, Trust.ACCESS, "Use Tripwire", "TRIPWIRE_HOOK",
            "Whether outsiders without access trust can trigger tripwires."),
    /**
     * One of the PLAYER flags whose trust is NONE, the lowest rank in Trust, matching a
     * description that says it applies to everyone.
     */
    PVP("pvp", Category.PLAYER, Trust.NONE, "PvP", "DIAMOND_SWORD",
            "Whether players can damage each other here. Applies to everyone, trusted or not."),
    PLAYER_DAMAGE_VILLAGERS("player_damage_villagers", Category.PLAYER, Trust.CONTAINER, "Player Damage Villagers", "VILLAGER_SPAWN_EGG",
            "Whether outsiders without container trust can damage villagers."),
    PLAYER_DAMAGE_ANIMALS("player_damage_animals", Category.PLAYER, Trust.CONTAINER, "Player Damage Animals", "PIG_SPAWN_EGG",
            "Whether outsiders without container trust can damage animals."),
    PLAYER_DAMAGE_DECORATIONS("player_damage_decorations", Category.PLAYER, Trust.BUILD, "Player Damage Armor Stands", "ARMOR_STAND",
            "Whether outsiders without build trust can damage armor stands."),
    /**
     * Same filter layout with DAMAGE_CAUSE entries and BLACKLIST as the starting mode, the
     * opposite default from the block interaction filter.
     */
    PLAYER_INCOMING_DAMAGE_FILTER("player_incoming_damage_filter", Category.PLAYER, Trust.NONE, "Incoming Player Damage", "IRON_SWORD",
            "Which damage types hurt players here. More specific flags override this one.",
            ClaimFlag.Filter.DAMAGE_CAUSE, ClaimFlag.FilterMode.BLACKLIST),
    USE_CHORUS_FRUITS("use_chorus_fruits", Category.PLAYER, Trust.ACCESS, "Use Chorus Fruits", "CHORUS_FRUIT",
            "Whether outsiders without access trust can teleport with chorus fruit."),
    USE_ENDER_PEARLS("use_ender_pearls", Category.PLAYER, Trust.ACCESS, "Use Ender Pearls", "ENDER_PEARL",
            "Whether outsiders without access trust can use ender pearls."),
    USE_FIREWORKS("use_fireworks", Category.PLAYER, Trust.ACCESS, "Use Fireworks", "FIREWORK_ROCKET",
            "Whether outsiders without access trust can use fireworks."),
    USE_HORNS("use_horns", Category.PLAYER, Trust.ACCESS, "Use Horns", "GOAT_HORN",
            "Whether outsiders without access trust can use goat horns."),
    USE_LIGHTER("use_lighter", Category.PLAYER, Trust.BUILD, "Use Lighter", "FLINT_AND_STEEL",
            "Whether outsiders without build trust can use flint and steel or fire charges."),
    USE_SPAWN_EGGS("use_spawn_eggs", Category.PLAYER, Trust.BUILD, "Use Spawn Eggs", "ZOMBIE_SPAWN_EGG",
            "Whether outsiders without build trust can use spawn eggs."),
    THROW_EGGS("throw_eggs", Category.PLAYER, Trust.ACCESS, "Throw Eggs", "EGG",
            "Whether outsiders without access trust can throw eggs."),
    THROW_ENDER_EYES("throw_ender_eyes", Category.PLAYER, Trust.ACCESS, "Throw Ender Eyes", "ENDER_EYE",
            "Whether outsiders without access trust can throw eyes of ender."),
    THROW_POTIONS("throw_potions", Category.PLAYER, Trust.ACCESS, "Throw Potions", "SPLASH_POTION",
            "Whether outsiders without access trust can throw potions."),
    THROW_TRIDENTS("throw_tridents", Category.PLAYER, Trust.ACCESS, "Throw Tridents", "TRIDENT",
            "Whether outsiders without access trust can throw tridents."),
    THROW_WIND_CHARGES("throw_wind_charges", Category.PLAYER, Trust.ACCESS, "Throw Wind Charges", "WIND_CHARGE",
            "Whether outsiders without access trust can throw wind charges."),
    SHOOT_BOW("shoot_bow", Category.PLAYER, Trust.ACCESS, "Shoot Arrows", "ARROW",
            "Whether outsiders without access trust can shoot arrows."),
    /**
     * Entity counterpart of the block interaction filter: ENTITY_TYPE entries with WHITELIST as
     * the starting mode, tied to CONTAINER trust rather than ACCESS.
     */
    MOB_INTERACTION_FILTER("mob_interaction_filter", Category.PLAYER, Trust.CONTAINER, "Mob Interactions", "SADDLE",
            "Which mobs and entities outsiders without container trust can interact with. More specific flags override this one.",
            ClaimFlag.Filter.ENTITY_TYPE, ClaimFlag.FilterMode.WHITELIST),
    /**
     * Seven arguments pick the head-texture constructor, so the extra string is stored in
     * headTexture and the description comes last. filter stays Filter.NONE and defaultFilterMode
     * null. No overload takes both a texture and a filter, so a flag needing both would have to
     * call the nine-argument constructor directly.
     */
    USE_VILLAGERS("use_villagers", Category.PLAYER, Trust.CONTAINER, "Use Villagers", "EMERALD",
            "a36e9841794a37eb99524925668b47a62b5cb72e096a9f8f95e106804ae13e1b",
            "Whether outsiders without container trust can trade with villagers."),
    USE_ARMOR_STANDS("use_armor_stands", Category.PLAYER, Trust.BUILD, "Use Armor Stands", "ARMOR_STAND",
            "Whether outsiders without build trust can use armor stands."),
    USE_ITEM_FRAMES("use_item_frames", Category.PLAYER, Trust.BUILD, "Use Item Frames", "ITEM_FRAME",
            "Whether outsiders without build trust can use item frames."),
    USE_VEHICLES("use_vehicles", Category.PLAYER, Trust.ACCESS, "Use Vehicles", "MINECART",
            "Whether outsiders without access trust can ride boats and minecarts."),
    ENTITY_PLACE("entity_place", Category.PLAYER, Trust.BUILD, "Place Entities", "ARMOR_STAND",
            "Whether outsiders without build trust can place armor stands, end crystals and vehicles. Place Vehicles overrides this one for boats and minecarts."),
    PLACE_VEHICLES("place_vehicles", Category.PLAYER, Trust.BUILD, "Place Vehicles", "OAK_BOAT",
            "Whether outsiders without build trust can place boats and minecarts."),
    PLACE_HANGINGS("place_hangings", Category.PLAYER, Trust.BUILD, "Place Hangings", "PAINTING",
            "Whether outsiders without build trust can place paintings and item frames."),
    BREAK_HANGINGS("break_hangings", Category.PLAYER, Trust.BUILD, "Break Hangings", "PAINTING",
            "Whether outsiders without build trust can break paintings and item frames."),
    BREAK_VEHICLES("break_vehicles", Category.PLAYER, Trust.BUILD, "Destroy Vehicles", "MINECART",
            "Whether outsiders without build trust can break vehicles."),
    DROP_ITEMS("drop_items", Category.PLAYER, Trust.ACCESS, "Drop Items", "STICK",
            "Whether outsiders without access trust can drop items."),
    PICKUP_ITEMS("pickup_items", Category.PLAYER, Trust.ACCESS, "Pickup Items", "HOPPER",
            "Whether outsiders without access trust can pick up items."),
    FILL_BUCKETS("fill_buckets", Category.PLAYER, Trust.BUILD, "Fill Buckets", "BUCKET",
            "Whether outsiders without build trust can fill buckets."),
    USE_NETHER_PORTAL("use_nether_portal", Category.PLAYER, Trust.ACCESS, "Use Nether Portals", "OBSIDIAN",
            "Whether outsiders without access trust can use nether portals."),
    USE_END_PORTAL("use_end_portal", Category.PLAYER, Trust.ACCESS, "Use End Portals", "END_PORTAL_FRAME",
            "Whether outsiders without access trust can use end portals."),
    /**
     * Last PLAYER constant. byCategory tests the category field rather than position, so a PLAYER
     * flag declared elsewhere would still be listed, only in a different place.
     */
    COMMAND_USAGE_FILTER("command_usage_filter", Category.PLAYER, Trust.ACCESS, "Command Usage", "COMMAND_BLOCK",
            "Which commands outsiders without access trust can use here.",
            ClaimFlag.Filter.COMMAND, ClaimFlag.FilterMode.BLACKLIST),

    /**
     * ENTITY flags begin here; their icon falls back to EGG when the material name does not
     * resolve.
     */
    BLOCK_TRAMP("block_tramp", Category.ENTITY, Trust.ACCESS, "Block Trample", "WHEAT_SEEDS",
            "Whether mobs and outsiders without access trust can trample farmland and turtle eggs."),
    SPAWN_AMBIENTS("spawn_ambients", Category.ENTITY, Trust.NONE, "Spawn Ambients", "BAT_SPAWN_EGG",
            "Whether ambient mobs can spawn here."),
    SPAWN_ANIMALS("spawn_animals", Category.ENTITY, Trust.NONE, "Spawn Animals", "PIG_SPAWN_EGG",
            "Whether animals can spawn here."),
    SPAWN_MONSTERS("spawn_monsters", Category.ENTITY, Trust.NONE, "Spawn Monsters", "ZOMBIE_HEAD",
            "Whether monsters can spawn here."),
    SPAWN_FISHES("spawn_fishes", Category.ENTITY, Trust.NONE, "Spawn Water Mobs", "COD",
            "Whether water mobs can spawn here."),
    /**
     * Uses the same ENTITY_TYPE filter kind as Mob Interactions but starts as a BLACKLIST, so the
     * default mode is set per flag, not per filter kind.
     */
    MOB_SPAWN_FILTER("mob_spawn_filter", Category.ENTITY, Trust.NONE, "Mob Spawn", "SPAWNER",
            "Which mobs can spawn here. More specific flags override this one.",
            ClaimFlag.Filter.ENTITY_TYPE, ClaimFlag.FilterMode.BLACKLIST),
    TNT_BLOCK_DAMAGE("tnt_block_damage", Category.ENTITY, Trust.NONE, "TNT Block Damage", "TNT",
            "Whether TNT can damage blocks here."),
    CREEPER_BLOCK_DAMAGE("creeper_block_damage", Category.ENTITY, Trust.NONE, "Creeper Block Damage", "CREEPER_HEAD",
            "Whether creepers can damage blocks here."),
    WITHER_BLOCK_DAMAGE("wither_block_damage", Category.ENTITY, Trust.NONE, "Wither Damage", "WITHER_SKELETON_SKULL",
            "Whether withers can damage blocks here."),
    FIREBALL_BLOCK_DAMAGE("fireball_block_damage", Category.ENTITY, Trust.NONE, "Fireball Block Damage", "FIRE_CHARGE",
            "Whether fireballs can damage blocks here."),
    END_CRYSTAL_BLOCK_DAMAGE("end_crystal_block_damage", Category.ENTITY, Trust.NONE, "End Crystal Block Damage", "END_CRYSTAL",
            "Whether end crystals can damage blocks here."),
    ANIMAL_GRIEF("animal_grief", Category.ENTITY, Trust.NONE, "Animal Grief", "WHITE_WOOL",
            "84e5cdb0edb362cb454586d1fd0ebe971423f015b0b1bfc95f8d5af8afe7e810",
            "Whether animals can change blocks here."),
    VILLAGER_FARM("villager_farm", Category.ENTITY, Trust.NONE, "Villager Farm", "WHEAT",
            "ef15fe4b7623c753393524f557b36ec81258a75daba159b39a6f800f7171a475",
            "Whether villagers can farm crops here."),
    SILVERFISH_INFEST("silverfish_infest", Category.ENTITY, Trust.NONE, "Silverfish Infest", "STONE_BRICKS",
            "Whether silverfish can infest blocks here."),
    ENDERMAN_GRIEF("enderman_grief", Category.ENTITY, Trust.NONE, "Enderman Grief", "ENDER_PEARL",
            "4f24767c8138b3dfec02f77bd151994d480d4e869664ce09a26b19289212162b",
            "Whether endermen can pick up blocks here."),
    ENDER_DRAGON_GRIEF("ender_dragon_grief", Category.ENTITY, Trust.NONE, "Ender Dragon Grief", "DRAGON_HEAD",
            "Whether the ender dragon can destroy blocks here."),
    RAVAGER_GRIEF("ravager_grief", Category.ENTITY, Trust.NONE, "Ravager Grief", "SADDLE",
            "cd20bf52ec390a0799299184fc678bf84cf732bb1bd78fd1c4b441858f0235a8",
            "Whether ravagers can destroy blocks here."),
    SNOWMAN_TRAIL("snowman_trail", Category.ENTITY, Trust.NONE, "Snowman Trail", "SNOW_BLOCK",
            "126ab3ed98ff470e4aa03fc69c745f61c0b614f3e1ecb42bac1c929223364789",
            "Whether snow golems can leave snow here."),

    /**
     * NATURAL flags begin here; their icon falls back to GRASS_BLOCK when the material name does
     * not resolve.
     */
    EXPLOSION_DAMAGE_BLOCKS("explosion_damage_blocks", Category.NATURAL, Trust.NONE, "Explosion Destroy Blocks", "TNT",
            "Whether explosions can destroy blocks here. More specific flags override this one."),
    FIRE_DAMAGE_BLOCKS("fire_damage_blocks", Category.NATURAL, Trust.NONE, "Fire Damage Blocks", "FLINT_AND_STEEL",
            "Whether fire can destroy blocks here."),
    LEAVES_DECAY("leaves_decay", Category.NATURAL, Trust.NONE, "Leaves Decay", "OAK_LEAVES",
            "Whether leaves can decay here."),
    LIGHTNING_DAMAGE("lightning_damage", Category.NATURAL, Trust.NONE, "Lightning Damage", "LIGHTNING_ROD",
            "Whether lightning can strike here, start fires or hurt entities."),
    BLOCK_FERTILIZE("block_fertilize", Category.NATURAL, Trust.BUILD, "Block Fertilize", "BONE_MEAL",
            "Whether dispensers and outsiders without build trust can use bone meal."),
    TREE_GROW("tree_grow", Category.NATURAL, Trust.NONE, "Tree Grow", "OAK_SAPLING",
            "Whether trees can grow here."),
    MUSHROOM_GROW("mushroom_grow", Category.NATURAL, Trust.NONE, "Mushroom Grow", "RED_MUSHROOM",
            "Whether mushrooms can grow and spread here."),
    AMETHYST_GROW("amethyst_grow", Category.NATURAL, Trust.NONE, "Amethyst Grow", "MEDIUM_AMETHYST_BUD",
            "Whether amethyst buds can grow here."),
    CACTUS_GROW("cactus_grow", Category.NATURAL, Trust.NONE, "Cactus Grow", "CACTUS",
            "Whether cactus can grow here."),
    CROP_GROW("crop_grow", Category.NATURAL, Trust.NONE, "Crop Grow", "WHEAT",
            "Whether crops and plants can grow here. More specific flags override this one."),
    SUGAR_CANE_GROW("sugar_cane_grow", Category.NATURAL, Trust.NONE, "Sugar Cane Grow", "SUGAR_CANE",
            "Whether sugar cane can grow here."),
    TURTLE_EGG_HATCH("turtle_egg_hatch", Category.NATURAL, Trust.NONE, "Turtle Egg Hatch", "TURTLE_EGG",
            "Whether turtle eggs can hatch here."),
    VINE_GROW("vine_grow", Category.NATURAL, Trust.NONE, "Vine Grow", "VINE",
            "Whether vines can grow on the same block here."),
    BAMBOO_GROW("bamboo_grow", Category.NATURAL, Trust.NONE, "Bamboo Grow", "BAMBOO",
            "Whether bamboo can grow here."),
    CAVE_VINES_GROW("cave_vines_grow", Category.NATURAL, Trust.NONE, "Cave Vine Grow", "GLOW_BERRIES",
            "Whether cave vines can grow here (berries are unaffected)."),
    KELP_GROW("kelp_grow", Category.NATURAL, Trust.NONE, "Kelp Grow", "KELP",
            "Whether kelp can grow here."),
    TWISTING_VINES_GROW("twisting_vines_grow", Category.NATURAL, Trust.NONE, "Twisting Vines Grow", "TWISTING_VINES",
            "Whether twisting vines can grow here."),
    WEEPING_VINES_GROW("weeping_vines_grow", Category.NATURAL, Trust.NONE, "Weeping Vines Grow", "WEEPING_VINES",
            "Whether weeping vines can grow here."),
    AMETHYST_SPREAD("amethyst_spread", Category.NATURAL, Trust.NONE, "Amethyst Spread", "SMALL_AMETHYST_BUD",
            "Whether budding amethyst can sprout new buds here."),
    FIRE_SPREAD("fire_spread", Category.NATURAL, Trust.NONE, "Fire Spread", "CAMPFIRE",
            "Whether fire can spread here."),
    GRASS_SPREAD("grass_spread", Category.NATURAL, Trust.NONE, "Grass Spread", "GRASS_BLOCK",
            "Whether grass can spread onto dirt here."),
    MYCELIUM_SPREAD("mycelium_spread", Category.NATURAL, Trust.NONE, "Mycelium Spread", "MYCELIUM",
            "Whether mycelium can spread here."),
    VINE_SPREAD("vine_spread", Category.NATURAL, Trust.NONE, "Vine Spread", "VINE",
            "Whether vines can spread onto nearby blocks here."),
    SNOW_FORM("snow_form", Category.NATURAL, Trust.NONE, "Snow Form", "SNOW",
            "Whether snow can form during snowfall here."),
    ICE_FORM("ice_form", Category.NATURAL, Trust.NONE, "Ice Form", "ICE",
            "Whether ice can form here."),
    CORAL_DIE("coral_die", Category.NATURAL, Trust.NONE, "Coral Die", "BRAIN_CORAL",
            "Whether coral can die here."),
    FARMLAND_DRY("farmland_dry", Category.NATURAL, Trust.NONE, "Farmland Dry", "FARMLAND",
            "Whether farmland can dry out here."),
    FIRE_BURN_OUT("fire_burn_out", Category.NATURAL, Trust.NONE, "Fire Burn Out", "FLINT_AND_STEEL",
            "Whether fire can burn out here."),
    ICE_MELT("ice_melt", Category.NATURAL, Trust.NONE, "Ice Melt", "PACKED_ICE",
            "Whether ice can melt here."),
    SNOW_MELT("snow_melt", Category.NATURAL, Trust.NONE, "Snow Melt", "SNOW_BLOCK",
            "Whether snow can melt here."),
    LAVA_FLOW("lava_flow", Category.NATURAL, Trust.NONE, "Lava Flow", "LAVA_BUCKET",
            "Whether lava can flow into this claim from outside."),
    /**
     * The semicolon ends the constant list and is required because the enum goes on to declare
     * nested types, fields and methods.
     */
    WATER_FLOW("water_flow", Category.NATURAL, Trust.NONE, "Water Flow", "WATER_BUCKET",
            "Whether water can flow into this claim from outside.");

    /**
     * Read by byCategory for grouping and by iconMaterial() to choose the fallback icon.
     */
    public enum Category { PLAYER, ENTITY, NATURAL }

    /** Ordered from least to most intrusive. */
    public enum Trust {
        /**
         * The ranks repeat the declaration order, NONE 0 up to BUILD 3, so two levels can be
         * compared numerically, e.g. BUILD.rank() 3 is greater than CONTAINER.rank() 2.
         */
        NONE(0), ACCESS(1), CONTAINER(2), BUILD(3);
        private final int rank;
        Trust(int rank) { this.rank = rank; }
        public int rank() { return rank; }
    }

    /**
     * NONE marks an ordinary on/off flag. The other values name the kind of entries a filter flag
     * holds and are set only through the constructors taking a Filter.
     */
    public enum Filter { NONE, MATERIAL, ENTITY_TYPE, COMMAND, DAMAGE_CAUSE }
    /**
     * Starting mode for a filter flag; constants without a filter store null instead of either
     * value.
     */
    public enum FilterMode { WHITELIST, BLACKLIST }

    /**
     * Keys are the lowercase ids plus one alias, so the map holds one more entry than there are
     * constants. It is only written in the static block below.
     */
    private static final Map<String, ClaimFlag> BY_ID = new HashMap<>();
    static {
        // Enum constants are constructed before this static block runs, so values() already
        // returns every flag with its id set. The alias is added after the loop and maps a second
        // key to the same constant, so "use_ender_pearles" and "use_ender_pearls" both resolve to
        // USE_ENDER_PEARLS.
        for (ClaimFlag flag : values()) BY_ID.put(flag.id, flag);
        // Misspelled alias of use_ender_pearls, still accepted.
        BY_ID.put("use_ender_pearles", USE_ENDER_PEARLS);
    }

    /**
     * Lookup key in BY_ID and suffix of permission().
     */
    private final String id;
    private final Category category;
    private final Trust trust;
    private final String displayName;
    /**
     * Kept as a name and resolved on each iconMaterial() call, so a name the running server's
     * Material set lacks only triggers the fallback icon.
     */
    private final String iconMaterial;
    /**
     * Null for every constant declared without a texture argument.
     */
    private final String headTexture;
    private final String description;
    private final Filter filter;
    /**
     * Non-null only when filter is not Filter.NONE, that is, only when isFilter() is true.
     */
    private final FilterMode defaultFilterMode;

    /**
     * Plain on/off flag: delegates with no head texture, Filter.NONE and no default mode.
     */
    ClaimFlag(String id, Category category, Trust trust, String displayName, String iconMaterial, String description) {
        this(id, category, trust, displayName, iconMaterial, null, description, Filter.NONE, null);
    }

    /**
     * Chosen by constants passing seven arguments; stores the texture but still sets no filter.
     */
    ClaimFlag(String id, Category category, Trust trust, String displayName, String iconMaterial, String headTexture, String description) {
        this(id, category, trust, displayName, iconMaterial, headTexture, description, Filter.NONE, null);
    }

    /**
     * Filter variant: sets the filter kind and starting mode with no head texture.
     */
    ClaimFlag(String id, Category category, Trust trust, String displayName, String iconMaterial, String description,
              Filter filter, FilterMode defaultFilterMode) {
        this(id, category, trust, displayName, iconMaterial, null, description, filter, defaultFilterMode);
    }

    /**
     * The only constructor that assigns fields; every other overload delegates here, so a new
     * field is added here and threaded through the delegating calls.
     */
    ClaimFlag(String id, Category category, Trust trust, String displayName, String iconMaterial, String headTexture,
              String description, Filter filter, FilterMode defaultFilterMode) {
        this.id = id;
        this.category = category;
        this.trust = trust;
        this.displayName = displayName;
        this.iconMaterial = iconMaterial;
        this.headTexture = headTexture;
        this.description = description;
        this.filter = filter;
        this.defaultFilterMode = defaultFilterMode;
    }

    /**
     * Returns null for null input and for any id that matches neither a constant nor the alias.
     */
    public static ClaimFlag fromId(String id) {
        // Trimming and lowercasing with Locale.ROOT make the lookup ignore surrounding spaces and
        // case without depending on the default locale. For example, " PvP " becomes "pvp" and
        // returns PVP, while "pv p" stays unmatched and yields null. Under a Turkish default
        // locale a plain toLowerCase() would turn "I" into a dotless i, and ids such as
        // use_item_frames would stop matching.
        return id == null ? null : BY_ID.get(id.trim().toLowerCase(Locale.ROOT));
    }

    public String id() { return id; }
    public Category category() { return category; }
    public Trust trust() { return trust; }
    public String displayName() { return displayName; }
    public String description() { return description; }
    public String headTexture() { return headTexture; }
    /**
     * True only for constants built with a Filter; for them filter() names the entry kind and
     * defaultFilterMode() is non-null.
     */
    public boolean isFilter() { return filter != Filter.NONE; }
    public Filter filter() { return filter; }
    public FilterMode defaultFilterMode() { return defaultFilterMode; }

    /**
     * A fixed prefix plus the id, e.g. "griefprevention.claim.flag.pvp" for PVP. The misspelled
     * alias never appears here because it is not any constant's id.
     */
    public String permission() {
        return "griefprevention.claim.flag." + id;
    }

    public Material iconMaterial() {
        // matchMaterial looks the stored name up in Bukkit's Material set and returns null when
        // the running server has no such material.
        Material material = Material.matchMaterial(iconMaterial);
        // A material that exists is still rejected unless isItem() is true, so a non-item material
        // falls through to the same fallback as an unknown name.
        if (material != null && material.isItem()) return material;
        // The fallback depends only on category: NATURAL gives GRASS_BLOCK, ENTITY gives EGG and
        // PLAYER, the remaining value, gives PLAYER_HEAD. For example, if "COPPER_GOLEM_STATUE"
        // did not resolve, the PLAYER flag USE_COPPER_GOLEM_STATUES would show a PLAYER_HEAD.
        return category == Category.NATURAL ? Material.GRASS_BLOCK
                : category == Category.ENTITY ? Material.EGG : Material.PLAYER_HEAD;
    }

    /**
     * Scans every constant on each call and keeps declaration order. Stream.toList returns an
     * unmodifiable list, and because every constant has a non-null category, passing null yields
     * an empty list.
     */
    public static List<ClaimFlag> byCategory(Category category) {
        return Arrays.stream(values()).filter(f -> f.category == category).toList();
    }
}
