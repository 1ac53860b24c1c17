/*
 * Maps claim flag names to the menus that edit their parameters, and builds the lore text shown
 * for a flag in a list. hasSubmenu decides which names get a submenu. actionHint and
 * formatParameterLine build the click hint and the current-value line. createSubmenu builds the
 * matching GPFlagChoiceGUI, GPFlagMultiSelectGUI, GPFlagParameterGUI or PlayerGamemodeFlagGUI.
 * Names are lowercased with Locale.ROOT before every comparison, so callers' spellings only have
 * to match up to case. The option builders read Bukkit enums each time they are called to list
 * potion effects, spawn reasons and mob types.
 */
package codes.castled.gpexpansion.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.potion.PotionEffectType;

final class GPFlagSubmenuRegistry {

    /**
     * Lowercase flag names that have a submenu, each with its own case in createSubmenu. Adding a
     * name here without a matching case would make hasSubmenu return true while createSubmenu
     * returns null.
     */
    private static final Set<String> SUPPORTED = Set.of(
            "playergamemode",
            "playertime",
            "playerweather",
            "noopendoors",
            "nopotioneffects",
            "spawnreasonwhitelist",
            "nomobspawnstype",
            "healthregen",
            "buyaccesstrust",
            "buybuildtrust",
            "buycontainertrust",
            "buysubclaim",
            "spleefarena",
            "respawnlocation",
            "trappeddestination",
            "noenterplayer",
            "entermessage",
            "exitmessage",
            "enteractionbar",
            "exitactionbar",
            "entercommand",
            "entercommand-members",
            "entercommand-owner",
            "enterplayercommand",
            "exitcommand",
            "exitcommand-members",
            "exitcommand-owner",
            "exitplayercommand",
            "netherportalconsolecommand",
            "netherportalplayercommand",
            "commandblacklist",
            "commandwhitelist"
    );

    private GPFlagSubmenuRegistry() {
    }

