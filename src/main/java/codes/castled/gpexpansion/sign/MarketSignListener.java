/*
 * Turns a freshly written [Rent], [Sell] or [Mailbox] sign into a market listing, and offers that
 * listing on click. onSignChange checks that the writer owns the claim and parses the price and
 * rent terms. It then stores them in the sign's persistent data, records mailboxes in the claim
 * data store, has MarketManager build the listing from that data, and rewrites the visible lines.
 * onSignClick rebuilds the listing from the same sign data, checks permissions, ownership and any
 * current renter, and hands the deal to the confirmation service. Any invalid input cancels the
 * sign change with a message.
 */
package codes.castled.gpexpansion.sign;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.confirm.ConfirmationService;
import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.market.MarketListing;
import codes.castled.gpexpansion.market.MarketManager;
import codes.castled.gpexpansion.storage.ClaimDataStore;
import codes.castled.gpexpansion.util.EcoKind;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Market signs. A claim's owner writes, inside the claim:
 * <pre>
 * [Rent]            [Sell]            [Mailbox]
 * price [kind]      price [kind]      price [kind] (blank: the placer's own mailbox)
 * period (1d)
 * maximum (period)
 * </pre>
 * where the price is money ("1500", "$2.5k"), levels ("30L"), or a number followed by "xp" (points),
 * "blocks" (claim blocks) or "items" (of the item in the writer's hand). A mailbox sign stands on
 * or beside its container. A right-click on a market sign asks to confirm the rent or purchase.
 */
public final class MarketSignListener implements Listener {

    /** Where a mailbox sign looks for its container, in this order. */
    private static final BlockFace[] CONTAINER_FACES = {BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH,
            BlockFace.EAST, BlockFace.WEST, BlockFace.UP};

    private final GPExpansionPlugin plugin;
    /**
     * Claims are handled as plain objects and read only through this bridge.
     */
    private final GPBridge gp = new GPBridge();

    public MarketSignListener(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Block block = event.getBlock();
        // Hanging signs are recognised by their material name, and only they may also use the
        // hanging sell formats.
        String kind = kindOf(ExternalSignConflicts.normalizeHeader(event.getLine(0)),
                block.getType().name().contains("HANGING"));
        // Signs without a market header are left to the server and other plug-ins.
        if (kind == null) return;
        Player player = event.getPlayer();
        MarketManager market = plugin.getMarketManager();
        Object claim = gp.getClaimAt(block.getLocation()).orElse(null);
        // A sign outside any claim, or in someone else's claim, is refused.
        if (claim == null || !gp.isOwner(claim, player.getUniqueId())) {
            refuse(event, "signs.not-your-claim");
            return;
        }
        // A sale hands over the whole claim; rents and mailboxes keep the claim the sign is in.
        String topId = gp.getClaimId(gp.getParentClaim(claim).orElse(claim)).orElse(null);
        // For a subclaim, topId is its parent's id, so a sell sign inside a subclaim still sells
        // the top-level claim.
        String claimId = "SELL".equals(kind) ? topId : gp.getClaimId(claim).orElse(null);

        String typed = event.getLine(1).trim();
        int space = typed.lastIndexOf(' ');
        // The word after the last space picks the currency: "64 items" gives ITEM and the amount
        // "64". "30L" has no space, so the whole text stays as the amount and goes to the suffix
        // test below.
        EcoKind eco = switch (space < 0 ? "" : typed.substring(space + 1).toLowerCase(Locale.ROOT)) {
            case "xp" -> EcoKind.EXPERIENCE;
            case "blocks" -> EcoKind.CLAIMBLOCKS;
            case "item", "items" -> EcoKind.ITEM;
            default -> null;
        };
        String amount = eco == null ? typed : typed.substring(0, space);
        if (eco == null) {
            // Without a currency word, a trailing L means levels and anything else means money, so
            // "$2.5k" is money.
            eco = amount.toUpperCase(Locale.ROOT).endsWith("L") ? EcoKind.EXPERIENCE : EcoKind.MONEY;
        }
        boolean rent = "RENT".equals(kind);
        String price = null;
        // An empty period line means one day, and an empty maximum means a single period.
        String perClick = rent ? orDefault(event.getLine(2), "1d") : null;
        String maxCap = rent ? orDefault(event.getLine(3), perClick) : null;
        try {
            // Only a mailbox may go without a price: it becomes the placer's own.
            if (!"MAILBOX".equals(kind) || !typed.isEmpty()) price = market.normalizePriceInput(amount, eco);
            // For example, a "1w" period with a "3d" maximum is refused. A period that
            // parseDuration cannot read throws the same exception and is refused the same way.
            if (rent && RentalSignManager.parseDuration(maxCap) < RentalSignManager.parseDuration(perClick)) {
                throw new IllegalArgumentException("The maximum is shorter than one period.");
            }
        } catch (IllegalArgumentException e) {
            // The exception's message is shown to the player as the {reason}.
            refuse(event, "market.invalid-price", "{reason}", e.getMessage());
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        // An item price is paid in the item held now, so an empty hand is refused.
        if (price != null && eco == EcoKind.ITEM && hand.getType().isAir()) {
            refuse(event, "signs.hold-item");
            return;
        }
        Block container = null;
        if ("MAILBOX".equals(kind)) {
            for (BlockFace face : CONTAINER_FACES) {
                // Only the first container in CONTAINER_FACES order is kept, so a chest below the
                // sign wins over one beside it.
                if (container == null && block.getRelative(face).getState() instanceof Container) {
                    container = block.getRelative(face);
                }
            }
            if (container == null) {
                refuse(event, "signs.mailbox-needs-container");
                return;
            }
            // A mailbox's id comes from its container's world and position, so two signs on one
            // container name the same mailbox.
            claimId = "v:" + block.getWorld().getUID() + ":" + container.getX() + ":" + container.getY() + ":"
                    + container.getZ();
        }

        Sign sign = (Sign) block.getState();
        // The listing lives in the sign's persistent data, and set skips nulls, so unused keys are
        // simply absent. Only a priced mailbox, that is one for sale, records its top-level claim
        // as parent.
        PersistentDataContainer pdc = sign.getPersistentDataContainer();
        set(pdc, "sign.kind", kind);
        set(pdc, "sign.claimId", claimId);
        set(pdc, "sign.creator", player.getUniqueId().toString());
        set(pdc, "sign.ecoKind", price == null ? null : eco.name());
        set(pdc, "sign.ecoAmt", price);
        set(pdc, "sign.perClick", perClick);
        set(pdc, "sign.maxCap", maxCap);
        set(pdc, "sign.mailbox.parent", container != null && price != null ? topId : null);
        set(pdc, "item-b64", price != null && eco == EcoKind.ITEM ? encode(hand) : null);
        // update writes the data now, before syncSign reads it back from the block.
        sign.update();
        if (container != null) {
            // The placer becomes the mailbox's owner even while it is for sale; the sale state
            // comes from MarketManager.
            ClaimDataStore ds = plugin.getClaimDataStore();
            ds.setMailboxSignLocation(claimId, block.getLocation());
            ds.setMailboxContainerLocation(claimId, container.getLocation());
            ds.setMailboxOwner(claimId, player.getUniqueId());
            ds.save();
        }
        // syncSign builds the listing from the data just written; a null listing only loses the
        // item name in the shown price.
        MarketListing listing = market.syncSign(sign);

        // The layout updateListingPrice keeps: the price on line 2 (line 1 for a mailbox for sale).
        String shown = price == null ? null : market.formatEcoAmount(eco, price, listing == null ? null : listing.itemName());
        // Lines set on the event replace the typed text once the server applies them. A rent of
        // 100 per "1d" with a "1w" maximum shows "[For Rent]", "Claim #id", the price with "/1d",
        // and "max 1w". An unpriced mailbox shows "[Mailbox]" and the placer's name.
        event.setLine(0, "\u00a71[" + (rent ? "For Rent" : container == null ? "For Sale" : "Mailbox") + "]");
        event.setLine(1, container == null ? "Claim #" + claimId : shown == null ? player.getName() : "\u00a7a" + shown);
        event.setLine(2, container != null ? "" : "\u00a70" + shown + (rent ? "/" + perClick : ""));
        event.setLine(3, rent ? "max " + maxCap : "");
        plugin.getMessages().send(player, "signs.created", "{id}", market.formatMailboxLabel(claimId));
    }

    @EventHandler(ignoreCancelled = true)
    public void onSignClick(PlayerInteractEvent event) {
        // The interact event fires once for each hand, so the off-hand copy is skipped.
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || !(event.getClickedBlock().getState() instanceof Sign sign)) return;
        MarketManager market = plugin.getMarketManager();
        // A sign without a listing is left alone, so ordinary signs keep working.
        MarketListing listing = market.syncSign(sign);
        if (listing == null) return;
        // Cancelled so the click does nothing else to the sign.
        event.setCancelled(true);
        Player player = event.getPlayer();
        boolean rent = listing.type() == MarketListing.Type.RENT;
        String type = listing.type().name().toLowerCase(Locale.ROOT);
        UUID renter = market.getListingActiveRenter(listing);
        // A sell listing needs use.buy or use.sell; other kinds need the permission named after
        // their type, such as use.rent.
        if (!player.hasPermission("griefprevention.sign.use." + (type.equals("sell") ? "buy" : type))
                && !(type.equals("sell") && player.hasPermission("griefprevention.sign.use.sell"))) {
            plugin.getMessages().send(player, "permissions.use-sign-denied", "{signtype}", type);
        } else if (player.getUniqueId().equals(listing.owner())) {
            plugin.getMessages().send(player, "market.cannot-buy-own");
        } else if (renter != null && !renter.equals(player.getUniqueId())) {
            plugin.getMessages().send(player, "market.already-rented");
        } else {
            // A listing without a currency is treated as money.
            EcoKind eco = listing.ecoKind() != null ? listing.ecoKind() : EcoKind.MONEY;
            // Sells carry no period or maximum, so "1" fills both for the confirmation.
            plugin.getConfirmationService().prompt(player,
                    rent ? ConfirmationService.Action.RENT : ConfirmationService.Action.BUY, listing.claimId(),
                    market.formatEcoAmount(eco, listing.ecoAmount(), listing.itemName()), eco.name(),
                    listing.ecoAmount(), orDefault(listing.perClick(), "1"), orDefault(listing.maxCap(), "1"),
                    sign.getLocation());
        }
    }

    /** "SELL" for a sell header that no other plug-in's signs take, "RENT", "MAILBOX", or null. */
    private String kindOf(String header, boolean hanging) {
        // The header arrives normalized, so "[rent]" gives RENT and "[mailbox]" gives MAILBOX
        // without reading the config.
        if (header.equals("[rent]") || header.equals("[mailbox]")) {
            return header.substring(1, header.length() - 1).toUpperCase(Locale.ROOT);
        }
        // A new list is built so the hanging formats are added to it and not to the list the
        // config returned.
        List<String> sell = new ArrayList<>(plugin.getConfig().getStringList("signs.sell.sign-formats.inputs"));
        if (hanging) sell.addAll(plugin.getConfig().getStringList("signs.sell.hanging-sign-formats.inputs"));
        boolean match = sell.stream().map(ExternalSignConflicts::normalizeHeader).anyMatch(header::equals);
        // A sell header that another plug-in also uses is left to that plug-in.
        return match && !ExternalSignConflicts.isConflictedHeader(plugin, header) ? "SELL" : null;
    }

    private void refuse(SignChangeEvent event, String key, String... placeholders) {
        // Cancelling the event stops the sign text from changing.
        event.setCancelled(true);
        plugin.getMessages().send(event.getPlayer(), key, placeholders);
    }

    private void set(PersistentDataContainer pdc, String key, String value) {
        if (value != null) pdc.set(new NamespacedKey(plugin, key), PersistentDataType.STRING, value);
    }

    private static String orDefault(String value, String fallback) {
        // Blank and null both give the fallback; any other value is trimmed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /** One of the item, as Base64 of its serialized form. */
    private static String encode(ItemStack item) {
        ItemStack one = item.clone();
        // A clone is used, so the stack in the player's hand keeps its amount.
        one.setAmount(1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(one);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
