// Stand-in for GriefPrevention's own protection (block and PvP handlers): only what the plug-in's hooks need.
package me.ryanhamshire.GriefPrevention;

import java.util.function.Supplier;

import me.ryanhamshire.GriefPrevention.events.PreventPvPEvent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Outsiders may not break or place blocks in a claim (asked through
 * {@link Claim#checkPermission}, so ClaimPermissionCheckEvent listeners can allow it), and
 * players may not hurt each other in claims unless a PreventPvPEvent listener cancels that.
 */
public class ClaimProtectionListener implements Listener {
    private final GriefPrevention plugin;

    ClaimProtectionListener(GriefPrevention plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        protect(event.getPlayer(), event.getBlock().getLocation(), event, event);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        protect(event.getPlayer(), event.getBlockPlaced().getLocation(), event, event);
    }

    private void protect(Player player, Location location, Event event, Cancellable cancellable) {
        PlayerData data = plugin.dataStore.getPlayerData(player.getUniqueId());
        Claim claim = plugin.dataStore.getClaimAt(location, false, data.lastClaim);
        if (claim == null) {
            return;
        }
        data.lastClaim = claim;
        Supplier<String> denial = claim.checkPermission(player, ClaimPermission.Build, event);
        if (denial != null) {
            cancellable.setCancelled(true);
            String text = denial.get();
            if (text != null) {
                player.sendMessage(text);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageByEntityEvent event) {
        // Any claim stops PvP here, and only direct hits count. GriefPrevention decides this from
        // its PvP settings and also traces projectiles back to their shooter.
        if (!(event.getDamager() instanceof Player attacker) || !(event.getEntity() instanceof Player defender)
                || attacker == defender) {
            return;
        }
        Claim claim = plugin.dataStore.getClaimAt(defender.getLocation(), false, null);
        if (claim == null) {
            return;
        }
        PreventPvPEvent prevent = new PreventPvPEvent(claim, attacker, defender);
        Bukkit.getPluginManager().callEvent(prevent);
        if (!prevent.isCancelled()) {
            event.setCancelled(true);
            attacker.sendMessage("You can't fight players inside a claim.");
        }
    }
}
