// Stand-in console set-up for the GriefPrevention stand-in: claims, subdivisions, trust, claim blocks, settings.
package me.ryanhamshire.GriefPrevention;

import java.lang.reflect.Field;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import standin.Console;

/** Registers the console commands that set up GriefPrevention state. Bad input throws IllegalArgumentException. */
final class ClaimConsoleCommands {
    private ClaimConsoleCommands() {
    }

    static void register(GriefPrevention gp) {
        Console.register("claim", "claim <owner> <world> <x1> <z1> <x2> <z2> [minY maxY]", (console, a) -> {
            UUID owner = playerId(console.arg(a, 0, "owner"));
            World world = world(console.arg(a, 1, "world"));
            int[] y = yRange(console, a, 6, world.getMinHeight(), world.getMaxHeight() - 1);
            report(console, gp.dataStore.createClaim(world, console.intArg(a, 2, "x1"), console.intArg(a, 4, "x2"),
                    y[0], y[1], console.intArg(a, 3, "z1"), console.intArg(a, 5, "z2"), owner, null, null, null));
        });
        Console.register("subclaim", "subclaim <parentId> <x1> <z1> <x2> <z2> [minY maxY]", (console, a) -> {
            Claim parent = claim(gp, console.arg(a, 0, "parent id"));
            Location low = parent.getLesserBoundaryCorner();
            Location high = parent.getGreaterBoundaryCorner();
            int[] y = yRange(console, a, 5, low.getBlockY(), high.getBlockY());
            report(console, gp.dataStore.createClaim(low.getWorld(), console.intArg(a, 1, "x1"),
                    console.intArg(a, 3, "x2"), y[0], y[1], console.intArg(a, 2, "z1"), console.intArg(a, 4, "z2"),
                    null, parent, null, null));
        });
        Console.register("adminclaim", "adminclaim <world> <x1> <z1> <x2> <z2> [minY maxY]", (console, a) -> {
            World world = world(console.arg(a, 0, "world"));
            int[] y = yRange(console, a, 5, world.getMinHeight(), world.getMaxHeight() - 1);
            report(console, gp.dataStore.createClaim(world, console.intArg(a, 1, "x1"), console.intArg(a, 3, "x2"),
                    y[0], y[1], console.intArg(a, 2, "z1"), console.intArg(a, 4, "z2"), null, null, null, null));
        });
        Console.register("trust", "trust <claimId> <player|public> <access|container|build|manage>", (console, a) -> {
            Claim claim = claim(gp, console.arg(a, 0, "claim id"));
            String name = console.arg(a, 1, "player");
            ClaimPermission level = switch (console.arg(a, 2, "level").toLowerCase()) {
                case "access" -> ClaimPermission.Access;
                case "container" -> ClaimPermission.Container;
                case "build" -> ClaimPermission.Build;
                case "manage" -> ClaimPermission.Manage;
                default -> throw new IllegalArgumentException("Unknown trust level " + a[2]);
            };
            claim.setPermission(name.equalsIgnoreCase("public") ? "public" : playerId(name).toString(), level);
            gp.dataStore.saveClaim(claim);
            console.println("Claim " + claim.getID() + ": " + name + " has " + level + " trust");
        });
        Console.register("claims", "claims", (console, a) -> {
            for (Claim top : gp.dataStore.getClaims()) {
                print(console, top);
            }
        });
        Console.register("delclaim", "delclaim <id>", (console, a) -> {
            Claim claim = claim(gp, console.arg(a, 0, "claim id"));
            gp.dataStore.deleteClaim(claim);
            console.println("Claim " + claim.getID() + " deleted");
        });
        Console.register("claimblocks", "claimblocks <player> <amount>", (console, a) -> {
            PlayerData data = gp.dataStore.getPlayerData(playerId(console.arg(a, 0, "player")));
            data.setAccruedClaimBlocks(console.intArg(a, 1, "amount"));
            gp.dataStore.save();
            console.println(a[0] + " has " + data.getRemainingClaimBlocks() + " claim blocks left");
        });
        Console.register("gpconfig", "gpconfig <transferClaimEnabled|transferClaimPrice|maxClaimsPerPlayer> <value>",
                (console, a) -> {
                    String value = console.arg(a, 1, "value");
                    try {
                        Field field = GriefPrevention.class.getField("config_claims_" + a[0]);
                        Class<?> type = field.getType();
                        field.set(gp, type == boolean.class ? (Object) Boolean.parseBoolean(value)
                                : type == double.class ? (Object) Double.parseDouble(value)
                                : (Object) Integer.parseInt(value));
                        console.println(field.getName() + " = " + field.get(gp));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException("Unknown setting " + a[0]);
                    }
                });
    }

    private static int[] yRange(Console console, String[] args, int at, int defaultMin, int defaultMax) {
        return args.length > at
                ? new int[] {console.intArg(args, at, "minY"), console.intArg(args, at + 1, "maxY")}
                : new int[] {defaultMin, defaultMax};
    }

    private static World world(String name) {
        World world = Bukkit.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("Unknown world " + name);
        }
        return world;
    }

    private static Claim claim(GriefPrevention gp, String id) {
        Claim claim = gp.dataStore.getClaim(Long.parseLong(id));
        if (claim == null) {
            throw new IllegalArgumentException("No claim " + id);
        }
        return claim;
    }

    /** An online player by exact name, else the (offline) player of that name. */
    private static UUID playerId(String name) {
        Player online = Bukkit.getPlayerExact(name);
        return online != null ? online.getUniqueId() : Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    private static void report(Console console, CreateClaimResult result) {
        if (result.succeeded) {
            console.println("Created claim " + result.claim.getID());
        } else if (result.claim != null) {
            console.println("! Overlaps claim " + result.claim.getID());
        } else {
            console.println("! A subdivision must lie inside its parent");
        }
    }

    /** One line per claim: id, owner, world, corners, parent; subdivisions follow their parent. */
    private static void print(Console console, Claim claim) {
        Location low = claim.getLesserBoundaryCorner();
        Location high = claim.getGreaterBoundaryCorner();
        console.println("#" + claim.getID() + " owner=" + claim.getOwnerName()
                + " world=" + low.getWorld().getName()
                + " from " + low.getBlockX() + "," + low.getBlockY() + "," + low.getBlockZ()
                + " to " + high.getBlockX() + "," + high.getBlockY() + "," + high.getBlockZ()
                + (claim.parent != null ? " parent=" + claim.parent.getID() : "")
                + " area=" + claim.getArea());
        for (Claim child : claim.children) {
            print(console, child);
        }
    }
}
