/*
 * prompt starts a chat prompt through ChatPromptManager, and only the answer "confirm" reaches
 * complete. complete reads the sign again, checks the rental limits, calls pay and then records
 * the result; pay is the only place where value moves, and it runs after every check. After a rent
 * the renter gets build trust and the rental is saved. After a purchase the claim's owner is
 * changed and its sign removed, or, for a mailbox, the new owner is recorded and the sign's price
 * is dropped. Each completed deal ends with a callback into MarketManager.
 */
package codes.castled.gpexpansion.confirm;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.economy.EconomyManager;
import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.gp.TrustManager;
import codes.castled.gpexpansion.market.MarketListing;
import codes.castled.gpexpansion.market.MarketManager;
import codes.castled.gpexpansion.sign.RentalSignManager;
import codes.castled.gpexpansion.storage.ClaimDataStore;
import codes.castled.gpexpansion.util.EcoKind;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectInputStream;

/**
 * Asks a player to confirm a rent or a purchase in chat, then takes the price from them for the
 * listing's owner and hands over the claim, the rental or the mailbox.
 */
public final class ConfirmationService {

    public enum Action { RENT, BUY }

    private final GPExpansionPlugin plugin;
    private final GPBridge gp = new GPBridge();

    public ConfirmationService(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    /** Asks the player to confirm the action on the claim at the price of the sign at {@code signLoc}. */
    public void prompt(Player player, Action action, String claimId, String formattedPrice, String ecoKindName,
                       String ecoAmt, String perClick, String maxCap, Location signLoc) {
        String label = plugin.getMarketManager().formatMailboxLabel(claimId);
        // Rentals share one message key; purchases of ids that start with "v:" use the mailbox
        // key.
        String key = action == Action.RENT ? "confirm.rent" : claimId.startsWith("v:") ? "confirm.buy-mailbox" : "confirm.buy";
        plugin.getChatPromptManager().begin(player, key, new String[]{"{id}", label, "{price}", formattedPrice,
                "{period}", perClick, "{max}", maxCap}, answer -> {
                    // Any answer other than "confirm", in any letter case, cancels the deal.
                    if (answer.equalsIgnoreCase("confirm")) {
                        // ecoKindName must be the name of an EcoKind constant, because it is
                        // converted with valueOf.
                        complete(player, action, claimId, label, formattedPrice, EcoKind.valueOf(ecoKindName), ecoAmt,
                                perClick, maxCap, signLoc);
                    } else {
                        plugin.getMessages().send(player, "gui.prompt-cancelled");
                    }
                }, null);
    }

    private void complete(Player player, Action action, String claimId, String label, String price, EcoKind kind,
                          String amount, String perClick, String maxCap, Location signLoc) {
        MarketManager market = plugin.getMarketManager();
        // The sign is read again when the player answers, because it may have been broken or
        // changed since the prompt.
        Sign sign = signLoc.getBlock().getState() instanceof Sign s ? s : null;
        // syncSign gives the current listing, and that listing's owner is the one paid; a missing
        // sign or listing ends the deal before any payment.
        MarketListing listing = sign == null ? null : market.syncSign(sign);
        if (listing == null) {
            plugin.getMessages().send(player, "market.listing-gone");
            return;
        }
        ClaimDataStore ds = plugin.getClaimDataStore();
        long now = System.currentTimeMillis();
        long expiry = 0L;
        if (action == Action.RENT) {
            ClaimDataStore.RentalData rental = ds.getRental(claimId).orElse(null);
            // A rental counts only while its expiry is still in the future, so an expired rental
            // is treated as free.
            boolean rented = rental != null && rental.expiry > now;
            if (rented && !player.getUniqueId().equals(rental.renter)) {
                plugin.getMessages().send(player, "market.already-rented");
                return;
            }
            // Each rent adds one period to what is left, but never past the maximum from now.
            expiry = (rented ? rental.expiry : now) + RentalSignManager.parseDuration(perClick);
            // With a one-day period, a seven-day cap and six and a half days left, the new length
            // would be seven and a half days, so the rent is refused before any payment.
            if (expiry - now > RentalSignManager.parseDuration(maxCap)) {
                plugin.getMessages().send(player, "confirm.rent-max", "{max}", maxCap);
                return;
            }
        }
        // Payment comes after every check, so a refused rent or purchase takes nothing from the
        // player.
        if (!pay(player, listing.owner(), kind, amount, price, sign)) return;
        if (action == Action.RENT) {
            // The rental keeps the sign's location and is saved at once.
            ds.setRental(claimId, new ClaimDataStore.RentalData(player.getUniqueId(), expiry, signLoc));
            ds.save();
            gp.findClaimById(claimId).ifPresent(claim ->
                    TrustManager.create(gp).giveTrust(null, player, claim, GPBridge.TrustLevel.BUILD));
            plugin.getMessages().send(player, "confirm.rented", "{id}", label,
                    "{time}", MarketManager.formatShortDuration(expiry - now));
            market.onRentCompleted(player, claimId, signLoc);
            return;
        }
        // A mailbox sale keeps the sign, while a claim sale removes it.
        if (listing.type() == MarketListing.Type.MAILBOX) {
            ds.setMailboxOwner(claimId, player.getUniqueId());
            ds.save();
            // Without a price the sign no longer offers the mailbox for sale.
            sign.getPersistentDataContainer().remove(new NamespacedKey(plugin, "sign.ecoAmt"));
            sign.setLine(1, player.getName());
            sign.update();
        } else {
            // Ownership is changed through GriefPrevention, and the sign block is then set to air.
            gp.findClaimById(claimId).ifPresent(claim -> gp.transferClaimOwner(claim, player.getUniqueId()));
            signLoc.getBlock().setType(Material.AIR);
        }
        plugin.getMessages().send(player, claimId.startsWith("v:") ? "confirm.bought-mailbox" : "confirm.bought",
                "{id}", label, "{price}", price);
        market.onPurchaseCompleted(player, claimId, price, signLoc);
    }

    /**
     * Moves the price from the payer to the owner by its kind. When the payer can't pay (or the
     * owner, for levels, points or items, is offline), nothing moves, the payer is told and the
     * answer is false.
     */
    private boolean pay(Player payer, UUID ownerId, EcoKind kind, String amount, String price, Sign sign) {
        OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerId);
        Player online = owner.getPlayer();
        // A trailing L or l marks levels: "30L" gives a value of 30 paid in levels, while "12.5"
        // gives 12.5 with a count of 12 for the kinds paid in whole units.
        boolean levels = amount.toUpperCase(Locale.ROOT).endsWith("L");
        double value = Double.parseDouble(levels ? amount.substring(0, amount.length() - 1) : amount);
        int count = (int) value;
        // Checked before the switch so nothing is taken from the payer when it could not be handed
        // to the owner.
        if ((kind == EcoKind.EXPERIENCE || kind == EcoKind.ITEM) && online == null) {
            return refuse(payer, "confirm.owner-offline", price);
        }
        switch (kind) {
            case MONEY -> {
                EconomyManager economy = plugin.getEconomyManager();
                if (!economy.isEconomyAvailable()) return refuse(payer, "confirm.no-economy", price);
                // Because of short-circuiting, the withdrawal is tried only after has() passes,
                // and a failed withdrawal is also refused.
                if (!economy.hasMoney(payer, value) || !economy.withdrawMoney(payer, value)) {
                    return refuse(payer, "confirm.cannot-afford", price);
                }
                economy.depositMoney(owner, value);
            }
            case EXPERIENCE -> {
                // A levels price is compared with the payer's current level; otherwise it is
                // compared with their total experience points.
                if ((levels ? payer.getLevel() : payer.getTotalExperience()) < count) {
                    return refuse(payer, "confirm.cannot-afford", price);
                }
                if (levels) {
                    payer.setLevel(payer.getLevel() - count);
                    online.setLevel(online.getLevel() + count);
                } else {
                    // Experience points move through giveExp, with a negative amount for the payer
                    // and a positive one for the owner.
                    payer.giveExp(-count);
                    online.giveExp(count);
                }
            }
            case CLAIMBLOCKS -> {
                // When GriefPrevention gives no stats, the remaining blocks count as 0.
                if (gp.getPlayerClaimStats(payer.getUniqueId()).map(s -> s.remaining).orElse(0) < count) {
                    return refuse(payer, "confirm.cannot-afford", price);
                }
                // Bonus blocks are taken from the payer and added to the owner, who may be
                // offline, because GPBridge saves each player's data itself.
                gp.addBonusClaimBlocks(payer.getUniqueId(), -count);
                gp.addBonusClaimBlocks(ownerId, count);
            }
            case ITEM -> {
                // The price item is the one serialised into the sign's item-b64 value, and count
                // sets how many are paid.
                ItemStack item = decode(sign.getPersistentDataContainer().get(new NamespacedKey(plugin, "item-b64"),
                        PersistentDataType.STRING));
                if (item == null || !payer.getInventory().containsAtLeast(item, count)) {
                    return refuse(payer, "confirm.cannot-afford", price);
                }
                // The amount is set on the decoded stack so that removeItem takes exactly count
                // items.
                item.setAmount(count);
                payer.getInventory().removeItem(item);
                // addItem returns whatever did not fit, and that is dropped at the owner's feet.
                online.getInventory().addItem(item).values()
                        .forEach(rest -> online.getWorld().dropItemNaturally(online.getLocation(), rest));
            }
        }
        return true;
    }

    /**
     * Sends the refusal text with the price and returns false, so callers can return its result
     * directly.
     */
    private boolean refuse(Player player, String key, String price) {
        plugin.getMessages().send(player, key, "{price}", price);
        return false;
    }

    /** The item a sign's item-b64 holds, or null when it holds none. */
    private static ItemStack decode(String b64) {
        if (b64 == null) return null;
        // Any decoding or reading failure, or an object that is not an ItemStack, gives null.
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(b64)))) {
            return in.readObject() instanceof ItemStack item ? item : null;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
