package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.gp.GPFlagsBridge;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * The options of one claim: the screens the player may open for it.
 */
public class ClaimOptionsGUI extends BaseGUI {

    private static final int FLAGS_SLOT = 11;
    private static final int GPFLAGS_SLOT = 15;
    private static final int SETTINGS_SLOT = 13;

    private final GPBridge gp = new GPBridge();
    private final Object claim;
    private final String claimId;

    public ClaimOptionsGUI(GUIManager manager, Player player, Object claim, String claimId) {
        super(manager, player, "claim-options");
        this.claim = claim;
        this.claimId = claimId;
    }

    @Override
    public Inventory createInventory() {
        Inventory inv = createBaseInventoryWithTitle(
                getString("title", "&8Claim #{id}").replace("{id}", claimId), 27);
        inventory = inv;
        if (FlagsGUI.canAccess(plugin, player, claim, gp)) {
            inv.setItem(FLAGS_SLOT, createItem(Material.LEVER, "&eClaim flags",
                    List.of("&7What visitors and nature may do here")));
        }
        if (GPFlagsBridge.isAvailable() && ClaimFlagsGUI.canAccess(player, claim, gp)) {
            inv.setItem(GPFLAGS_SLOT, createItem(Material.COMPARATOR, "&eGPFlags",
                    List.of("&7The GPFlags flags of this claim")));
        }
        if (ClaimFlagsGUI.canAccess(player, claim, gp)) {
            inv.setItem(SETTINGS_SLOT, createItem(Material.ENDER_EYE, "&eGlobal claim settings",
                    List.of("&7Icon, name, description, spawn point", "&7and the Global Claim List")));
        }
        fillEmpty(createFiller());
        return inv;
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        if (slot == FLAGS_SLOT && FlagsGUI.canAccess(plugin, player, claim, gp)) {
            playClickSound();
            manager.openGUI(player, new FlagsGUI(manager, player, claim, claimId));
        } else if (slot == GPFLAGS_SLOT && GPFlagsBridge.isAvailable() && ClaimFlagsGUI.canAccess(player, claim, gp)) {
            playClickSound();
            manager.openGPFlags(player, claim, claimId);
        } else if (slot == SETTINGS_SLOT && ClaimFlagsGUI.canAccess(player, claim, gp)) {
            playClickSound();
            manager.openGlobalClaimSettings(player, claim, claimId);
        }
    }
}
