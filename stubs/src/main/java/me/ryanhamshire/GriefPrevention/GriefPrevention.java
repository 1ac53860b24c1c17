// Stand-in for the GriefPrevention plug-in (me.ryanhamshire.GriefPrevention.GriefPrevention), 3D fork: only what the plug-in calls.
package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in object: holds the data store, the settings other plug-ins read by field name,
 * the claim protection and the {@code /abandonclaim} and {@code /untrust} commands.
 */
public class GriefPrevention extends JavaPlugin {
    public static GriefPrevention instance;

    public DataStore dataStore;

    /** Whether owners may give a claim to another player. */
    public boolean config_claims_transferClaimEnabled = true;
    /** Fee for giving a claim away. */
    public double config_claims_transferClaimPrice = 0D;
    /** Most top-level claims a player may own; 0 means no limit. */
    public int config_claims_maxClaimsPerPlayer = 0;

    @Override
    public void onEnable() {
        instance = this;
        dataStore = new DataStore(this);
        dataStore.load();
        Bukkit.getPluginManager().registerEvents(new ClaimProtectionListener(this), this);
        getCommand("abandonclaim").setExecutor(this::abandonClaim);
        getCommand("untrust").setExecutor(this::untrust);
        ClaimConsoleCommands.register(this);
    }

    @Override
    public void onDisable() {
        if (dataStore != null) {
            dataStore.save();
        }
        if (instance == this) {
            instance = null;
        }
    }

    /** /abandonclaim: deletes the claim (or subdivision) the player stands in, if it is theirs. */
    private boolean abandonClaim(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can abandon claims.");
            return true;
        }
        PlayerData data = dataStore.getPlayerData(player.getUniqueId());
        Claim claim = dataStore.getClaimAt(player.getLocation(), false, data.lastClaim);
        if (claim == null) {
            player.sendMessage("Stand in the claim you want to abandon.");
            return true;
        }
        if (claim.checkPermission(player, ClaimPermission.Edit, null) != null) {
            player.sendMessage("This isn't your claim.");
            return true;
        }
        dataStore.deleteClaim(claim);
        player.sendMessage("Claim abandoned. You have " + data.getRemainingClaimBlocks() + " claim blocks left.");
        return true;
    }

    /**
     * /untrust &lt;player|all|public&gt;: drops that trust (all: everyone's) in the claim the player
     * stands in, if they manage it, else in every claim they own.
     */
    private boolean untrust(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player) || args.length != 1) {
            sender.sendMessage("Usage: /untrust <player|all|public>");
            return true;
        }
        Claim standing = dataStore.getClaimAt(player.getLocation(), false, null);
        Supplier<String> denial = standing == null ? null : standing.checkPermission(player, ClaimPermission.Manage, null);
        if (denial != null) {
            player.sendMessage(denial.get());
            return true;
        }
        List<Claim> claims = standing != null ? List.of(standing) : dataStore.getClaimsOwnedBy(player.getUniqueId());
        for (Claim claim : claims) {
            List<String> ids = new ArrayList<>();
            if (args[0].equalsIgnoreCase("all")) {
                claim.getPermissions(ids, ids, ids, ids);
            } else {
                ids.add(args[0].equalsIgnoreCase("public") ? "public" : Bukkit.getOfflinePlayer(args[0]).getUniqueId().toString());
            }
            ids.forEach(claim::dropPermission);
            dataStore.saveClaim(claim);
        }
        player.sendMessage("Untrusted " + args[0] + " in " + claims.size() + " claim(s).");
        return true;
    }
}
