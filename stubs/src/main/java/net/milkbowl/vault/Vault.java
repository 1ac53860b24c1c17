// Stand-in for the Vault plug-in (net.milkbowl.vault.Vault) with an in-memory economy provider.
package net.milkbowl.vault;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Console;

/**
 * Registers an economy that keeps each player's balance in memory (starting at 0), and the console
 * command {@code money <player> [amount]} that adds an amount (negative takes) and shows the balance.
 */
public class Vault extends JavaPlugin {

    @Override
    public void onEnable() {
        MemoryEconomy economy = new MemoryEconomy();
        // Vault itself keeps no balances and only wraps economies supplied by other plug-ins; here
        // the plug-in is the provider, with balances in memory and its own money command.
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        Console.register("money", "money <player> [amount] - adds the amount to the player's balance (negative"
                + " takes), then shows it (Vault stand-in)", (c, a) -> {
                    Player player = c.knownPlayer(c.arg(a, 0, "player"));
                    if (a.length > 1) {
                        try {
                            economy.balances.merge(player.getUniqueId(), Double.parseDouble(a[1]), Double::sum);
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("amount must be a number: " + a[1]);
                        }
                    }
                    c.println(player.getName() + " has " + economy.format(economy.getBalance(player)));
                });
    }

    /** Balances by player; withdrawals fail when the balance is short. */
    static final class MemoryEconomy implements Economy {

        final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public String format(double amount) {
            return String.format("$%,.2f", amount);
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0D);
        }

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return getBalance(player) >= amount;
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (amount < 0 || !has(player, amount)) {
                return new EconomyResponse(false);
            }
            balances.merge(player.getUniqueId(), -amount, Double::sum);
            return new EconomyResponse(true);
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) {
                return new EconomyResponse(false);
            }
            balances.merge(player.getUniqueId(), amount, Double::sum);
            return new EconomyResponse(true);
        }
    }
}
