/*
 * Builds a 27-slot main menu with up to three entries. The market entry depends on the config
 * switch and a permission, and the listed claims entry depends on a permission. handleClick
 * repeats each check before opening, while the owned claims entry is always shown and always
 * opens.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.market.MarketManager;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * The main menu: an entry for each screen the player may open from here (the claim market, their
 * claims and their listed claims).
 */
public class MainMenuGUI extends BaseGUI {

    private static final int MARKET_SLOT = 11;
    private static final int OWNED_SLOT = 13;
    private static final int LISTED_SLOT = 15;

    public MainMenuGUI(GUIManager manager, Player player) {
        super(manager, player, "main-menu");
    }

    private boolean canOpenMarket() {
        // Both the market config switch and the market permission are required.
        return plugin.getConfigManager().isMarketEnabled() && player.hasPermission(MarketManager.PERM_MARKET);
    }

    @Override
    public Inventory createInventory() {
        inventory = createBaseInventoryWithTitle(getString("title", "&8Claims"), 27);
        if (canOpenMarket()) {
            inventory.setItem(MARKET_SLOT, createItem(Material.EMERALD, "&a&lClaim Market",
                    List.of("&7Claims and mailboxes for rent or sale")));
        }
        inventory.setItem(OWNED_SLOT, createItem(Material.GRASS_BLOCK, "&b&lYour Claims",
                List.of("&7The options of each of your claims")));
        if (player.hasPermission(MarketManager.PERM_LISTED)) {
            inventory.setItem(LISTED_SLOT, createItem(Material.LECTERN, "&6&lListed Claims",
                    List.of("&7Your rentals, sales and mailboxes")));
        }
        fillEmpty(createFiller());
        return inventory;
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        // The condition is rechecked at click time, so a filler item in the market slot does not
        // open the market.
        if (slot == MARKET_SLOT && canOpenMarket()) {
            playClickSound();
            // The market is built off the main thread and opened on a later tick.
            manager.openClaimMarket(player);
        } else if (slot == OWNED_SLOT) {
            playClickSound();
            manager.openOwnedClaims(player);
        } else if (slot == LISTED_SLOT && player.hasPermission(MarketManager.PERM_LISTED)) {
            playClickSound();
            ListedClaimsGUI.openAsync(manager, player, null, null);
        }
    }
}
