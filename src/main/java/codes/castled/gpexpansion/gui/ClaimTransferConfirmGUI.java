/*
 * Shows a 27-slot menu asking the player to confirm giving a claim to a recipient. The constructor
 * reads slot positions from config and builds the placeholder map once. That map fills the title
 * and every item. Confirm closes the menu and calls ClaimTransferService.transfer. One tick later
 * it opens the owned-claims menu on success or the claim options on failure. Cancel reopens the
 * claim options directly.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.transfer.ClaimTransferService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ClaimTransferConfirmGUI extends BaseGUI {

    private final Object claim;
    private final String claimId;
    private final OfflinePlayer recipient;
    private final ClaimTransferService transfers;
    private final Map<String, String> placeholders = new HashMap<>();
    /**
     * Default slots 11, 13 and 15 sit in the middle row, and each can be overridden by
     * items.<name>.slot in config.
     */
    private int confirmSlot = 11;
    private int recipientSlot = 13;
    private int cancelSlot = 15;

    public ClaimTransferConfirmGUI(GUIManager manager, Player player, Object claim, String claimId,
            OfflinePlayer recipient) {
        super(manager, player, "claim-transfer");
        this.claim = claim;
        this.claimId = claimId;
        this.recipient = recipient;
        this.transfers = plugin.getClaimTransferService();

        if (config != null) {
            confirmSlot = config.getInt("items.confirm.slot", confirmSlot);
            recipientSlot = config.getInt("items.recipient.slot", recipientSlot);
            cancelSlot = config.getInt("items.cancel.slot", cancelSlot);
        }

        String recipientName = ClaimTransferService.displayName(recipient);
        placeholders.put("{id}", claimId);
        // Without a custom name the claim is shown as "Claim #" followed by its id.
        placeholders.put("{name}", plugin.getClaimDataStore().getCustomName(claimId)
                .orElse("Claim #" + claimId));
        placeholders.put("{player}", recipientName);
        placeholders.put("{player_uuid}", recipient.getUniqueId().toString());
        // The area comes from a fresh GPBridge rather than from a shared one.
        placeholders.put("{area}", String.valueOf(new GPBridge().getClaimAreaSafe(claim)));
        // The fee is worked out for this player once, when the menu is built, and is not refreshed
        // if it changes while the menu is open.
        placeholders.put("{fee}", transfers.formatFee(transfers.fee(player)));
    }

    @Override
    public Inventory createInventory() {
        String title = applyPlaceholders(getString("title", "&6&lGive Claim #{id}?"), placeholders);
        // 27 slots are three rows of nine.
        inventory = createBaseInventoryWithTitle(title, 27);
        fillEmpty(createFiller());

        inventory.setItem(confirmSlot, item("items.confirm", Material.LIME_STAINED_GLASS_PANE, "&a&lConfirm Transfer"));
        inventory.setItem(recipientSlot, item("items.recipient", Material.PLAYER_HEAD, "&e&l{player}"));
        inventory.setItem(cancelSlot, item("items.cancel", Material.RED_STAINED_GLASS_PANE, "&c&lCancel"));
        return inventory;
    }

    private ItemStack item(String path, Material fallback, String fallbackName) {
        // A configured item section wins and gets the placeholders. Otherwise the fallback
        // material is used, with the fallback name filled in and no lore.
        if (getConfigSection(path) != null) {
            return createItemFromConfig(path, placeholders);
        }
        return createItem(fallback, applyPlaceholders(fallbackName, placeholders), List.of());
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Raw slots are matched against the configured numbers. Clicks on the recipient head or on
        // filler do nothing.
        int slot = event.getRawSlot();
        if (slot == confirmSlot) {
            playClickSound();
            // The menu is closed before the transfer runs. The next menu opens one tick later
            // through runLater, not during this click.
            player.closeInventory();
            if (transfers.transfer(player, claim, claimId, recipient)) {
                runLater(() -> manager.openOwnedClaims(player), 1L);
            } else {
                runLater(() -> manager.openClaimOptions(player, claim, claimId), 1L);
            }
        } else if (slot == cancelSlot) {
            playClickSound();
            manager.openClaimOptions(player, claim, claimId);
        }
    }
}
