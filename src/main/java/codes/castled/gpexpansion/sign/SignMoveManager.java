/*
 * Moves a sign that this plugin manages (rent, sell, mailbox or global) from one block to a newly
 * placed sign. The flow is command, then source click, then placement. The command registers a
 * PendingMove for the player. A right-click on a sign checks permission and snapshots that sign.
 * Placing a sign block schedules completeMove one tick later. completeMove writes the snapshot
 * onto the new sign, updates the stored locations and clears the old sign on its own location's
 * scheduler. pendingMoves and recentDestinations are keyed by player UUID and shared between event
 * handlers and scheduled tasks. While a move targets a block, or just after it finishes, editing
 * that block's text is blocked.
 */
package codes.castled.gpexpansion.sign;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.libs.kyori.adventure.text.Component;
import codes.castled.gpexpansion.platform.PaperEvents;
import codes.castled.gpexpansion.scheduler.SchedulerAdapter;
import codes.castled.gpexpansion.storage.ClaimDataStore;
import codes.castled.gpexpansion.util.Mini;
import codes.castled.gpexpansion.util.PdcCodec;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

public final class SignMoveManager implements Listener, CommandExecutor {

    /**
     * 2 × 60,000 = 120,000 ms, counted from when the command created the PendingMove, not from
     * when the source was selected; activeMove discards older moves.
     */
    private static final long MOVE_TIMEOUT_MS = 2 * 60_000L;

    private final GPExpansionPlugin plugin;
    private final GPBridge gp = new GPBridge();
    private final ClaimDataStore dataStore;
    /**
     * One move per player; running the command again replaces the entry. Removals use remove(key,
     * value) so a stale callback cannot drop a newer move.
     */
    private final Map<UUID, PendingMove> pendingMoves = new ConcurrentHashMap<>();
    /**
     * Last completed destination per player, kept for 100 ticks so the sign editor that follows a
     * placement stays suppressed.
     */
    private final Map<UUID, Location> recentDestinations = new ConcurrentHashMap<>();
    /**
     * All keys live in the plugin's namespace; serialization and clearing act on every key in that
     * namespace, not only these six.
     */
    private final NamespacedKey keyKind;
    private final NamespacedKey keyClaim;
    private final NamespacedKey keyCreator;
    private final NamespacedKey keyMailboxParent;
    private final NamespacedKey keyMailboxShared;
    private final NamespacedKey keyEcoAmount;

    public SignMoveManager(GPExpansionPlugin plugin) {
        this.plugin = plugin;
        this.dataStore = plugin.getClaimDataStore();
        keyKind = new NamespacedKey(plugin, "sign.kind");
        keyClaim = new NamespacedKey(plugin, "sign.claimId");
        keyCreator = new NamespacedKey(plugin, "sign.creator");
        keyMailboxParent = new NamespacedKey(plugin, "sign.mailbox.parent");
        keyMailboxShared = new NamespacedKey(plugin, "sign.mailbox.shared");
        keyEcoAmount = new NamespacedKey(plugin, "sign.ecoAmt");
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        return run(sender, args);
    }

