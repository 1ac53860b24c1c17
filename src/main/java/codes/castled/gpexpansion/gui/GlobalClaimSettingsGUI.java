/*
 * Shows a claim's settings from ClaimDataStore in a 27-slot menu. Each click writes one setting
 * back, saves the store, sends a message and opens a fresh instance of this menu, so the lore
 * shows the new values. The name and description are typed in chat, so those clicks close the
 * inventory and reopen the menu once the input arrives or is cancelled.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.storage.ClaimDataStore;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * How a claim shows in menus and the Global Claim List: its icon, name, description, spawn point
 * and whether it is listed publicly.
 */
public class GlobalClaimSettingsGUI extends BaseGUI {

    private static final int ICON_SLOT = 10;
    private static final int NAME_SLOT = 12;
    private static final int DESCRIPTION_SLOT = 14;
    private static final int SPAWN_SLOT = 16;
    private static final int PUBLIC_SLOT = 22;

    private final Object claim;
    private final String claimId;
    /**
     * Taken from the plugin once per menu instance.
     */
    private final ClaimDataStore data;

    public GlobalClaimSettingsGUI(GUIManager manager, Player player, Object claim, String claimId) {
        super(manager, player, "global-claim-settings");
        this.claim = claim;
        this.claimId = claimId;
        this.data = plugin.getClaimDataStore();
    }

    @Override
    public Inventory createInventory() {
        inventory = createBaseInventoryWithTitle(
                getString("title", "&8Global Claim Settings #{id}").replace("{id}", claimId), 27);
        inventory.setItem(ICON_SLOT, createClaimIconItem(claimId, Material.GRASS_BLOCK, "&eIcon",
                List.of("&7Click with an item in hand to use it", "&7Click with an empty hand to reset"), false));
        inventory.setItem(NAME_SLOT, createItem(Material.NAME_TAG, "&eName",
                List.of("&f" + data.getCustomName(claimId).orElse("Claim #" + claimId), "&7Click to rename")));
        inventory.setItem(DESCRIPTION_SLOT, createItem(Material.WRITABLE_BOOK, "&eDescription",
                List.of("&f" + data.getDescription(claimId).orElse("-"), "&7Click to write it in chat")));
        // The spawn point is shown as block coordinates, such as "100 64 -20", or "-" when unset.
        inventory.setItem(SPAWN_SLOT, createItem(Material.COMPASS, "&eSpawn point",
                List.of("&f" + data.getSpawn(claimId).map(l -> l.getBlockX() + " " + l.getBlockY() + " "
                        + l.getBlockZ()).orElse("-"), "&7Click to set it where you stand")));
        boolean listed = data.isPublicListed(claimId);
        inventory.setItem(PUBLIC_SLOT, createItem(Material.ENDER_EYE, "&eGlobal Claim List",
                List.of(listed ? "&aPublic" : "&7Not Public", "&7Click to toggle"), listed));
        fillEmpty(createFiller());
        return inventory;
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Raw slots match only this menu's slots; any other slot reaches default and returns with
        // no sound.
        switch (event.getRawSlot()) {
            case ICON_SLOT -> {
                ItemStack held = player.getInventory().getItemInMainHand();
                // An empty hand stores a null icon, which resets it; otherwise the material name
                // is stored, such as "DIAMOND" for a held diamond.
                data.setIcon(claimId, held.getType().isAir() ? null : held.getType().name());
                saved("claim.icon-set");
            }
            case NAME_SLOT -> {
                // Closing first lets the player type; a typed name is saved through saved(), and a
                // cancel only reopens the menu.
                player.closeInventory();
                plugin.getChatPromptManager().begin(player, "claim.name-prompt", new String[]{"{id}", claimId},
                        name -> {
                            data.setCustomName(claimId, name);
                            saved("claim.name-set");
                        }, this::reopen);
            }
            case DESCRIPTION_SLOT -> {
                player.closeInventory();
                // DescriptionInputManager stores and saves the description itself, then runs
                // reopen.
                plugin.getDescriptionInputManager().begin(player, claimId, this::reopen);
            }
            case SPAWN_SLOT -> {
                data.setSpawn(claimId, player.getLocation());
                saved("claim.spawn-set");
            }
            case PUBLIC_SLOT -> {
                // The value is toggled and then read back to pick the message, so the message
                // matches what was stored.
                data.setPublicListed(claimId, !data.isPublicListed(claimId));
                saved(data.isPublicListed(claimId) ? "claim.listed-public" : "claim.listed-private");
            }
            default -> {
                return;
            }
        }
        // Plays after the action, which for most cases has already reopened the menu.
        playClickSound();
    }

    /** Saves the claim data, tells the player and shows the menu again. */
    private void saved(String messageKey) {
        data.save();
        plugin.getMessages().send(player, messageKey, "{id}", claimId);
        // The new instance replaces this one as the player's tracked menu in GUIManager.
        reopen();
    }

    private void reopen() {
        manager.openGlobalClaimSettings(player, claim, claimId);
    }
}
