// Stand-in console set-up for the GriefPrevention stand-in: claims, subdivisions, trust, claim blocks, settings.
package me.ryanhamshire.GriefPrevention;

import java.lang.reflect.Field;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import standin.Console;

/** Registers the console commands that set up GriefPrevention state. */
final class ClaimConsoleCommands {
    private ClaimConsoleCommands() {
    }

    static void register(GriefPrevention gp) {
        Console.register("claim", "claim <owner> <world> <x1> <z1> <x2> <z2> [minY maxY]",
                (console, a) -> run(console, () -> {
                    need(a, 6);
                    World world = world(a[1]);
                    int[] y = yRange(a, 6, world.getMinHeight(), world.getMaxHeight() - 1);
                    report(console, gp.dataStore.createClaim(world, i(a[2]), i(a[4]), y[0], y[1], i(a[3]), i(a[5]),
                            playerId(a[0]), null, null, null));
                }));
        Console.register("subclaim", "subclaim <parentId> <x1> <z1> <x2> <z2> [minY maxY]",
                (console, a) -> run(console, () -> {
                    need(a, 5);
                    Claim parent = claim(gp, a[0]);
                    Location low = parent.getLesserBoundaryCorner();
                    Location high = parent.getGreaterBoundaryCorner();
                    int[] y = yRange(a, 5, low.getBlockY(), high.getBlockY());
                    report(console, gp.dataStore.createClaim(low.getWorld(), i(a[1]), i(a[3]), y[0], y[1],
                            i(a[2]), i(a[4]), null, parent, null, null));
                }));
        Console.register("adminclaim", "adminclaim <world> <x1> <z1> <x2> <z2> [minY maxY]",
                (console, a) -> run(console, () -> {
                    need(a, 5);
                    World world = world(a[0]);
                    int[] y = yRange(a, 5, world.getMinHeight(), world.getMaxHeight() - 1);
                    report(console, gp.dataStore.createClaim(world, i(a[1]), i(a[3]), y[0], y[1], i(a[2]), i(a[4]),
                            null, null, null, null));
                }));
        Console.register("trust", "trust <claimId> <player|public> <access|container|build|manage>",
                (console, a) -> run(console, () -> {
                    need(a, 3);
                    Claim claim = claim(gp, a[0]);
                    ClaimPermission level = switch (a[2].toLowerCase()) {
                        case "access" -> ClaimPermission.Access;
                        case "container" -> ClaimPermission.Container;
                        case "build" -> ClaimPermission.Build;
                        case "manage" -> ClaimPermission.Manage;
                        default -> throw new IllegalArgumentException("unknown level " + a[2]);
                    };
                    String who = a[1].equalsIgnoreCase("public") ? "public" : playerId(a[1]).toString();
                    claim.setPermission(who, level);
                    gp.dataStore.saveClaim(claim);
                    console.println("Claim " + claim.getID() + ": " + a[1] + " has " + level + " trust");
                }));
        Console.register("claims", "claims", (console, a) -> {
            for (Claim top : gp.dataStore.getClaims()) {
                print(console, top);
                for (Claim child : top.children) {
                    print(console, child);
                }
            }
        });
        Console.register("delclaim", "delclaim <id>", (console, a) -> run(console, () -> {
            need(a, 1);
            Claim claim = claim(gp, a[0]);
            gp.dataStore.deleteClaim(claim);
            console.println("Claim " + claim.getID() + " deleted");
        }));
        Console.register("claimblocks", "claimblocks <player> <amount>", (console, a) -> run(console, () -> {
            need(a, 2);
            PlayerData data = gp.dataStore.getPlayerData(playerId(a[0]));
            data.setAccruedClaimBlocks(i(a[1]));
            gp.dataStore.save();
            console.println(a[0] + " has " + data.getRemainingClaimBlocks() + " claim blocks left");
        }));
        Console.register("gpconfig", "gpconfig <transferClaimEnabled|transferClaimPrice|maxClaimsPerPlayer> <value>",
                (console, a) -> run(console, () -> {
                    need(a, 2);
                    Field field = GriefPrevention.class.getField("config_claims_" + a[0]);
                    Class<?> type = field.getType();
                    field.set(gp, type == boolean.class ? (Object) Boolean.parseBoolean(a[1])
                            : type == double.class ? (Object) Double.parseDouble(a[1]) : (Object) i(a[1]));
                    console.println(field.getName() + " = " + field.get(gp));
                }));
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void run(Console console, Step step) {
        try {
            step.run();
        } catch (NoSuchFieldException e) {
            console.println("Unknown setting: " + e.getMessage());
        } catch (Exception e) {
            console.println("Error: " + e.getMessage());
        }
    }

    private static void need(String[] args, int count) {
        if (args.length < count) {
            throw new IllegalArgumentException("not enough arguments");
        }
    }

    private static int i(String text) {
        return Integer.parseInt(text);
    }

    private static int[] yRange(String[] args, int at, int defaultMin, int defaultMax) {
        return args.length >= at + 2 ? new int[] {i(args[at]), i(args[at + 1])} : new int[] {defaultMin, defaultMax};
    }

    private static World world(String name) {
        World world = Bukkit.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("unknown world " + name);
        }
        return world;
    }

    private static Claim claim(GriefPrevention gp, String id) {
        Claim claim = gp.dataStore.getClaim(Long.parseLong(id));
        if (claim == null) {
            throw new IllegalArgumentException("no claim " + id);
        }
        return claim;
    }

    /** An online player by exact name, else the offline player of that name. */
    private static UUID playerId(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online.getUniqueId();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        return offline.getUniqueId();
    }

    private static void report(Console console, CreateClaimResult result) {
        if (result.succeeded) {
            console.println("Created claim " + result.claim.getID());
        } else if (result.claim != null) {
            console.println("Overlaps claim " + result.claim.getID());
        } else {
            console.println("A subdivision must lie inside its parent");
        }
    }

    private static void print(Console console, Claim claim) {
        Location low = claim.getLesserBoundaryCorner();
        Location high = claim.getGreaterBoundaryCorner();
        console.println("#" + claim.getID() + " owner=" + claim.getOwnerName()
                + " world=" + low.getWorld().getName()
                + " from " + low.getBlockX() + "," + low.getBlockY() + "," + low.getBlockZ()
                + " to " + high.getBlockX() + "," + high.getBlockY() + "," + high.getBlockZ()
                + (claim.parent != null ? " parent=" + claim.parent.getID() : "")
                + " area=" + claim.getArea());
    }
}
