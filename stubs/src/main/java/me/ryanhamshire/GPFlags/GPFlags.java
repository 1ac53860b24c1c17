// Stand-in for GPFlags (me.ryanhamshire.GPFlags.GPFlags, the plug-in): only what the plug-in's bridge calls, plus console commands.
package me.ryanhamshire.GPFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import me.ryanhamshire.GPFlags.flags.FlagDefinition;
import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

import standin.Console;

/**
 * The GPFlags plug-in: holds the flag manager with the flag definitions below and adds the
 * console commands {@code gpflag} (set a flag) and {@code gpflags} (list a claim's flags).
 */
public class GPFlags extends JavaPlugin {

    private static GPFlags instance;

    private FlagManager flagManager;

    public static GPFlags getInstance() {
        return instance;
    }

    public FlagManager getFlagManager() {
        return flagManager;
    }

    @Override
    public void onEnable() {
        flagManager = new FlagManager();
        registerDefinitions(flagManager);
        instance = this;
        // These console commands take a claim id, while GPFlags' own /setclaimflag and
        // /unsetclaimflag act on the claim the player is standing in.
        Console.register("gpflag", "gpflag <claimId> <flagName> [on|off|unset] [params...]",
                (console, args) -> console.println(setCommand(args)));
        Console.register("gpflags", "gpflags [claimId]  (no id: list flag names)",
                (console, args) -> listCommand(args).forEach(console::println));
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    // ---- flag definitions ---------------------------------------------------------------

    private static void registerDefinitions(FlagManager fm) {
        // Definitions here only check their parameters and change nothing in the game, while in
        // GPFlags each flag also handles game events to take effect, such as cancelling fall
        // damage for NoFallDamage.
        for (String name : List.of("NoMonsterSpawns", "NoFallDamage", "NoHunger", "KeepInventory", "KeepLevel",
                "NoFireSpread", "NoLeafDecay", "NoExplosionDamage", "NoItemPickup", "NoEnter")) {
            fm.registerFlagDefinition(new FlagDefinition(name, GPFlags::noParameters));
        }
        fm.registerFlagDefinition(new FlagDefinition("PlayerGamemode",
                oneOf("survival", "creative", "adventure", "spectator")));
        fm.registerFlagDefinition(new FlagDefinition("PlayerTime", oneOf("day", "noon", "night", "midnight")));
        fm.registerFlagDefinition(new FlagDefinition("PlayerWeather", oneOf("sun", "rain")));
        fm.registerFlagDefinition(new FlagDefinition("NoOpenDoors", GPFlags::doorTypes));
        fm.registerFlagDefinition(new FlagDefinition("NoPotionEffects", GPFlags::potionEffects));
        fm.registerFlagDefinition(new FlagDefinition("SpawnReasonWhitelist", GPFlags::spawnReasons));
        fm.registerFlagDefinition(new FlagDefinition("NoMobSpawnsType", GPFlags::mobTypes));
        fm.registerFlagDefinition(new FlagDefinition("HealthRegen", GPFlags::positiveWholeNumber));
        for (String name : List.of("BuyAccessTrust", "BuyBuildTrust", "BuyContainerTrust", "BuySubclaim")) {
            fm.registerFlagDefinition(new FlagDefinition(name, GPFlags::price));
        }
        fm.registerFlagDefinition(new FlagDefinition("SpleefArena", GPFlags::spleefArena));
        fm.registerFlagDefinition(new FlagDefinition("RespawnLocation", args -> location(args, true)));
        fm.registerFlagDefinition(new FlagDefinition("TrappedDestination", args -> location(args, false)));
        fm.registerFlagDefinition(new FlagDefinition("NoEnterPlayer", GPFlags::playerNames));
        for (String name : List.of("EnterMessage", "ExitMessage", "EnterActionbar", "ExitActionbar",
                "EnterCommand", "EnterCommand-Members", "EnterCommand-Owner", "EnterPlayerCommand",
                "ExitCommand", "ExitCommand-Members", "ExitCommand-Owner", "ExitPlayerCommand",
                "NetherPortalConsoleCommand", "NetherPortalPlayerCommand", "CommandBlacklist", "CommandWhitelist")) {
            fm.registerFlagDefinition(new FlagDefinition(name, GPFlags::someText));
        }
    }

    private static String noParameters(String[] args) {
        return args.length == 0 ? null : "This flag takes no parameters.";
    }

    private static String someText(String[] args) {
        return args.length > 0 ? null : "This flag needs a parameter.";
    }

    private static Function<String[], String> oneOf(String... allowed) {
        return args -> args.length == 1 && Arrays.stream(allowed).anyMatch(args[0]::equalsIgnoreCase)
                ? null : "Expected one of: " + String.join(", ", allowed) + ".";
    }

    /** Optional comma-separated list of doors, trapdoors, gates; none means all three. */
    private static String doorTypes(String[] args) {
        for (String token : String.join(",", args).split("[,\\s]+")) {
            if (!token.isEmpty() && !List.of("doors", "trapdoors", "gates").contains(token.toLowerCase(Locale.ROOT))) {
                return "Unknown door type: " + token + " (doors, trapdoors, gates).";
            }
        }
        return null;
    }

    /** "all", or potion effect names. */
    private static String potionEffects(String[] args) {
        if (args.length == 0) {
            return "Give 'all' or potion effect names.";
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("all")) {
            return null;
        }
        for (String token : args) {
            boolean known = false;
            for (PotionEffectType type : PotionEffectType.values()) {
                known |= type != null && token.equalsIgnoreCase(type.getName());
            }
            if (!known) {
                return "Unknown potion effect: " + token + ".";
            }
        }
        return null;
    }

    private static String spawnReasons(String[] args) {
        if (args.length == 0) {
            return "Give one or more spawn reasons.";
        }
        for (String token : args) {
            if (Arrays.stream(CreatureSpawnEvent.SpawnReason.values()).noneMatch(r -> r.name().equalsIgnoreCase(token))) {
                return "Unknown spawn reason: " + token + ".";
            }
        }
        return null;
    }

    /** Semicolon-separated entity types, e.g. CREEPER;ZOMBIE. */
    private static String mobTypes(String[] args) {
        String joined = String.join(";", args);
        if (joined.isBlank()) {
            return "Give one or more mob types separated by ';'.";
        }
        for (String token : joined.split("[;\\s]+")) {
            if (!token.isEmpty()
                    && Arrays.stream(EntityType.values()).noneMatch(t -> t.name().equalsIgnoreCase(token))) {
                return "Unknown mob type: " + token + ".";
            }
        }
        return null;
    }

    private static String positiveWholeNumber(String[] args) {
        try {
            return args.length == 1 && Integer.parseInt(args[0]) > 0 ? null : "Expected a positive whole number.";
        } catch (NumberFormatException e) {
            return "Expected a positive whole number.";
        }
    }

    private static String price(String[] args) {
        try {
            return args.length == 1 && Double.parseDouble(args[0]) >= 0 ? null : "Expected a price of 0 or more.";
        } catch (NumberFormatException e) {
            return "Expected a price of 0 or more.";
        }
    }

    /** &lt;floor block&gt; &lt;support block&gt; &lt;reset ticks&gt;. */
    private static String spleefArena(String[] args) {
        if (args.length != 3) {
            return "Expected <block> <support block> <ticks>.";
        }
        for (int i = 0; i < 2; i++) {
            Material material = Material.matchMaterial(args[i]);
            if (material == null || !material.isBlock()) {
                return "Not a block: " + args[i] + ".";
            }
        }
        return positiveWholeNumber(new String[] {args[2]}) == null ? null : "Ticks must be a positive whole number.";
    }

    /** &lt;world&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt;, plus [yaw pitch] and decimals when precise. */
    private static String location(String[] args, boolean precise) {
        if (args.length != 4 && !(precise && args.length == 6)) {
            return precise ? "Expected <world> <x> <y> <z> [yaw pitch]." : "Expected <world> <x> <y> <z>.";
        }
        if (Bukkit.getWorld(args[0]) == null) {
            return "No such world: " + args[0] + ".";
        }
        try {
            for (int i = 1; i < args.length; i++) {
                if (precise) {
                    Double.parseDouble(args[i]);
                } else {
                    Integer.parseInt(args[i]);
                }
            }
        } catch (NumberFormatException e) {
            return precise ? "Coordinates must be numbers." : "Coordinates must be whole numbers.";
        }
        return null;
    }

    private static String playerNames(String[] args) {
        if (args.length == 0) {
            return "Give one or more player names.";
        }
        for (String name : args) {
            if (!name.matches("[A-Za-z0-9_]{1,16}")) {
                return "Not a player name: " + name + ".";
            }
        }
        return null;
    }

    // ---- console ------------------------------------------------------------------------

    /** gpflag &lt;claimId&gt; &lt;flagName&gt; [on|off|unset] [params...]; on is the default. */
    private static String setCommand(String[] args) {
        FlagManager fm = instance == null ? null : instance.flagManager;
        if (fm == null) {
            return "GPFlags is not enabled.";
        }
        if (args.length < 2) {
            return "Usage: gpflag <claimId> <flagName> [on|off|unset] [params...]";
        }
        FlagDefinition def = fm.getFlagDefinitionByName(args[1]);
        if (def == null) {
            return "Unknown flag: " + args[1];
        }
        boolean hasMode = args.length > 2 && List.of("on", "off", "unset").contains(args[2].toLowerCase(Locale.ROOT));
        String mode = hasMode ? args[2].toLowerCase(Locale.ROOT) : "on";
        String[] params = Arrays.copyOfRange(args, hasMode ? 3 : 2, args.length);
        SetFlagResult result = "unset".equals(mode)
                ? fm.unSetFlag(args[0], def)
                : fm.setFlag(args[0], def, !"off".equals(mode), null, params);
        return (result.isSuccess() ? "" : "Failed: ") + result.getMessage();
    }

    /** gpflags: the flag names; gpflags &lt;claimId&gt;: the claim's own flags and those it inherits. */
    private static List<String> listCommand(String[] args) {
        FlagManager fm = instance == null ? null : instance.flagManager;
        List<String> out = new ArrayList<>();
        if (fm == null) {
            out.add("GPFlags is not enabled.");
            return out;
        }
        if (args.length == 0) {
            List<String> names = new ArrayList<>();
            fm.getFlagDefinitions().forEach(def -> names.add(def.getName()));
            out.add("Flags: " + String.join(", ", names));
            return out;
        }
        String claimId = args[0];
        out.add("Flags of claim " + claimId + ":");
        Set<String> seen = new HashSet<>();
        for (Flag flag : fm.getFlags(claimId)) {
            seen.add(flag.getFlagDefinition().getName());
            out.add("  " + describe(flag));
        }
        Claim claim = findClaim(claimId);
        for (Claim parent = claim == null ? null : claim.parent; parent != null; parent = parent.parent) {
            for (Flag flag : fm.getFlags(String.valueOf(parent.getID()))) {
                if (seen.add(flag.getFlagDefinition().getName())) {
                    out.add("  " + describe(flag) + " (inherited from claim " + parent.getID() + ")");
                }
            }
        }
        if (out.size() == 1) {
            out.add("  (none)");
        }
        return out;
    }

    private static String describe(Flag flag) {
        return flag.getFlagDefinition().getName() + ": " + (flag.getSet() ? "on" : "off")
                + (flag.getParameters().isEmpty() ? "" : " [" + flag.getParameters() + "]");
    }

    private static Claim findClaim(String claimId) {
        try {
            GriefPrevention gp = GriefPrevention.instance;
            return gp == null || gp.dataStore == null ? null : gp.dataStore.getClaim(Long.parseLong(claimId));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