    /**
     * Accepts null and ignores case, so "PlayerTime" and "playertime" both match. Check this
     * before calling createSubmenu, which throws on a null name and returns null for names outside
     * the set.
     */
    static boolean hasSubmenu(String flagName) {
        return flagName != null && SUPPORTED.contains(flagName.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the &-coded lore line that says what a click does. Null and any name without its own
     * case get the toggle hint.
     */
    static String actionHint(String flagName) {
        if (flagName == null) {
            return "&eClick to toggle";
        }
        return switch (flagName.toLowerCase(Locale.ROOT)) {
            case "playergamemode" -> "&eClick to choose gamemode";
            case "playertime" -> "&eClick to choose time";
            case "playerweather" -> "&eClick to choose weather";
            case "noopendoors" -> "&eClick to choose door types";
            case "nopotioneffects" -> "&eClick to choose potion effects";
            case "spawnreasonwhitelist" -> "&eClick to choose spawn reasons";
            case "nomobspawnstype" -> "&eClick to choose mob types";
            case "healthregen" -> "&eClick to set regen amount";
            case "buyaccesstrust", "buybuildtrust", "buycontainertrust", "buysubclaim" -> "&eClick to set price";
            case "spleefarena" -> "&eClick to configure arena";
            case "respawnlocation", "trappeddestination" -> "&eClick to set location";
            case "noenterplayer" -> "&eClick to manage blocked players";
            case "entermessage", "exitmessage", "enteractionbar", "exitactionbar" -> "&eClick to set message";
            case "entercommand", "entercommand-members", "entercommand-owner",
                    "enterplayercommand", "exitcommand", "exitcommand-members",
                    "exitcommand-owner", "exitplayercommand", "netherportalconsolecommand",
                    "netherportalplayercommand", "commandblacklist", "commandwhitelist" -> "&eClick to configure commands";
            default -> "&eClick to toggle";
        };
    }

    /**
     * Builds the lore line showing a flag's stored parameters, or null when there is nothing to
     * show. Choice flags pass the value through GPFlagChoiceGUI.formatLabel, and other flags fall
     * back to "Parameters:". For example, ("HealthRegen", true, " 4 ") trims to "4" and yields
     * "&7Heal Amount: &f4".
     */
    static String formatParameterLine(String flagName, boolean enabled, String parameters) {
        String lower = flagName == null ? "" : flagName.toLowerCase(Locale.ROOT);
        String trimmed = parameters != null ? parameters.trim() : "";
        // Blank parameters normally hide the line. An enabled noopendoors with no value is instead
        // shown as covering all three block types, which lines up with its menu's all-option,
        // whose token is the empty string.
        if (trimmed.isEmpty()) {
            if (enabled && "noopendoors".equals(lower)) {
                return "&7Blocks: &fAll (Doors, Trapdoors, Gates)";
            }
            return null;
        }
        return switch (lower) {
            case "playergamemode" -> "&7Mode: &f" + GPFlagChoiceGUI.formatLabel(trimmed);
            case "playertime" -> "&7Time: &f" + GPFlagChoiceGUI.formatLabel(trimmed);
            case "playerweather" -> "&7Weather: &f" + GPFlagChoiceGUI.formatLabel(trimmed);
            case "healthregen" -> "&7Heal Amount: &f" + trimmed;
            case "buyaccesstrust", "buybuildtrust", "buycontainertrust", "buysubclaim" ->
                    "&7Price: &f" + trimmed;
            case "respawnlocation", "trappeddestination" -> "&7Location: &f" + trimmed;
            case "noenterplayer" -> "&7Blocked: &f" + trimmed;
            case "noopendoors" -> "&7Blocks: &f" + trimmed;
            default -> "&7Parameters: &f" + trimmed;
        };
    }

    /**
     * Builds the submenu for one flag and passes returnPagingPage through to it. flagName must be
     * non-null because it is lowercased before the switch, and any name without a case yields
     * null. The caller's spelling, not the lowercased one, is forwarded to each menu and used in
     * the buy* and text-menu titles.
     */
    static BaseGUI createSubmenu(GUIManager guiManager,
                                 Player player,
                                 Object claim,
                                 String claimId,
                                 String flagName,
                                 int returnPagingPage) {
        return switch (flagName.toLowerCase(Locale.ROOT)) {
            // Gamemode uses its own subclass, which supplies its four choices and its own flag
            // name in place of flagName.
            case "playergamemode" -> new PlayerGamemodeFlagGUI(
                    guiManager, player, claim, claimId, returnPagingPage);
            // Each Choice pairs a lowercase token with a label, an icon and an inventory slot.
            // Slots 10, 12, 14 and 16 spread the four options along one row of a nine-wide
            // inventory.
            case "playertime" -> new GPFlagChoiceGUI(
                    guiManager, player, claim, claimId, flagName,
                    "&b&lPlayer Time",
                    "Choose the time of day for players inside this claim.",
                    List.of(
                            new GPFlagChoiceGUI.Choice("day", "Day", Material.SUNFLOWER, 10,
                                    List.of("&7Locks player time to morning/day.")),
                            new GPFlagChoiceGUI.Choice("noon", "Noon", Material.GOLD_BLOCK, 12,
                                    List.of("&7Locks player time to high noon.")),
                            new GPFlagChoiceGUI.Choice("night", "Night", Material.CLOCK, 14,
                                    List.of("&7Locks player time to night.")),
                            new GPFlagChoiceGUI.Choice("midnight", "Midnight", Material.OBSIDIAN, 16,
                                    List.of("&7Locks player time to midnight."))
                    ),
                    returnPagingPage);
            // The two weather choices sit at slots 11 and 15, leaving the middle slot empty.
            case "playerweather" -> new GPFlagChoiceGUI(
                    guiManager, player, claim, claimId, flagName,
                    "&b&lPlayer Weather",
                    "Choose the weather shown to players inside this claim.",
                    List.of(
                            new GPFlagChoiceGUI.Choice("sun", "Sun", Material.SUNFLOWER, 11,
                                    List.of("&7Clear sunny skies inside this claim.")),
                            new GPFlagChoiceGUI.Choice("rain", "Rain", Material.WATER_BUCKET, 15,
                                    List.of("&7Downfall / rain inside this claim."))
                    ),
                    returnPagingPage);
            // Door types are joined with ",". The all-option's token is the empty string, which
            // formatParameterLine shows as all three types. The two nulls leave out the hint
            // string and the dotted prefix that other multi-select menus pass.
            case "noopendoors" -> new GPFlagMultiSelectGUI(
                    guiManager, player, claim, claimId, flagName,
                    "&b&lNo Open Doors",
                    "Choose which openable blocks untrusted players cannot open.",
                    ",",
                    false,
                    List.of(
                            new GPFlagMultiSelectGUI.Option("doors", "Doors", Material.OAK_DOOR,
                                    "Blocks opening doors."),
                            new GPFlagMultiSelectGUI.Option("trapdoors", "Trapdoors", Material.OAK_TRAPDOOR,
                                    "Blocks opening trapdoors."),
                            new GPFlagMultiSelectGUI.Option("gates", "Fence Gates", Material.OAK_FENCE_GATE,
                                    "Blocks opening fence gates.")
                    ),
                    new GPFlagMultiSelectGUI.AllOption("", "All (Default)", Material.IRON_DOOR,
                            "Blocks doors, trapdoors, and fence gates."),
                    null,
                    null,
                    returnPagingPage);
            // Effects are space-separated, and the all-option's token is "all". The hint string
            // describes the same format, for example "POISON WITHER".
            case "nopotioneffects" -> new GPFlagMultiSelectGUI(
                    guiManager, player, claim, claimId, flagName,
                    "&b&lNo Potion Effects",
                    "Block all potion effects or pick specific effects to block.",
                    " ",
                    true,
                    potionEffectOptions(),
                    new GPFlagMultiSelectGUI.AllOption("all", "All Effects", Material.MILK_BUCKET,
                            "Blocks and removes every potion effect in this claim."),
                    "'all' or space-separated potion names (e.g. POISON WITHER)",
                    null,
                    returnPagingPage);
            // Spawn reasons are space-separated like potion effects, but this menu passes null for
            // the all-option.
            case "spawnreasonwhitelist" -> new GPFlagMultiSelectGUI(
                    guiManager, player, claim, claimId, flagName,
                    "&b&lSpawn Reason Whitelist",
                    "Only allow mobs spawned by the selected spawn reasons.",
                    " ",
                    true,
                    spawnReasonOptions(),
                    null,
                    "space-separated spawn reasons (e.g. BREEDING SPAWNER_EGG)",
                    null,
                    returnPagingPage);
            // The only multi-select here that joins tokens with ";" and that passes the dotted
            // string "gpflags.flag.nomobspawnstype.", which the other menus leave null.
            case "nomobspawnstype" -> new GPFlagMultiSelectGUI(
                    guiManager, player, claim, claimId, flagName,
                    "&b&lNo Mob Spawns Type",
                    "Choose specific mob types to block from spawning in this claim.",
                    ";",
                    false,
                    mobTypeOptions(),
                    null,
                    "semicolon-separated mob types (e.g. CREEPER;ZOMBIE)",
                    "gpflags.flag.nomobspawnstype.",
                    returnPagingPage);
            // Presets fill slots 10 to 14 with HP values 1, 2, 4, 6 and 10. The hint asks for a
            // positive whole number.
            case "healthregen" -> new GPFlagParameterGUI(
                    guiManager, player, claim, claimId, flagName,
                    "&b&lHealth Regen",
                    "Sets how much health players regenerate per check in this claim.",
                    GPFlagParameterGUI.Kind.PRESETS,
                    "a positive whole number (e.g. 1, 2, 4)",
                    false,
                    List.of(
                            new GPFlagParameterGUI.Preset("1", "1 HP", Material.APPLE, 10,
                                    "Regenerate 1 HP per tick interval."),
                            new GPFlagParameterGUI.Preset("2", "2 HP (1 Heart)", Material.GOLDEN_APPLE, 11,
                                    "Regenerate 1 full heart."),
                            new GPFlagParameterGUI.Preset("4", "4 HP (2 Hearts)", Material.GOLDEN_APPLE, 12,
                                    "Regenerate 2 hearts."),
                            new GPFlagParameterGUI.Preset("6", "6 HP (3 Hearts)", Material.ENCHANTED_GOLDEN_APPLE, 13,
                                    "Regenerate 3 hearts."),
                            new GPFlagParameterGUI.Preset("10", "10 HP (5 Hearts)", Material.ENCHANTED_GOLDEN_APPLE, 14,
                                    "Regenerate 5 hearts.")
                    ),
                    returnPagingPage);
            // All four buy* flags share one price menu, titled "&b&l" plus the raw flag name.
            // Preset values are plain digit strings such as "1000", while labels carry thousands
            // separators such as "1,000".
            case "buyaccesstrust", "buybuildtrust", "buycontainertrust", "buysubclaim" -> new GPFlagParameterGUI(
                    guiManager, player, claim, claimId, flagName,
                    "&b&l" + flagName,
                    "Sets the economy cost for players to purchase this option.",
                    GPFlagParameterGUI.Kind.PRESETS,
                    "a non-negative price (e.g. 500 or 250.50)",
                    false,
                    List.of(
                            new GPFlagParameterGUI.Preset("100", "100", Material.GOLD_NUGGET, 10,
                                    "Set price to 100."),
                            new GPFlagParameterGUI.Preset("500", "500", Material.GOLD_INGOT, 11,
                                    "Set price to 500."),
                            new GPFlagParameterGUI.Preset("1000", "1,000", Material.GOLD_BLOCK, 12,
                                    "Set price to 1,000."),
                            new GPFlagParameterGUI.Preset("5000", "5,000", Material.EMERALD, 13,
                                    "Set price to 5,000."),
                            new GPFlagParameterGUI.Preset("10000", "10,000", Material.DIAMOND, 14,
                                    "Set price to 10,000.")
                    ),
                    returnPagingPage);
            // Each preset value is the full three-token parameter "<block> <support> <ticks>", so
            // one click supplies all three parts.
            case "spleefarena" -> new GPFlagParameterGUI(
                    guiManager, player, claim, claimId, flagName,
                    "&b&lSpleef Arena",
                    "Configures the arena floor block, support block, and reset ticks.",
                    GPFlagParameterGUI.Kind.PRESETS,
                    "<block> <support> <ticks> (e.g. SNOW_BLOCK DIRT 200)",
                    true,
                    List.of(
                            new GPFlagParameterGUI.Preset("SNOW_BLOCK DIRT 200", "Snow / Dirt (200t)",
                                    Material.SNOW_BLOCK, 11,
                                    "Snow floor supported by dirt, resets in 200 ticks."),
                            new GPFlagParameterGUI.Preset("SNOW_BLOCK STONE 200", "Snow / Stone (200t)",
                                    Material.STONE, 13,
                                    "Snow floor supported by stone, resets in 200 ticks.")
                    ),
                    returnPagingPage);
            // Respawn uses LOCATION_PRECISE, whose hint allows an optional yaw and pitch.
            // trappeddestination below uses LOCATION_BLOCK with whole-number coordinates. Neither
            // menu has presets.
            case "respawnlocation" -> new GPFlagParameterGUI(
                    guiManager, player, claim, claimId, flagName,
                    "&b&lRespawn Location",
                    "Sets where players respawn after dying inside this claim.",
                    GPFlagParameterGUI.Kind.LOCATION_PRECISE,
                    "<world> <x> <y> <z> [yaw] [pitch]",
                    true,
                    List.of(),
                    returnPagingPage);
            case "trappeddestination" -> new GPFlagParameterGUI(
                    guiManager, player, claim, claimId, flagName,
                    "&b&lTrapped Destination",
                    "Sets where /trapped teleports players from this claim.",
                    GPFlagParameterGUI.Kind.LOCATION_BLOCK,
                    "<world> <x> <y> <z> (whole numbers)",
                    true,
                    List.of(),
                    returnPagingPage);
            // Blocked players use PLAYER_LIST with no presets and space-separated names.
            case "noenterplayer" -> new GPFlagParameterGUI(
                    guiManager, player, claim, claimId, flagName,
                    "&b&lNo Enter Player",
                    "Blocks specific players from entering this claim.",
                    GPFlagParameterGUI.Kind.PLAYER_LIST,
                    "space-separated player name(s)",
                    true,
                    List.of(),
                    returnPagingPage);
            // The message and actionbar flags differ only in summary and hint, so they share
            // textMenu.
            case "entermessage" -> textMenu(guiManager, player, claim, claimId, flagName,
                    "Sends a chat message when entering this claim.",
                    "an enter message (supports %owner%, %name%, & colors)",
                    returnPagingPage);
            case "exitmessage" -> textMenu(guiManager, player, claim, claimId, flagName,
                    "Sends a chat message when exiting this claim.",
                    "an exit message (supports %owner%, %name%, & colors)",
                    returnPagingPage);
            case "enteractionbar" -> textMenu(guiManager, player, claim, claimId, flagName,
                    "Shows an actionbar message when entering this claim.",
                    "an enter actionbar message (supports %owner%, %name%, & colors)",
                    returnPagingPage);
            case "exitactionbar" -> textMenu(guiManager, player, claim, claimId, flagName,
                    "Shows an actionbar message when exiting this claim.",
                    "an exit actionbar message (supports %owner%, %name%, & colors)",
                    returnPagingPage);
            // The console-command flags, including the member, owner and nether-portal variants,
            // share one summary and hint. The player-command flags below get their own.
            case "entercommand", "entercommand-members", "entercommand-owner",
                    "exitcommand", "exitcommand-members", "exitcommand-owner",
                    "netherportalconsolecommand" -> textMenu(guiManager, player, claim, claimId, flagName,
                    "Runs console command(s) when triggered on this claim.",
                    "console command(s) without leading /, separate multiple with ; (supports %name%, %uuid%)",
                    returnPagingPage);
            case "enterplayercommand", "exitplayercommand", "netherportalplayercommand" -> textMenu(
                    guiManager, player, claim, claimId, flagName,
                    "Runs player command(s) when triggered on this claim.",
                    "player command(s) without leading /, separate multiple with ; (supports %name%, %uuid%)",
                    returnPagingPage);
            // Blacklist and whitelist take ;-separated command names without a leading slash, as
            // their hints show.
            case "commandblacklist" -> textMenu(guiManager, player, claim, claimId, flagName,
                    "Blocks the specified command(s) inside this claim.",
                    "command(s) without leading /, separated by ; (e.g. sethome;tpa)",
                    returnPagingPage);
            case "commandwhitelist" -> textMenu(guiManager, player, claim, claimId, flagName,
                    "Allows only the specified command(s) inside this claim.",
                    "command(s) without leading /, separated by ; (e.g. spawn;msg)",
                    returnPagingPage);
            // Names outside SUPPORTED return null, so callers must check the result or call
            // hasSubmenu first.
            default -> null;
        };
    }

    /**
     * Builds a GPFlagParameterGUI of kind TEXT with no presets and the raw flag name as title. It
     * passes false for the boolean that the spleef, location and player menus set to true.
     */
    private static GPFlagParameterGUI textMenu(GUIManager guiManager,
                                               Player player,
                                               Object claim,
                                               String claimId,
                                               String flagName,
                                               String summary,
                                               String promptHint,
                                               int returnPagingPage) {
        return new GPFlagParameterGUI(
                guiManager, player, claim, claimId, flagName,
                "&b&l" + flagName,
                summary,
                GPFlagParameterGUI.Kind.TEXT,
                promptHint,
                false,
                List.of(),
                returnPagingPage);
    }

    /**
     * Lists each registered potion effect as an option whose token is the uppercased effect name,
     * for example "POISON" with the label "Poison". If reading the effects throws any Throwable,
     * the seven names in the catch block are added instead. The result is sorted by label, not by
     * token.
     */
    static List<GPFlagMultiSelectGUI.Option> potionEffectOptions() {
        List<GPFlagMultiSelectGUI.Option> out = new ArrayList<>();
        try {
            for (PotionEffectType type : PotionEffectType.values()) {
                // Null entries and blank names are skipped so no option gets an empty token.
                if (type == null) {
                    continue;
                }
                String name = type.getName();
                if (name == null || name.isBlank()) {
                    continue;
                }
                String token = name.toUpperCase(Locale.ROOT);
                out.add(new GPFlagMultiSelectGUI.Option(token, prettifyEnum(token), Material.POTION,
                        "Blocks " + prettifyEnum(token)));
            }
        } catch (Throwable ex) {
            for (String fallback : List.of("INVISIBILITY", "POISON", "REGENERATION", "SLOWNESS", "SPEED", "STRENGTH", "WITHER")) {
                out.add(new GPFlagMultiSelectGUI.Option(fallback, prettifyEnum(fallback), Material.POTION,
                        "Blocks " + prettifyEnum(fallback)));
            }
        }
        // Sorting by the prettified name puts the menu in alphabetical order, for example "Poison"
        // before "Regeneration".
        out.sort(Comparator.comparing(GPFlagMultiSelectGUI.Option::displayName));
        return out;
    }

    /**
     * Adds one option per SpawnReason constant, with the exact enum name as token; for example,
     * SPAWNER_EGG gets the label "Spawner Egg". No reason is filtered out.
     */
    static List<GPFlagMultiSelectGUI.Option> spawnReasonOptions() {
        List<GPFlagMultiSelectGUI.Option> out = new ArrayList<>();
        for (CreatureSpawnEvent.SpawnReason reason : CreatureSpawnEvent.SpawnReason.values()) {
            out.add(new GPFlagMultiSelectGUI.Option(reason.name(), prettifyEnum(reason.name()), Material.SPAWNER,
                    "Allow " + prettifyEnum(reason.name()) + " spawns"));
        }
        out.sort(Comparator.comparing(GPFlagMultiSelectGUI.Option::displayName));
        return out;
    }

    /**
     * Builds options for living, spawnable entity types, with the EntityType name as each token.
     */
    static List<GPFlagMultiSelectGUI.Option> mobTypeOptions() {
        List<GPFlagMultiSelectGUI.Option> out = new ArrayList<>();
        for (EntityType type : EntityType.values()) {
            // UNKNOWN, PLAYER and ARMOR_STAND are removed explicitly before the isAlive and
            // isSpawnable checks.
            if (type == EntityType.UNKNOWN || type == EntityType.PLAYER || type == EntityType.ARMOR_STAND) {
                continue;
            }
            if (!type.isAlive() || !type.isSpawnable()) {
                continue;
            }
            // The icon is the entity's spawn egg, looked up by name: CREEPER becomes
            // CREEPER_SPAWN_EGG. A type whose egg name does not resolve falls back to a zombie
            // head.
            Material egg = Material.matchMaterial(type.name() + "_SPAWN_EGG");
            Material icon = egg != null ? egg : Material.ZOMBIE_HEAD;
            out.add(new GPFlagMultiSelectGUI.Option(type.name(), prettifyEnum(type.name()), icon,
                    "Blocks " + prettifyEnum(type.name()) + " spawns"));
        }
        out.sort(Comparator.comparing(GPFlagMultiSelectGUI.Option::displayName));
        return out;
    }

    /**
     * Turns an enum-style name into title-case words, so "SPAWNER_EGG" becomes "Spawner Egg". Null
     * or blank input returns "".
     */
    static String prettifyEnum(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String[] parts = raw.trim().toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Leading, trailing or doubled underscores produce empty parts. Skipping them avoids
            // charAt(0) on an empty string and stray spaces, so "A__B" gives "A B".
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }
}