    /**
     * A non-player gets a message. "cancel" (any case) removes the pending move. Anything else,
     * including no arguments, starts a fresh move and discards an earlier one even if it already
     * holds a snapshot. The method returns true in every case.
     */
    public boolean run(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            Mini.send(sender, plugin.getMessages().get("general.player-only"));
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("cancel")) {
            if (pendingMoves.remove(player.getUniqueId()) != null) {
                plugin.getMessages().send(player, "sign-move.cancelled");
            } else {
                plugin.getMessages().send(player, "sign-move.nothing-to-cancel");
            }
            return true;
        }
        pendingMoves.put(player.getUniqueId(), new PendingMove());
        plugin.getMessages().send(player, "sign-move.select-source");
        return true;
    }

    /**
     * Runs at LOWEST and also sees cancelled events, so it handles the click before other
     * listeners. It only acts on a main-hand right-click on a block while the move has no snapshot
     * yet.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onSourceSelect(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        Player player = event.getPlayer();
        PendingMove pending = activeMove(player);
        if (pending == null || pending.snapshot != null) return;

        // The click is consumed even when the block is not a sign, so the player stays in the
        // selecting step and no sign editor or block use happens.
        event.setCancelled(true);
        if (!(event.getClickedBlock().getState() instanceof Sign sign)) {
            plugin.getMessages().send(player, "sign-move.select-source-sign");
            return;
        }

        PersistentDataContainer pdc = sign.getPersistentDataContainer();
        String kindName = pdc.get(keyKind, PersistentDataType.STRING);
        String claimId = pdc.get(keyClaim, PersistentDataType.STRING);
        MoveType type = resolveType(kindName, claimId, pdc);
        // A sign needs both a known kind and a non-blank claim id; otherwise it is not treated as
        // managed.
        if (type == null || claimId == null || claimId.isBlank()) {
            plugin.getMessages().send(player, "sign-move.not-managed");
            return;
        }
        // The controller flag picks the permission: a non-owner moving a sell sign needs
        // griefprevention.sign.move.sell.other, an owner needs griefprevention.sign.move.sell.
        boolean controller = isController(
                player.getUniqueId(),
                type,
                claimId,
                pdc.get(keyMailboxParent, PersistentDataType.STRING),
                pdc.get(keyMailboxShared, PersistentDataType.STRING),
                pdc.get(keyCreator, PersistentDataType.STRING)
        );
        String permission = type.permission(controller);
        if (!player.hasPermission(permission)) {
            plugin.getMessages().send(player, "sign-move.no-permission", "{permission}", permission);
            return;
        }
        // Global signs without a recorded creator get the moving controller as creator
        if (type == MoveType.GLOBAL && controller && !pdc.has(keyCreator, PersistentDataType.STRING)) {
            pdc.set(keyCreator, PersistentDataType.STRING, player.getUniqueId().toString());
            // update(true, false) forces the state without physics. The snapshot below reads the
            // same container, so it carries the new creator. Later checks then compare against
            // this UUID instead of claim ownership.
            sign.update(true, false);
        }

        try {
            pending.snapshot = snapshot(sign, type, claimId);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not snapshot managed sign at " + sign.getLocation() + ": " + exception.getMessage());
            plugin.getMessages().send(player, "sign-move.failed");
            // Removes the entry only if it is still this move.
            pendingMoves.remove(player.getUniqueId(), pending);
            return;
        }
        plugin.getMessages().send(player, "sign-move.place-destination", "{type}", type.node);
    }

    /**
     * Only the first sign placed after a source is selected counts; placing more signs is ignored
     * until completeMove runs or resets the destination.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDestinationPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        PendingMove pending = activeMove(player);
        if (pending == null || pending.snapshot == null || pending.destination != null) return;
        if (!(event.getBlockPlaced().getState() instanceof Sign)) return;

        Location destination = event.getBlockPlaced().getLocation();
        // Placing at the source block is rejected, but the move stays pending so another sign can
        // be placed.
        if (sameBlock(destination, pending.snapshot.source)) {
            plugin.getMessages().send(player, "sign-move.same-location");
            return;
        }

        // Set immediately so a second placement is ignored and the editor hooks recognise this
        // block. A copy is stored so it does not share the event's Location object.
        pending.destination = destination.clone();
        // One tick later the placement has finished and the block state can be read as a sign; the
        // captured destination is checked against pending.destination when the task runs.
        SchedulerAdapter.runAtLocationLater(plugin, destination, () -> completeMove(player, pending, destination), 1L);
    }

    /**
     * Cancels text changes on a pending or just-completed destination so the editor cannot
     * overwrite the restored lines.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onDestinationText(SignChangeEvent event) {
        PendingMove pending = pendingMoves.get(event.getPlayer().getUniqueId());
        Location recent = recentDestinations.get(event.getPlayer().getUniqueId());
        if ((pending != null && pending.destination != null && sameBlock(pending.destination, event.getBlock().getLocation()))
                || sameBlock(recent, event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // After this, scheduled completeMove calls find no matching entry and return.
        pendingMoves.remove(event.getPlayer().getUniqueId());
        recentDestinations.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Same condition as onDestinationText, given to PaperEvents for sign opening; the method
     * returns whatever registerSignOpen returns.
     */
    public boolean registerSignOpenHook() {
        return PaperEvents.registerSignOpen(plugin, this, (player, sign) -> {
            PendingMove pending = pendingMoves.get(player.getUniqueId());
            Location recent = recentDestinations.get(player.getUniqueId());
            return (pending != null && pending.destination != null && sameBlock(pending.destination, sign.getLocation()))
                    || sameBlock(recent, sign.getLocation());
        });
    }

    private void completeMove(Player player, PendingMove pending, Location destination) {
        // Does nothing if the move was cancelled, replaced or expired by removal, or if the
        // destination changed since scheduling.
        if (pendingMoves.get(player.getUniqueId()) != pending || pending.snapshot == null || !sameBlock(pending.destination, destination)) return;
        SignSnapshot snapshot = pending.snapshot;
        Block destinationBlock = destination.getBlock();
        // If the block is no longer a sign, the destination is reset and the snapshot kept, so the
        // player can place another sign.
        if (!(destinationBlock.getState() instanceof Sign destinationSign)) {
            pending.destination = null;
            plugin.getMessages().send(player, "sign-move.destination-failed");
            return;
        }

        // Permission is checked again from the snapshot fields because ownership, tenancy or
        // permissions may have changed since selection; failure ends the whole move.
        boolean controller = isController(
                player.getUniqueId(),
                snapshot.type,
                snapshot.claimId,
                snapshot.mailboxParentClaimId,
                snapshot.mailboxShared,
                snapshot.creator
        );
        String permission = snapshot.type.permission(controller);
        if (!player.hasPermission(permission)) {
            pendingMoves.remove(player.getUniqueId(), pending);
            plugin.getMessages().send(player, "sign-move.no-permission", "{permission}", permission);
            return;
        }

        try {
            // Everything is written into the state and applied by one update(true, false). If
            // decoding throws, update is not reached, and resetting the destination lets the
            // player try another sign.
            PdcCodec.decode(snapshot.persistentData, destinationSign.getPersistentDataContainer());
            restoreSide(destinationSign.getSide(Side.FRONT), snapshot.front);
            restoreSide(destinationSign.getSide(Side.BACK), snapshot.back);
            destinationSign.setWaxed(snapshot.waxed);
            destinationSign.update(true, false);
        } catch (IOException exception) {
            pending.destination = null;
            plugin.getLogger().warning("Could not restore managed sign at " + destination + ": " + exception.getMessage());
            plugin.getMessages().send(player, "sign-move.destination-failed");
            return;
        }

        // Stored locations and the market listing follow the sign before the source is cleared.
        updateStoredLocation(snapshot, destination);
        if (plugin.getMarketManager() != null) plugin.getMarketManager().relocateListing(snapshot.source, destination);
        pendingMoves.remove(player.getUniqueId(), pending);
        Location recentDestination = destination.clone();
        recentDestinations.put(player.getUniqueId(), recentDestination);
        // 5 × 20 = 100 ticks. remove(key, value) leaves a newer destination from a later move in
        // place.
        SchedulerAdapter.runAtLocationLater(plugin, destination, () -> recentDestinations.remove(player.getUniqueId(), recentDestination), 5L * 20L);
        // Runs on the source location's scheduler, which may differ from the destination's.
        SchedulerAdapter.runAtLocation(plugin, snapshot.source, () -> clearSource(snapshot));
        plugin.getMessages().send(player, "sign-move.success", "{type}", snapshot.type.node);
    }

    /**
     * Returns the move only while it is within the timeout. An expired move is removed and the
     * player told once, since later calls find no entry.
     */
    private PendingMove activeMove(Player player) {
        PendingMove pending = pendingMoves.get(player.getUniqueId());
        if (pending == null) return null;
        if (System.currentTimeMillis() - pending.createdAt <= MOVE_TIMEOUT_MS) return pending;
        pendingMoves.remove(player.getUniqueId(), pending);
        plugin.getMessages().send(player, "sign-move.expired");
        return null;
    }

    private SignSnapshot snapshot(Sign sign, MoveType type, String claimId) throws IOException {
        PersistentDataContainer pdc = sign.getPersistentDataContainer();
        return new SignSnapshot(
                sign.getLocation().clone(),
                type,
                claimId,
                pdc.get(keyMailboxParent, PersistentDataType.STRING),
                pdc.get(keyMailboxShared, PersistentDataType.STRING),
                pdc.get(keyCreator, PersistentDataType.STRING),
                sideSnapshot(sign.getSide(Side.FRONT)),
                sideSnapshot(sign.getSide(Side.BACK)),
                sign.isWaxed(),
                serializeManagedData(pdc)
        );
    }

    /**
     * copyTo with replace=true fills a fresh container. Keys from other namespaces are then
     * removed, iterating over a copy of the key set, so other plugins' data is neither moved nor,
     * in clearSource, erased.
     */
    private byte[] serializeManagedData(PersistentDataContainer source) throws IOException {
        PersistentDataContainer managed = source.getAdapterContext().newPersistentDataContainer();
        source.copyTo(managed, true);
        // Keep only this plugin's own keys
        String pluginNamespace = plugin.getName().toLowerCase(Locale.ROOT);
        for (NamespacedKey key : List.copyOf(managed.getKeys())) {
            if (!key.getNamespace().equals(pluginNamespace)) managed.remove(key);
        }
        return PdcCodec.encode(managed);
    }

    private SideSnapshot sideSnapshot(SignSide side) {
        return new SideSnapshot(
                List.of(Mini.signLine(side, 0), Mini.signLine(side, 1), Mini.signLine(side, 2), Mini.signLine(side, 3)),
                side.getColor(),
                side.isGlowingText()
        );
    }

    private void restoreSide(SignSide side, SideSnapshot snapshot) {
        // Expects exactly four lines, matching sideSnapshot.
        for (int line = 0; line < 4; line++) Mini.signLine(side, line, snapshot.lines.get(line));
        side.setColor(snapshot.color);
        side.setGlowingText(snapshot.glowing);
    }

    private void clearSource(SignSnapshot snapshot) {
        if (!(snapshot.source.getBlock().getState() instanceof Sign sourceSign)) return;
        PersistentDataContainer pdc = sourceSign.getPersistentDataContainer();
        String currentKind = pdc.get(keyKind, PersistentDataType.STRING);
        String currentClaim = pdc.get(keyClaim, PersistentDataType.STRING);
        // SELF_MAILBOX is stored on the sign as kind MAILBOX, so both map to the same expected
        // value.
        String expectedKind = switch (snapshot.type) {
            case RENT -> "RENT";
            case SELL -> "SELL";
            case MAILBOX, SELF_MAILBOX -> "MAILBOX";
            case GLOBAL -> "GLOBAL";
        };
        // Only clear the source if it still holds the moved sign's data
        if (!expectedKind.equals(currentKind) || !snapshot.claimId.equals(currentClaim)) return;

        // Blanks text on both sides and removes this plugin's keys; colour, glow, wax and other
        // namespaces' data remain.
        for (int line = 0; line < 4; line++) {
            Mini.signLine(sourceSign.getSide(Side.FRONT), line, Component.empty());
            Mini.signLine(sourceSign.getSide(Side.BACK), line, Component.empty());
        }
        String pluginNamespace = plugin.getName().toLowerCase(Locale.ROOT);
        for (NamespacedKey key : List.copyOf(pdc.getKeys())) {
            if (key.getNamespace().equals(pluginNamespace)) pdc.remove(key);
        }
        sourceSign.update(true, false);
    }

    /**
     * The rental record is updated in place and then persisted by save(). A global spawn moves
     * only if it sat exactly on the source block. SELL stores no location here, since its listing
     * is relocated by the market manager. save() runs for every type.
     */
    private void updateStoredLocation(SignSnapshot snapshot, Location destination) {
        switch (snapshot.type) {
            case RENT -> dataStore.getRental(snapshot.claimId).ifPresent(rental -> rental.signLocation = destination.clone());
            case MAILBOX, SELF_MAILBOX -> dataStore.setMailboxSignLocation(snapshot.claimId, destination.clone());
            case GLOBAL -> dataStore.getSpawn(snapshot.claimId)
                    .filter(spawn -> sameBlock(spawn, snapshot.source))
                    .ifPresent(ignored -> dataStore.setSpawn(snapshot.claimId, destination.clone()));
            case SELL -> {
            }
        }
        dataStore.save();
    }

    /**
     * Kind matching ignores case; an unknown kind yields null, which the caller reports as not
     * managed.
     */
    private MoveType resolveType(String kind, String claimId, PersistentDataContainer pdc) {
        if (kind == null) return null;
        return switch (kind.toUpperCase(Locale.ROOT)) {
            case "RENT" -> MoveType.RENT;
            case "SELL" -> MoveType.SELL;
            case "GLOBAL" -> MoveType.GLOBAL;
            case "MAILBOX" -> isSelfMailbox(claimId, pdc) ? MoveType.SELF_MAILBOX : MoveType.MAILBOX;
            default -> null;
        };
    }

    /**
     * A self mailbox has no parent key and a recorded mailbox owner. Its amount must be absent or
     * exactly "0", so "0.0" does not qualify. Its creator must be absent or equal to that owner.
     */
    private boolean isSelfMailbox(String claimId, PersistentDataContainer pdc) {
        if (claimId == null || pdc.has(keyMailboxParent, PersistentDataType.STRING)) return false;
        String amount = pdc.get(keyEcoAmount, PersistentDataType.STRING);
        UUID mailboxOwner = dataStore.getMailboxOwner(claimId).orElse(null);
        String creator = pdc.get(keyCreator, PersistentDataType.STRING);
        return mailboxOwner != null && (amount == null || amount.equals("0")) && (creator == null || creator.equals(mailboxOwner.toString()));
    }

    /**
     * Decides whether the player controls the sign, which selects the permission without or with
     * the .other suffix.
     */
    private boolean isController(UUID playerId, MoveType type, String claimId, String mailboxParentClaimId, String mailboxShared, String creator) {
        return switch (type) {
            case RENT -> isClaimOwner(claimId, playerId) || isActiveTenant(claimId, playerId);
            case SELL -> isClaimOwner(claimId, playerId);
            // Any one of four links counts: mailbox owner, claim owner, owner of the parent claim,
            // or recorded creator.
            case MAILBOX -> playerId.equals(dataStore.getMailboxOwner(claimId).orElse(null))
                    || isClaimOwner(claimId, playerId)
                    || isClaimOwner(mailboxParentClaimId, playerId)
                    || playerId.toString().equals(creator);
            // Once a creator is recorded, only that creator controls a global sign; the claim
            // owner no longer does.
            case GLOBAL -> creator == null || creator.isBlank() ? isClaimOwner(claimId, playerId) : playerId.toString().equals(creator);
            // Only the mailbox owner controls it, and only while the shared value is absent or
            // blank.
            case SELF_MAILBOX -> (mailboxShared == null || mailboxShared.isBlank())
                    && playerId.equals(dataStore.getMailboxOwner(claimId).orElse(null));
        };
    }

    private boolean isClaimOwner(String claimId, UUID playerId) {
        // A null or blank id returns false without a lookup; an unknown claim also gives false.
        return claimId != null && !claimId.isBlank() && gp.findClaimById(claimId).map(claim -> gp.isOwner(claim, playerId)).orElse(false);
    }

    private boolean isActiveTenant(String claimId, UUID playerId) {
        ClaimDataStore.RentalData rental = dataStore.getRental(claimId).orElse(null);
        // The lease must expire strictly after now, in milliseconds; expired tenants lose control.
        return rental != null && rental.expiry > System.currentTimeMillis() && playerId.equals(rental.renter);
    }

    /**
     * Compares world UID and block coordinates, ignoring fractions; any null gives false, so an
     * absent recent destination never matches.
     */
    private static boolean sameBlock(Location first, Location second) {
        return first != null
                && second != null
                && first.getWorld() != null
                && second.getWorld() != null
                && first.getWorld().getUID().equals(second.getWorld().getUID())
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * node forms both the permission suffix and the {type} placeholder.
     */
    private enum MoveType {
        RENT("rent"),
        SELL("sell"),
        MAILBOX("mailbox"),
        GLOBAL("global"),
        SELF_MAILBOX("self-mailbox");

        private final String node;

        MoveType(String node) {
            this.node = node;
        }

        private String permission(boolean controller) {
            return "griefprevention.sign.move." + node + (controller ? "" : ".other");
        }
    }

    /**
     * Fields are volatile because event handlers and location-scheduled tasks read and write them.
     */
    private static final class PendingMove {
        private final long createdAt = System.currentTimeMillis();
        private volatile SignSnapshot snapshot;
        private volatile Location destination;
    }

    /**
     * persistentData holds the PdcCodec encoding of this plugin's keys only; the other fields are
     * copies taken at selection time.
     */
    private record SignSnapshot(
            Location source,
            MoveType type,
            String claimId,
            String mailboxParentClaimId,
            String mailboxShared,
            String creator,
            SideSnapshot front,
            SideSnapshot back,
            boolean waxed,
            byte[] persistentData
    ) {
    }

    private record SideSnapshot(List<Component> lines, DyeColor color, boolean glowing) {
    }
}
