// Stand-in for the Vault API (net.milkbowl.vault.economy.EconomyResponse): only what the plug-in calls.
package net.milkbowl.vault.economy;

/** The outcome of an economy transaction: whether it succeeded (a record names its accessor after it). */
public record EconomyResponse(boolean transactionSuccess) {
}
