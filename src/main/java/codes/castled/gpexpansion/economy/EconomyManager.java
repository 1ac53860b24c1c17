/*
 * Looks up Vault's economy provider on every call and routes has, withdraw, deposit and format
 * through it. When no provider is found, the checks answer false and formatting falls back to a
 * local sign format. The static currency symbols are also shared with price parsing.
 */
package codes.castled.gpexpansion.economy;

import codes.castled.gpexpansion.GPExpansionPlugin;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Money through Vault's {@link Economy}, looked up in the server's services manager on each use so
 * a provider registered after the start is found. Without Vault or a provider, every money check
 * answers false.
 */
public final class EconomyManager {

    /** Currency symbols a typed price may start or end with. */
    private static final String CURRENCY_SYMBOLS = "$€£¥₩₹¢";

    private final GPExpansionPlugin plugin;

    public EconomyManager(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    /** The economy provider, or null when Vault or a provider is missing. */
    private Economy economy() {
        // Vault is checked first, so the Economy class is used only when the Vault plug-in is
        // present.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) return null;
        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        // A registration without a provider also counts as no economy.
        return rsp == null ? null : rsp.getProvider();
    }

    public static String getCurrencySymbolsForParsing() {
        return CURRENCY_SYMBOLS;
    }

    public boolean isEconomyAvailable() {
        return economy() != null;
    }

    public boolean hasMoney(Player player, double amount) {
        Economy economy = economy();
        // A missing economy also gives false, so hasMoney alone cannot tell a player who can't pay
        // from a missing provider; isEconomyAvailable tells the two apart.
        return economy != null && economy.has(player, amount);
    }

    public boolean withdrawMoney(Player player, double amount) {
        Economy economy = economy();
        // True only when the provider reports a successful transaction.
        return economy != null && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean depositMoney(OfflinePlayer player, double amount) {
        Economy economy = economy();
        return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
    }

    /** The amount as the economy writes it; the sign form when there is no economy. */
    public String formatMoney(double amount) {
        Economy economy = economy();
        // Uses the provider's own format when a provider is available.
        return economy != null ? economy.format(amount) : formatMoneyForSign(amount);
    }

    /** Short enough for a sign line: "$1,500", "$12.5". */
    public String formatMoneyForSign(double amount) {
        // Locale.ROOT fixes comma grouping and a dot decimal whatever the server's locale. At most
        // two decimals are kept, so 1500 gives "$1,500" and 0.125 gives "$0.12" under
        // DecimalFormat's half-even rounding.
        return "$" + new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(amount);
    }
}
