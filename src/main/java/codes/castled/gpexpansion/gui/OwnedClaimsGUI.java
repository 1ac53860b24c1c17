/*
 * The claim list is fetched once when the menu is built, and slot i shows claims[i]. A click maps
 * its raw slot back to the same index, so icons and clicks agree because the list does not change
 * while the menu exists. There is no filler, and claims past the 54th are not shown.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.gp.GPBridge;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * The player's own top-level claims, one icon each (the first 54); a click opens that claim's
 * options.
 */
public class OwnedClaimsGUI extends BaseGUI {

    private static final int SIZE = 54;

    private final GPBridge gp = new GPBridge();
    private final List<Object> claims;

    public OwnedClaimsGUI(GUIManager manager, Player player) {
        super(manager, player, "owned-claims");
        // Fetched once, so a claim added or removed while the menu is open shows only after it is
        // opened again.
        this.claims = gp.getClaimsFor(player);
    }

    @Override
    public Inventory createInventory() {
        inventory = createBaseInventoryWithTitle(getString("title", "&8Your Claims"), SIZE);
        // Capped at the inventory size: with 60 claims only indices 0 to 53 are shown.
        for (int i = 0; i < Math.min(SIZE, claims.size()); i++) {
            Object claim = claims.get(i);
            // A claim without an id gets an empty string, so its fallback name is just "Claim #".
            String id = gp.getClaimId(claim).orElse("");
            inventory.setItem(i, createClaimIconItem(id, Material.GRASS_BLOCK,
                    "&e" + plugin.getClaimDataStore().getCustomName(id).orElse("Claim #" + id),
                    List.of("&7" + gp.getClaimWorld(claim).orElse("?") + ", " + gp.getClaimAreaSafe(claim)
                            + " blocks", "&7Click for the claim's options"), false));
        }
        return inventory;
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        // The same cap as in createInventory keeps empty slots and the player's own inventory (raw
        // slots of 54 and above) from opening anything.
        if (slot >= 0 && slot < Math.min(SIZE, claims.size())) {
            playClickSound();
            Object claim = claims.get(slot);
            manager.openClaimOptions(player, claim, gp.getClaimId(claim).orElse(""));
        }
    }
}
