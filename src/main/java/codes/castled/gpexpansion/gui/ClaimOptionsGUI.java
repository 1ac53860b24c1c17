/*
 * Builds a 27-slot menu for one claim in which each entry is shown only when the player passes a
 * check, and handleClick repeats that same check before acting, so a click on filler or on a
 * hidden entry does nothing. The entries open other menus through GUIManager, hand the player to
 * the setup wizard, or start a claim transfer. The transfer path runs ClaimTransferService checks
 * before and after a chat prompt for the recipient's name. It ends in ClaimTransferConfirmGUI, or
 * back in this menu when the recipient is refused or the prompt is cancelled.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.gp.GPFlagsBridge;
import codes.castled.gpexpansion.transfer.ClaimTransferService;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * The options of one claim: the screens the player may open for it.
 */
public class ClaimOptionsGUI extends BaseGUI {

    /**
     * createInventory and handleClick both rely on these slots, so they must stay distinct and
     * below the inventory size of 27.
     */
    private static final int FLAGS_SLOT = 11;
    private static final int GPFLAGS_SLOT = 15;
    private static final int SETTINGS_SLOT = 13;
    private static final int SETUP_SLOT = 21;
    private static final int GIVE_SLOT = 23;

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
        inventory = createBaseInventoryWithTitle(
                getString("title", "&8Claim #{id}").replace("{id}", claimId), 27);
        // Each check here is repeated in handleClick at click time, so a click acts only if the
        // check still passes then.
        if (FlagsGUI.canAccess(plugin, player, claim, gp)) {
            inventory.setItem(FLAGS_SLOT, createItem(Material.LEVER, "&eClaim flags",
                    List.of("&7What visitors and nature may do here")));
        }
        // The GPFlags entry needs the GPFlags bridge to be available and also the same access that
        // the global settings entry needs.
        if (GPFlagsBridge.isAvailable() && ClaimFlagsGUI.canAccess(player, claim, gp)) {
            inventory.setItem(GPFLAGS_SLOT, createItem(Material.COMPARATOR, "&eGPFlags",
                    List.of("&7The GPFlags flags of this claim")));
        }
        if (ClaimFlagsGUI.canAccess(player, claim, gp)) {
            inventory.setItem(SETTINGS_SLOT, createItem(Material.ENDER_EYE, "&eGlobal claim settings",
                    List.of("&7Icon, name, description, spawn point", "&7and the Global Claim List")));
        }
        if (gp.isOwner(claim, player.getUniqueId())) {
            inventory.setItem(SETUP_SLOT, createItem(Material.OAK_SIGN, "&eSetup wizards",
                    List.of("&7List this claim or a mailbox", "&7for rent or sale, answering in chat")));
        }
        // Give claim is always shown; whether the player may give the claim away is checked only
        // when it is clicked, in giveClaim.
        inventory.setItem(GIVE_SLOT, createItem(Material.PLAYER_HEAD, "&eGive claim",
                List.of("&7Hand this claim to another player")));
        // Filling after the conditional entries means a hidden entry's slot holds filler instead.
        fillEmpty(createFiller());
        return inventory;
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Raw slots 0 to 26 are this menu's slots; clicks in the player's own inventory have
        // higher raw slots and match no case.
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
        } else if (slot == SETUP_SLOT && gp.isOwner(claim, player.getUniqueId())) {
            playClickSound();
            // The inventory is closed first because the wizard is answered in chat.
            player.closeInventory();
            plugin.getSetupWizardManager().start(player);
        } else if (slot == GIVE_SLOT) {
            playClickSound();
            giveClaim();
        }
    }

    /**
     * Asks in chat who gets the claim, then opens the confirmation. A refusal is sent to the
     * player instead; after the prompt it also shows these options again.
     */
    private void giveClaim() {
        ClaimTransferService transfers = plugin.getClaimTransferService();
        // Used twice: after the recipient is refused, and as the prompt's cancel action.
        Runnable reopen = () -> manager.openClaimOptions(player, claim, claimId);
        // A sender problem is only messaged, and the menu stays open; with no problem the
        // inventory closes and the player is asked for a name.
        transfers.checkSender(player, claim).ifPresentOrElse(problem -> transfers.send(player, problem), () -> {
            player.closeInventory();
            plugin.getChatPromptManager().begin(player, "claim.transfer-prompt", new String[]{"{id}", claimId},
                    name -> {
                        // The recipient is checked only after the name is typed, so a bad name or
                        // recipient sends the problem and reopens these options.
                        OfflinePlayer recipient = transfers.resolveRecipient(name);
                        transfers.checkTransfer(player, claim, recipient).ifPresentOrElse(problem -> {
                            transfers.send(player, problem);
                            reopen.run();
                        }, () -> manager.openGUI(player,
                                new ClaimTransferConfirmGUI(manager, player, claim, claimId, recipient)));
                    }, reopen);
        });
    }
}
