/*
 * Handles /claim for players. The first argument picks a sub-command that opens the flags, options
 * or market screen for the claim the player stands in, removes a market listing or evicts a
 * renter, and any other argument prints the usage text. run is public so menu buttons can replay a
 * sub-command without a command event, and teleportToClaim serves callers that move a player to a
 * claim by its id. Claims are found through a private GPBridge, and every reply goes through
 * Messages keys.
 */
package codes.castled.gpexpansion.command;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.gui.FlagsGUI;
import codes.castled.gpexpansion.market.MarketManager;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The /claim command: one sub-command per claim screen or action.
 */
public final class ClaimCommand implements CommandExecutor {

    private final GPExpansionPlugin plugin;
    /**
     * GPBridge has no instance state, so one private instance per class is enough.
     */
    private final GPBridge gp = new GPBridge();

    public ClaimCommand(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get a message and a true result, so the server prints no
        // usage line.
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "general.player-only");
            return true;
        }
        // command.getName() is the registered name; label is the alias the player typed, and it is
        // used only in the usage text.
        return run(player, command.getName(), label, args);
    }

    /** Runs a sub-command as the player, also when a menu button stands for it. */
    public boolean run(Player player, String command, String label, String[] args) {
        // With no arguments the empty string is matched, which falls through to the usage reply;
        // matching ignores case.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "flags" -> openFlags(player);
            case "options" -> openOptions(player);
            case "market" -> openMarket(player);
            // The listing id is optional, and null is passed when it is missing.
            case "removelisting" -> plugin.getMarketManager().removeForSaleListing(player,
                    args.length > 1 ? args[1] : null);
            case "evict" -> {
                // "evict mailbox Bob" sets mailbox to true and reads the target from args[2],
                // while "evict Bob" reads it from args[1]; a missing target is passed as null.
                boolean mailbox = args.length > 1 && args[1].equalsIgnoreCase("mailbox");
                int at = mailbox ? 2 : 1;
                plugin.getRentalSignManager().evict(player, args.length > at ? args[at] : null, mailbox);
            }
            default -> plugin.getMessages().send(player, "claim.usage", "{label}", label);
        }
        // Always returns true, so Bukkit never shows the plugin.yml usage; usage comes from
        // messages instead.
        return true;
    }

    /** Opens the options of the claim the player stands in. */
    private void openOptions(Player player) {
        // The player form of getClaimAt also refreshes GriefPrevention's last-claim cache for this
        // player.
        Object claim = gp.getClaimAt(player.getLocation(), player).orElse(null);
        if (claim == null) {
            plugin.getMessages().send(player, "claim.not-in-claim");
        } else {
            // An empty id is passed when the claim has none.
            plugin.getGUIManager().openClaimOptions(player, claim, gp.getClaimId(claim).orElse(""));
        }
    }

    /** Opens the claim flags menu of the claim the player stands in. */
    private void openFlags(Player player) {
        Object claim = gp.getClaimAt(player.getLocation(), player).orElse(null);
        if (claim == null) {
            plugin.getMessages().send(player, "claim.not-in-claim");
        } else if (!FlagsGUI.canAccess(plugin, player, claim, gp)) {
            plugin.getMessages().send(player, "flags.not-owner");
        } else {
            plugin.getGUIManager().openGUI(player, new FlagsGUI(plugin.getGUIManager(), player, claim,
                    gp.getClaimId(claim).orElse("")));
        }
    }

    /** Opens the claim market, when it is on and the player may use it. */
    private void openMarket(Player player) {
        if (!plugin.getConfigManager().isMarketEnabled()) {
            plugin.getMessages().send(player, "market.disabled");
        } else if (!player.hasPermission(MarketManager.PERM_MARKET)) {
            plugin.getMessages().send(player, "general.no-permission");
        } else {
            plugin.getGUIManager().openClaimMarket(player);
        }
    }

    /** Teleports the player to the claim's spawn point, else onto the ground at the claim's centre. */
    public void teleportToClaim(Player player, String claimId) {
        // A spawn set in the claim data store takes priority; the centre is computed only when
        // there is none.
        Location target = plugin.getClaimDataStore().getSpawn(claimId).orElse(null);
        if (target == null) {
            Object claim = gp.findClaimById(claimId).orElse(null);
            GPBridge.ClaimCorners corners = claim == null ? null : gp.getClaimCorners(claim).orElse(null);
            World world = claim == null ? null : gp.getClaimWorld(claim).map(Bukkit::getWorld).orElse(null);
            if (corners == null || world == null) {
                plugin.getMessages().send(player, "claim.not-found", "{id}", claimId);
                return;
            }
            // floorDiv rounds toward negative infinity, so corners -5 and -2 give -4 where plain
            // division would give -3; corners 0 and 9 give 4.
            int x = Math.floorDiv(corners.x1 + corners.x2, 2);
            int z = Math.floorDiv(corners.z1 + corners.z2, 2);
            // The 0.5 offsets put the player in the middle of the block, and the +1 stands them on
            // top of the highest block in that column.
            target = new Location(world, x + 0.5, world.getHighestBlockYAt(x, z) + 1, z + 0.5);
        }
        // The message is sent after the teleport call and uses the id as it was given.
        player.teleport(target);
        plugin.getMessages().send(player, "claim.teleported", "{id}", claimId);
    }
}
