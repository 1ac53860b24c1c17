package codes.castled.gpexpansion.flags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import me.ryanhamshire.GriefPrevention.Claim;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.TreeType;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Ravager;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Snowman;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.entity.minecart.ExplosiveMinecart;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.block.EntityBlockFormEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerHarvestBlockEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Enforces per claim flag restrictions. Almost every handler runs at
 * {@link EventPriority#HIGH} and ignores events that are already cancelled.
 *
 * <h2>Conventions</h2>
 * <ul>
 *     <li>A flag must be {@linkplain ClaimFlagManager#isActive active} before any claim
 *     lookup or trust check happens.</li>
 *     <li>For an action, the governing flags are listed most specific first; the first
 *     one that resolves in the claim decides. Filter flags (see
 *     {@link ClaimFlag#isFilter()}) decide through
 *     {@link ClaimFlagManager#resolveFilter}.</li>
 *     <li>Player actions are only denied for outsiders: a player passes the flag if he
 *     holds at least the flag's {@linkplain ClaimFlag#trust() trust level} in the claim,
 *     otherwise the action is cancelled and the player is told why.</li>
 *     <li>Environment flags (explosions, fire spread, growth, ...) deny when the first
 *     flag of the chain that resolves in the claim resolves to {@code false}.</li>
 * </ul>
 */
public final class ClaimFlagListener implements Listener
{
    private final ClaimFlagManager manager;

    public ClaimFlagListener(ClaimFlagManager manager)
    {
        this.manager = manager;
    }

    /**
     * One flag that might govern an action, optionally narrowed to a filter entry key.
     * The first candidate (in list order, i.e. most specific first) that resolves in the
     * claim has the final say.
     */
    record Candidate(ClaimFlag flag, String filterEntry)
    {
        /**
         * Non filter candidates carry no entry; isDenied reads the entry only for filter flags.
         */
        static Candidate of(ClaimFlag flag)
        {
            return new Candidate(flag, null);
        }
    }

    /**
     * Runs the deny flow for the first decisive {@linkplain #decisiveCandidate candidate}:
     * if it denies in the claim under {@code location}, cancels the event and tells the
     * player - but only when the player is an {@linkplain ClaimFlagManager#isOutsider
     * outsider} in that claim. Returns whether the event was cancelled.
     */
    private boolean denyPlayer(Player player, Location location, Cancellable event, List<Candidate> candidates)
    {
        // Order matters. The active test comes before any claimAt lookup, and the trust test comes
        // last, only once a denial is found. A null player or an empty list never cancels.
        if (player == null || candidates.isEmpty() || !anyActive(candidates)) return false;

        Claim claim = manager.claimAt(location);
        if (claim == null) return false;

        // Example: with candidates [BLOCK_HARVEST, BLOCK_BREAK], harvest true and break false in
        // the claim, harvest is decisive and not denied. Breaking a grown crop then goes through
        // even though breaking is denied.
        Candidate decisive = decisiveCandidate(claim, candidates);
        if (decisive == null || !isDenied(decisive, claim)) return false;
        // The trust level comes from the decisive flag, not from the first candidate. Players
        // holding it pass silently.
        if (!manager.isOutsider(player, claim, decisive.flag().trust())) return false;

        event.setCancelled(true);
        manager.notifyDenied(player, decisive.flag());
        return true;
    }

    /** Convenience for the single flag case. */
    private boolean denyPlayer(Player player, Location location, Cancellable event, ClaimFlag flag)
    {
        return denyPlayer(player, location, event, List.of(Candidate.of(flag)));
    }

    /**
     * Walks the candidates in order and returns the first one that resolves in the claim
     * ({@code true} and {@code false} both count - a per claim {@code true} is a pass).
     * Sub flags resolve through a filter, so anything without a configured filter is
     * undecided and the walk goes on.
     */
    private Candidate decisiveCandidate(Claim claim, List<Candidate> candidates)
    {
        for (Candidate candidate : candidates)
        {
            // A flag that is not available is skipped, not treated as denying.
            if (!manager.isAvailable(candidate.flag())) continue;

            if (candidate.flag().isFilter())
            {
                // A filter with no setting in the claim is undecided, so the next candidate still
                // gets its turn.
                if (manager.resolveFilter(candidate.flag(), claim) != null) return candidate;
            }
            else if (manager.resolve(candidate.flag(), claim) != null)
            {
                return candidate;
            }
        }

        return null;
    }

    private boolean isDenied(Candidate candidate, Claim claim)
    {
        if (candidate.flag().isFilter())
        {
            ClaimFlagStore.FilterSetting filter = manager.resolveFilter(candidate.flag(), claim);
            // This re-resolves the filter that decisiveCandidate found. A null filter counts as
            // not denied.
            return filter != null && !filter.allows(candidate.filterEntry());
        }

        return manager.isDenied(candidate.flag(), claim);
    }

    private boolean anyActive(List<Candidate> candidates)
    {
        for (Candidate candidate : candidates)
        {
            if (manager.isActive(candidate.flag())) return true;
        }

        return false;
    }

    private boolean anyActive(ClaimFlag... flags)
    {
        for (ClaimFlag flag : flags)
        {
            if (manager.isActive(flag)) return true;
        }

        return false;
    }

    /**
     * Environment denial: the flags are read in order and the first one that resolves in
     * the claim decides; it denies when its value is {@code false}. Listing the more
     * specific flag first lets it override the broad one. No value anywhere means no
     * deny.
     */
    private boolean environmentDenied(Location location, ClaimFlag... chain)
    {
        // Example chain {CACTUS_GROW, CROP_GROW}: with CACTUS_GROW true in the claim, the cactus
        // grows even if CROP_GROW is false. With CACTUS_GROW unset, a CROP_GROW false stops it.
        if (!anyActive(chain)) return false;

        Claim claim = manager.claimAt(location);
        if (claim == null) return false;

        for (ClaimFlag flag : chain)
        {
            if (!manager.isAvailable(flag)) continue;

            Boolean value = manager.resolve(flag, claim);
            // Environment flags have no trust level or outsider test. A resolved false cancels
            // regardless of who is near.
            if (value != null) return !value;
        }

        return false;
    }

    /** Players count as themselves, projectiles as their shooter, primed TNT as its source. */
    private static Player playerSource(Entity entity)
    {
        // Anything else, such as a mob or a projectile shot by a dispenser or a mob, yields null,
        // and the callers let the event pass.
        if (entity instanceof Player player) return player;
        if (entity instanceof Projectile projectile
            && projectile.getShooter() instanceof Player shooter) return shooter;
        if (entity instanceof TNTPrimed tnt && tnt.getSource() instanceof Player player) return player;
        return null;
    }

    private static String key(Enum<?> value)
    {
        // Example: FLINT_AND_STEEL gives "flint_and_steel". Locale.ROOT keeps a name like
        // LIGHTNING from lowering to a dotless i under a Turkish default locale.
        return value.name().toLowerCase(Locale.ROOT);
    }

    // --- flag selection -------------------------------------------------------------

    /** The candidates governing a block use (physical trigger or right click with block). */
    static List<Candidate> blockUseCandidates(Block block, Action action, ItemStack item)
    {
        List<Candidate> candidates = new ArrayList<>(3);
        if (block == null) return candidates;

        Material type = block.getType();

        // A physical trigger gives at most one candidate; anything else stepped on gives an empty
        // list.
        if (action == Action.PHYSICAL)
        {
            if (type == Material.FARMLAND || type == Material.TURTLE_EGG)
            {
                candidates.add(Candidate.of(ClaimFlag.BLOCK_TRAMP));
            }
            else if (Tag.PRESSURE_PLATES.isTagged(type))
            {
                candidates.add(Candidate.of(ClaimFlag.USE_PLATES));
            }
            else if (type == Material.TRIPWIRE)
            {
                candidates.add(Candidate.of(ClaimFlag.USE_TRIPWIRE));
            }

            return candidates;
        }

        // Left clicks and air clicks produce no block use candidates.
        if (action != Action.RIGHT_CLICK_BLOCK) return candidates;

        // The add order sets precedence: held item flag, then the block's own flag, then the
        // interaction filter. Bone meal on a sweet berry bush is decided by BLOCK_FERTILIZE before
        // BLOCK_HARVEST whenever fertilize resolves.
        ClaimFlag itemFlag = itemOnBlockFlag(item, type);
        if (itemFlag != null) candidates.add(Candidate.of(itemFlag));

        ClaimFlag blockFlag = blockFlag(block);
        if (blockFlag != null) candidates.add(Candidate.of(blockFlag));

        // Anything interactable also falls to the block interaction filter, keyed by
        // block type.
        if (type.isInteractable()) candidates.add(new Candidate(ClaimFlag.BLOCK_INTERACT_FILTER, key(type)));

        return candidates;
    }

    /** Item on block flags (flint and steel, spawn eggs, bone meal, ...). */
    private static ClaimFlag itemOnBlockFlag(ItemStack item, Material clicked)
    {
        if (item == null) return null;

        Material type = item.getType();

        if (type == Material.FLINT_AND_STEEL || type == Material.FIRE_CHARGE) return ClaimFlag.USE_LIGHTER;
        // Matched by name suffix, so every spawn egg material, e.g. ZOMBIE_SPAWN_EGG, is covered
        // without a list.
        if (type.name().endsWith("_SPAWN_EGG")) return ClaimFlag.USE_SPAWN_EGGS;
        if (type == Material.BONE_MEAL) return ClaimFlag.BLOCK_FERTILIZE;
        if (type == Material.FIREWORK_ROCKET) return ClaimFlag.USE_FIREWORKS;

        return null;
    }

    /** The flag for the clicked block itself, null for not individually governed blocks. */
    private static ClaimFlag blockFlag(Block block)
    {
        Material type = block.getType();
        String name = type.name();

        if (Tag.DOORS.isTagged(type) || Tag.TRAPDOORS.isTagged(type) || Tag.FENCE_GATES.isTagged(type)) return ClaimFlag.USE_DOORS;
        if (Tag.BUTTONS.isTagged(type) || type == Material.LEVER) return ClaimFlag.USE_BUTTONS;
        if (Tag.BEDS.isTagged(type)) return ClaimFlag.USE_BEDS;
        if (type == Material.CAKE || Tag.CANDLE_CAKES.isTagged(type)) return ClaimFlag.USE_CAKES;
        if (Tag.CAULDRONS.isTagged(type)) return ClaimFlag.USE_CAULDRONS;
        if (Tag.ANVIL.isTagged(type)) return ClaimFlag.USE_ANVILS;
        // Matched by name rather than by constant; a name no Material has simply never matches.
        if (Tag.FLOWER_POTS.isTagged(type) || name.equals("DECORATED_POT")) return ClaimFlag.USE_POTS;
        if (Tag.ALL_SIGNS.isTagged(type)) return ClaimFlag.USE_SIGNS;
        // contains, so any material name with that part matches, not just one exact type.
        if (name.contains("COPPER_GOLEM_STATUE")) return ClaimFlag.USE_COPPER_GOLEM_STATUES;
        // Picking berries off a bush or cave vines counts as harvesting.
        if (type == Material.SWEET_BERRY_BUSH
            || type == Material.CAVE_VINES
            || type == Material.CAVE_VINES_PLANT) return ClaimFlag.BLOCK_HARVEST;
        // Chests, barrels and shulker boxes are caught here before the general container test
        // below. They answer to CHEST_ACCESS and never to CONTAINER_ACCESS.
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST
            || type == Material.BARREL || Tag.SHULKER_BOXES.isTagged(type)) return ClaimFlag.CHEST_ACCESS;

        // Other containers (furnaces, hoppers, ...) plus lecterns and jukeboxes.
        if (type.isInteractable() && isContainer(block)) return ClaimFlag.CONTAINER_ACCESS;

        return null;
    }

    private static boolean isContainer(Block block)
    {
        BlockState state = block.getState();
        return state instanceof Container
            || block.getType() == Material.LECTERN
            || block.getType() == Material.JUKEBOX;
    }

    /** The candidates governing an entity interaction (villagers, armor stands, vehicles, ...). */
    static List<Candidate> entityUseCandidates(Entity entity)
    {
        List<Candidate> candidates = new ArrayList<>(2);
        if (entity == null) return candidates;

        // The else-if chain adds at most one specific flag before the filter.
        if (entity instanceof AbstractVillager)
        {
            candidates.add(Candidate.of(ClaimFlag.USE_VILLAGERS));
        }
        else if (entity instanceof ArmorStand)
        {
            candidates.add(Candidate.of(ClaimFlag.USE_ARMOR_STANDS));
        }
        else if (entity instanceof ItemFrame)
        {
            candidates.add(Candidate.of(ClaimFlag.USE_ITEM_FRAMES));
        }
        else if (isVehicle(entity))
        {
            candidates.add(Candidate.of(ClaimFlag.USE_VEHICLES));
        }

        // Every non player entity also goes through the mob interaction filter.
        if (!(entity instanceof Player)) candidates.add(new Candidate(ClaimFlag.MOB_INTERACTION_FILTER, key(entity.getType())));

        // Example: a villager gives [USE_VILLAGERS, MOB_INTERACTION_FILTER keyed "villager"]. A
        // player target gives an empty list, so denyPlayer does nothing.
        return candidates;
    }

    /** Minecarts and boats count as vehicles. */
    private static boolean isVehicle(Entity entity)
    {
        return entity instanceof Minecart || entity instanceof Boat;
    }

    /**
     * Entity placement. Vehicles are checked against {@link ClaimFlag#PLACE_VEHICLES}
     * first, every placement also against {@link ClaimFlag#ENTITY_PLACE}.
     */
    static List<Candidate> entityPlaceCandidates(Entity entity)
    {
        // PLACE_VEHICLES comes first, so its per claim value overrides ENTITY_PLACE for minecarts
        // and boats.
        if (isVehicle(entity)) return List.of(Candidate.of(ClaimFlag.PLACE_VEHICLES), Candidate.of(ClaimFlag.ENTITY_PLACE));

        return List.of(Candidate.of(ClaimFlag.ENTITY_PLACE));
    }

    /** The damage flag for a damaged entity, null when claims have no say. */
    static ClaimFlag damageFlag(Entity victim)
    {
        // Test order: PVP, villagers, animals, decorations. Other victims, monsters for instance,
        // return null and are never governed here.
        if (victim instanceof Player) return ClaimFlag.PVP;
        if (victim instanceof AbstractVillager) return ClaimFlag.PLAYER_DAMAGE_VILLAGERS;
        if (victim instanceof Animals) return ClaimFlag.PLAYER_DAMAGE_ANIMALS;
        // Decoration entities: armor stands and item frames.
        if (victim instanceof ArmorStand || victim instanceof ItemFrame) return ClaimFlag.PLAYER_DAMAGE_DECORATIONS;

        return null;
    }

    /** A fully grown crop - breaking it counts as harvesting. */
    private static boolean isGrownCrop(Block block)
    {
        // The age must have reached the maximum, e.g. wheat at age 7 of 7. A younger crop, or any
        // block without age, counts as plain breaking.
        return block.getBlockData() instanceof Ageable ageable
            && ageable.getAge() >= ageable.getMaximumAge()
            && (Tag.CROPS.isTagged(block.getType())
                || block.getType() == Material.NETHER_WART
                || block.getType() == Material.COCOA
                || block.getType() == Material.SWEET_BERRY_BUSH);
    }

    /**
     * The candidates whose per claim value may override a denial for this trigger, most
     * specific first. Triggers without governing flags give an empty list.
     */
    List<Candidate> overrideCandidates(org.bukkit.event.Event trigger)
    {
        // Most branches pick the same flags as the matching handlers below. Changing a handler's
        // flag choice means changing its branch here as well.
        if (trigger instanceof BlockBreakEvent blockBreak)
        {
            List<Candidate> candidates = new ArrayList<>(2);
            if (isGrownCrop(blockBreak.getBlock())) candidates.add(Candidate.of(ClaimFlag.BLOCK_HARVEST));
            candidates.add(Candidate.of(ClaimFlag.BLOCK_BREAK));
            return candidates;
        }
        if (trigger instanceof BlockPlaceEvent) return List.of(Candidate.of(ClaimFlag.BLOCK_PLACE));
        if (trigger instanceof PlayerBucketFillEvent) return List.of(Candidate.of(ClaimFlag.FILL_BUCKETS));
        if (trigger instanceof PlayerBucketEmptyEvent) return List.of(Candidate.of(ClaimFlag.BLOCK_PLACE));

        if (trigger instanceof PlayerInteractEvent interact)
        {
            return blockUseCandidates(interact.getClickedBlock(), interact.getAction(), interact.getItem());
        }

        if (trigger instanceof PlayerInteractEntityEvent interactEntity)
        {
            return entityUseCandidates(interactEntity.getRightClicked());
        }

        if (trigger instanceof EntityMountEvent mount)
        {
            return entityUseCandidates(mount.getMount());
        }

        if (trigger instanceof EntityDamageByEntityEvent damage)
        {
            ClaimFlag flag = damageFlag(damage.getEntity());
            // PVP is never offered as an override.
            return flag == null || flag == ClaimFlag.PVP ? List.of() : List.of(Candidate.of(flag));
        }

        if (trigger instanceof HangingPlaceEvent) return List.of(Candidate.of(ClaimFlag.PLACE_HANGINGS));
        if (trigger instanceof HangingBreakByEntityEvent) return List.of(Candidate.of(ClaimFlag.BREAK_HANGINGS));
        if (trigger instanceof VehicleDestroyEvent || trigger instanceof VehicleDamageEvent)
        {
            return List.of(Candidate.of(ClaimFlag.BREAK_VEHICLES));
        }

        if (trigger instanceof EntityPlaceEvent placed)
        {
            return entityPlaceCandidates(placed.getEntity());
        }

        if (trigger instanceof BlockIgniteEvent)
        {
            return List.of(Candidate.of(ClaimFlag.USE_LIGHTER));
        }

        if (trigger instanceof BlockFertilizeEvent)
        {
            return List.of(Candidate.of(ClaimFlag.BLOCK_FERTILIZE));
        }

        if (trigger instanceof CauldronLevelChangeEvent)
        {
            return List.of(Candidate.of(ClaimFlag.USE_CAULDRONS));
        }

        if (trigger instanceof PlayerTakeLecternBookEvent)
        {
            return List.of(Candidate.of(ClaimFlag.CONTAINER_ACCESS));
        }

        if (trigger instanceof PlayerHarvestBlockEvent)
        {
            return List.of(Candidate.of(ClaimFlag.BLOCK_HARVEST));
        }

        // Farmland and turtle egg trampling.
        if (trigger instanceof EntityChangeBlockEvent changeBlock
            && (changeBlock.getBlock().getType() == Material.FARMLAND
                || changeBlock.getBlock().getType() == Material.TURTLE_EGG))
        {
            return List.of(Candidate.of(ClaimFlag.BLOCK_TRAMP));
        }

        return List.of();
    }

    /**
     * Whether a per claim value allows this trigger: the first entry of
     * {@link #overrideCandidates} that is active, whose trust ranks at least
     * {@code required} and that resolves in the claim decides. A filter allows only when
     * it is a whitelist containing the entry; filters without a configured setting are
     * skipped.
     */
    boolean allowsOverride(org.bukkit.event.Event trigger, Claim claim, ClaimFlag.Trust required)
    {
        for (Candidate candidate : overrideCandidates(trigger))
        {
            ClaimFlag flag = candidate.flag();
            if (!manager.isActive(flag)) continue;
            // A flag whose trust ranks below required is passed over, and a later, broader
            // candidate may decide instead. For a grown crop, a low ranked BLOCK_HARVEST yields to
            // BLOCK_BREAK.
            if (flag.trust().rank() < required.rank()) continue;

            if (flag.isFilter())
            {
                ClaimFlagStore.FilterSetting filter = manager.resolveFilter(flag, claim);
                if (filter == null) continue;

                // Unlike isDenied, a configured blacklist never grants an override, even when the
                // entry is absent from it. Only a whitelist naming the entry does, and that answer
                // is final.
                return filter.mode() == ClaimFlag.FilterMode.WHITELIST && filter.contains(candidate.filterEntry());
            }

            Boolean value = manager.resolve(flag, claim);
            // A per claim false ends the walk with no override, just as a true grants one.
            if (value != null) return value;
        }

        // Nothing resolved, including triggers with no candidates at all, means no override.
        return false;
    }

    // --- block events ---------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event)
    {
        // Breaking a grown crop is harvesting - harvest is checked first, the first flag
        // that resolves decides.
        List<Candidate> candidates = new ArrayList<>(2);
        if (isGrownCrop(event.getBlock())) candidates.add(Candidate.of(ClaimFlag.BLOCK_HARVEST));
        candidates.add(Candidate.of(ClaimFlag.BLOCK_BREAK));
        denyPlayer(event.getPlayer(), event.getBlock().getLocation(), event, candidates);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event)
    {
        denyPlayer(event.getPlayer(), event.getBlockPlaced().getLocation(), event, ClaimFlag.BLOCK_PLACE);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event)
    {
        // Checked at the clicked block, the one being drained.
        denyPlayer(event.getPlayer(), event.getBlockClicked().getLocation(), event, ClaimFlag.FILL_BUCKETS);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event)
    {
        // Checked at the block being filled, not the clicked block.
        Block target = event.getBlockClicked().getRelative(event.getBlockFace());
        denyPlayer(event.getPlayer(), target.getLocation(), event, ClaimFlag.BLOCK_PLACE);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHarvest(PlayerHarvestBlockEvent event)
    {
        denyPlayer(event.getPlayer(), event.getHarvestedBlock().getLocation(), event, ClaimFlag.BLOCK_HARVEST);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLecternTake(PlayerTakeLecternBookEvent event)
    {
        // Taking the book from a lectern counts as container access.
        denyPlayer(event.getPlayer(), event.getLectern().getLocation(), event, ClaimFlag.CONTAINER_ACCESS);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCauldron(CauldronLevelChangeEvent event)
    {
        // Only player caused level changes are checked.
        if (!(event.getEntity() instanceof Player player)) return;
        denyPlayer(player, event.getBlock().getLocation(), event, ClaimFlag.USE_CAULDRONS);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event)
    {
        // Player ignition vs lightning / fire spread source.
        if (event.getPlayer() != null)
        {
            // Player ignitions return here, so the lightning and spread rules apply only to
            // ignitions without a player. Other causes without a player, lava for one, are not
            // governed.
            denyPlayer(event.getPlayer(), event.getBlock().getLocation(), event, ClaimFlag.USE_LIGHTER);
            return;
        }

        if (event.getCause() == BlockIgniteEvent.IgniteCause.LIGHTNING
            && environmentDenied(event.getBlock().getLocation(), ClaimFlag.LIGHTNING_DAMAGE))
        {
            event.setCancelled(true);
        }
        else if (event.getCause() == BlockIgniteEvent.IgniteCause.SPREAD
            && environmentDenied(event.getBlock().getLocation(), ClaimFlag.FIRE_SPREAD))
        {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFertilize(BlockFertilizeEvent event)
    {
        Player player = event.getPlayer();
        if (player != null)
        {
            // Fertilizing without a player uses the same flag as an environment flag, denied for
            // everyone when it resolves to false.
            denyPlayer(player, event.getBlock().getLocation(), event, ClaimFlag.BLOCK_FERTILIZE);
        }
        else if (environmentDenied(event.getBlock().getLocation(), ClaimFlag.BLOCK_FERTILIZE))
        {
            event.setCancelled(true);
        }
    }

    /** All flags governing a block use - the early out set for {@link #onInteract}. */
    private static final ClaimFlag[] BLOCK_USE_FLAGS = {
        ClaimFlag.BLOCK_TRAMP, ClaimFlag.USE_PLATES, ClaimFlag.USE_TRIPWIRE,
        ClaimFlag.USE_LIGHTER, ClaimFlag.USE_SPAWN_EGGS, ClaimFlag.BLOCK_FERTILIZE,
        ClaimFlag.USE_FIREWORKS, ClaimFlag.USE_DOORS, ClaimFlag.USE_BUTTONS,
        ClaimFlag.USE_BEDS, ClaimFlag.USE_CAKES, ClaimFlag.USE_CAULDRONS,
        ClaimFlag.USE_ANVILS, ClaimFlag.USE_POTS, ClaimFlag.USE_SIGNS,
        ClaimFlag.USE_COPPER_GOLEM_STATUES, ClaimFlag.BLOCK_HARVEST, ClaimFlag.CHEST_ACCESS,
        ClaimFlag.CONTAINER_ACCESS, ClaimFlag.BLOCK_INTERACT_FILTER
    };

    /**
     * No ignoreCancelled here. For this event, isCancelled() reflects only the block result, and
     * air clicks arrive with a denied block result, so ignoreCancelled would drop them. Instead,
     * the block part and the item part are gated separately by useInteractedBlock and
     * useItemInHand.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event)
    {
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        Action action = event.getAction();
        ItemStack item = event.getItem();

        // Block uses.
        if (block != null && event.useInteractedBlock() != Event.Result.DENY
            && (action == Action.PHYSICAL || action == Action.RIGHT_CLICK_BLOCK)
            && anyActive(BLOCK_USE_FLAGS))
        {
            // BLOCK_USE_FLAGS gates this branch. It must list every flag blockUseCandidates can
            // return; otherwise a claim whose only active flag is missing from it is never checked
            // here.
            List<Candidate> candidates = blockUseCandidates(block, action, item);

            // Once the block use is denied, the held item is not checked as well.
            if (denyPlayer(player, block.getLocation(), event, candidates)) return;
        }

        // Items used in hand.
        if (item != null && event.useItemInHand() != Event.Result.DENY
            && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK))
        {
            Material type = item.getType();
            ClaimFlag itemFlag = null;

            if (type == Material.GOAT_HORN)
            {
                itemFlag = ClaimFlag.USE_HORNS;
            }
            // Only in the air - on a block the click belongs to the block use above.
            else if (type == Material.FIREWORK_ROCKET && action == Action.RIGHT_CLICK_AIR)
            {
                itemFlag = ClaimFlag.USE_FIREWORKS;
            }
            // Activating the end portal frame with an eye is a frame activation, not a throw.
            else if (type == Material.ENDER_EYE
                && (block == null || block.getType() != Material.END_PORTAL_FRAME))
            {
                itemFlag = ClaimFlag.THROW_ENDER_EYES;
            }
            // Projectile throws are checked at launch instead.

            if (itemFlag != null)
            {
                // Interact events without a block (air) are checked at the player position.
                Location where = block != null ? block.getLocation() : player.getLocation();
                denyPlayer(player, where, event, itemFlag);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event)
    {
        Entity target = event.getRightClicked();
        denyPlayer(event.getPlayer(), target.getLocation(), event, entityUseCandidates(target));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMount(EntityMountEvent event)
    {
        // Only players mounting are checked.
        if (!(event.getEntity() instanceof Player player)) return;
        // Checked at the mount's location with the same candidates as right clicking it.
        denyPlayer(player, event.getMount().getLocation(), event, entityUseCandidates(event.getMount()));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event)
    {
        // Only placements by a player are checked.
        if (event.getPlayer() == null) return;

        denyPlayer(event.getPlayer(), event.getEntity().getLocation(), event, entityPlaceCandidates(event.getEntity()));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event)
    {
        if (event.getPlayer() == null) return;
        denyPlayer(event.getPlayer(), event.getEntity().getLocation(), event, ClaimFlag.PLACE_HANGINGS);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent event)
    {
        Player player = playerSource(event.getRemover());
        if (player == null) return;

        denyPlayer(player, event.getEntity().getLocation(), event, ClaimFlag.BREAK_HANGINGS);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleDamage(VehicleDamageEvent event)
    {
        Player player = playerSource(event.getAttacker());
        if (player == null) return;

        denyPlayer(player, event.getVehicle().getLocation(), event, ClaimFlag.BREAK_VEHICLES);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent event)
    {
        Player player = playerSource(event.getAttacker());
        if (player == null) return;

        denyPlayer(player, event.getVehicle().getLocation(), event, ClaimFlag.BREAK_VEHICLES);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event)
    {
        // Arrows and primed TNT count for their shooter or source. A player's TNT hurting an
        // animal is judged by PLAYER_DAMAGE_ANIMALS at the animal.
        Player attacker = playerSource(event.getDamager());
        if (attacker == null) return;

        Entity victim = event.getEntity();

        ClaimFlag flag = damageFlag(victim);
        if (flag == null) return;

        // Self damage is never governed.
        if (victim instanceof Player && victim.equals(attacker)) return;

        if (flag == ClaimFlag.PVP)
        {
            // PVP is denied when the victim's or the attacker's claim denies it.
            if (!manager.isActive(ClaimFlag.PVP)) return;

            Claim victimClaim = manager.claimAt(victim.getLocation());
            Claim attackerClaim = manager.claimAt(attacker.getLocation());
            // Both claims are checked, so a player outside a no PVP claim still cannot hit someone
            // inside it, and the other way round. Trust plays no part in PVP; only the bypass
            // permission lets a player through.
            boolean denied = (victimClaim != null && manager.isDenied(ClaimFlag.PVP, victimClaim))
                || (attackerClaim != null && manager.isDenied(ClaimFlag.PVP, attackerClaim));
            if (!denied) return;

            // Players with the bypass permission are never stopped.
            if (attacker.hasPermission(ClaimFlagManager.BYPASS_PERMISSION)) return;

            event.setCancelled(true);
            manager.notifyDenied(attacker, ClaimFlag.PVP);
            return;
        }

        // Non PVP damage goes through the usual trust test at the victim's location.
        denyPlayer(attacker, victim.getLocation(), event, flag);
    }

    /** Incoming player damage denial against the per claim filter, by damage cause key. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageEvent event)
    {
        // This handler also receives EntityDamageByEntityEvent, which shares this event's handler
        // list. A hit that onEntityDamageByEntity lets through can still be cancelled here by its
        // cause key.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!manager.isActive(ClaimFlag.PLAYER_INCOMING_DAMAGE_FILTER)) return;

        Claim claim = manager.claimAt(player.getLocation());
        if (claim == null) return;

        ClaimFlagStore.FilterSetting filter = manager.resolveFilter(ClaimFlag.PLAYER_INCOMING_DAMAGE_FILTER, claim);
        // Cause keys are lower case DamageCause names, e.g. FALL gives "fall". There is no trust
        // test and no message, so insiders are filtered too.
        if (filter == null || filter.allows(key(event.getCause()))) return;

        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event)
    {
        // Checked where the player stands, not where the item lands.
        denyPlayer(event.getPlayer(), event.getPlayer().getLocation(), event, ClaimFlag.DROP_ITEMS);
    }

    /**
     * Pickup denial, checked at the item's location. Unlike the other player flows it
     * sends no message.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event)
    {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only PICKUP_ITEMS governs pickups.
        if (!manager.isActive(ClaimFlag.PICKUP_ITEMS)) return;

        Claim claim = manager.claimAt(event.getItem().getLocation());
        if (claim == null || !manager.isDenied(ClaimFlag.PICKUP_ITEMS, claim)) return;

        // Only outsiders are stopped.
        if (manager.isOutsider(player, claim, ClaimFlag.PICKUP_ITEMS.trust())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event)
    {
        if (event.getItem().getType() != Material.CHORUS_FRUIT) return;

        denyPlayer(event.getPlayer(), event.getPlayer().getLocation(), event, ClaimFlag.USE_CHORUS_FRUITS);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event)
    {
        // Causes are matched by name, so a constant the running API lacks never breaks the switch.
        // Both CHORUS_FRUIT and CONSUMABLE_EFFECT map to the chorus fruit flag.
        ClaimFlag flag = switch (event.getCause().name())
        {
            case "ENDER_PEARL" -> ClaimFlag.USE_ENDER_PEARLS;
            case "CHORUS_FRUIT", "CONSUMABLE_EFFECT" -> ClaimFlag.USE_CHORUS_FRUITS;
            default -> null;
        };

        // A null destination leaves nothing to check. denyPlayer returns true once it cancels, so
        // the origin is checked only when the destination let the teleport pass; either claim can
        // block it.
        if (flag == null || event.getTo() == null) return;

        // Checked at the destination first, then at the origin.
        if (!denyPlayer(event.getPlayer(), event.getTo(), event, flag)) denyPlayer(event.getPlayer(), event.getFrom(), event, flag);
    }

    /** Projectile throws, checked at launch at the shooter's position. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event)
    {
        Projectile projectile = event.getEntity();
        if (!(projectile.getShooter() instanceof Player player)) return;

        ClaimFlag flag;

        // Ender pearls meet this flag again at teleport, at both ends.
        if (projectile instanceof EnderPearl)
        {
            flag = ClaimFlag.USE_ENDER_PEARLS;
        }
        else if (projectile instanceof Egg)
        {
            flag = ClaimFlag.THROW_EGGS;
        }
        else if (projectile instanceof ThrownPotion)
        {
            flag = ClaimFlag.THROW_POTIONS;
        }
        else if (projectile instanceof Trident)
        {
            // Trident is a subtype of AbstractArrow, so this test has to stay ahead of the arrow
            // branch. Placed below it, tridents would be judged by SHOOT_BOW.
            flag = ClaimFlag.THROW_TRIDENTS;
        }
        else if (projectile instanceof AbstractArrow)
        {
            flag = ClaimFlag.SHOOT_BOW;
        }
        // Wind charges by type name, so servers without the type still work.
        else if (projectile.getType().name().equals("WIND_CHARGE"))
        {
            flag = ClaimFlag.THROW_WIND_CHARGES;
        }
        else
        {
            return;
        }

        // Throws are judged where the shooter stands, not where the projectile lands.
        denyPlayer(player, player.getLocation(), event, flag);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event)
    {
        ClaimFlag flag = switch (event.getCause())
        {
            case NETHER_PORTAL -> ClaimFlag.USE_NETHER_PORTAL;
            case END_PORTAL -> ClaimFlag.USE_END_PORTAL;
            default -> null;
        };

        if (flag == null) return;
        // Only the claim at the portal being entered is checked; the destination claim has no say.
        denyPlayer(event.getPlayer(), event.getFrom(), event, flag);
    }

    /** Command filter. Only runs when the command filter flag is active. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event)
    {
        if (!manager.isActive(ClaimFlag.COMMAND_USAGE_FILTER)) return;

        String message = event.getMessage();
        // A message this short holds no command name.
        if (message.length() < 2) return;

        // First word, lower case, without namespace prefix ("minecraft:tp" is "tp"),
        // without leading slash - the keys are the bare command names.
        String label = message.substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        // Example: "/Minecraft:TP Steve" gives "minecraft:tp", then "tp". substring(1) drops the
        // first character whatever it is.
        int colon = label.indexOf(':');
        if (colon >= 0) label = label.substring(colon + 1);

        denyPlayer(event.getPlayer(), event.getPlayer().getLocation(), event,
            List.of(new Candidate(ClaimFlag.COMMAND_USAGE_FILTER, label)));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event)
    {
        manager.forget(event.getPlayer().getUniqueId());
    }

    // --- environment and mob events -------------------------------------------------

    /** Spawn flags by mob category plus the spawn reason ignore list. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event)
    {
        // Unlike the other handlers this one runs at LOW, so handlers at NORMAL and above already
        // see the cancellation.
        if (!anyActive(ClaimFlag.SPAWN_AMBIENTS, ClaimFlag.SPAWN_ANIMALS, ClaimFlag.SPAWN_MONSTERS,
            ClaimFlag.SPAWN_FISHES, ClaimFlag.MOB_SPAWN_FILTER))
        {
            return;
        }

        // Ignored reasons skip every spawn flag, the filter included, and no claim is looked up.
        if (manager.isSpawnReasonIgnored(event.getSpawnReason().name())) return;

        // A mob in none of the four categories has no category flag; only the filter can stop it.
        ClaimFlag category =
            event.getEntity() instanceof Ambient ? ClaimFlag.SPAWN_AMBIENTS :
            event.getEntity() instanceof Animals ? ClaimFlag.SPAWN_ANIMALS :
            event.getEntity() instanceof Monster ? ClaimFlag.SPAWN_MONSTERS :
            event.getEntity() instanceof WaterMob ? ClaimFlag.SPAWN_FISHES : null;

        Claim claim = manager.claimAt(event.getLocation());
        if (claim == null) return;

        if (category != null && manager.isAvailable(category))
        {
            Boolean value = manager.resolve(category, claim);
            if (value != null)
            {
                // A resolved category value is final either way. A true skips the filter, so the
                // filter cannot block a mob whose category is allowed in the claim.
                if (value.equals(Boolean.FALSE)) event.setCancelled(true);
                return;
            }
        }

        // No category value anywhere - the mob spawn filter gets its say, spawning stays
        // allowed when that is none either.
        if (manager.isAvailable(ClaimFlag.MOB_SPAWN_FILTER))
        {
            ClaimFlagStore.FilterSetting filter = manager.resolveFilter(ClaimFlag.MOB_SPAWN_FILTER, claim);
            // Filter keys are lower case entity type names, e.g. ZOMBIE gives "zombie".
            if (filter != null && !filter.allows(key(event.getEntity().getType()))) event.setCancelled(true);
        }
    }

    /** Trampling and mob grief - block changes by entities. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event)
    {
        Entity entity = event.getEntity();
        Block block = event.getBlock();
        Material from = block.getType();

        // A non player trampling that is not denied falls through to the mob flags below. An
        // animal on farmland may still be stopped by ANIMAL_GRIEF.
        if (from == Material.FARMLAND || from == Material.TURTLE_EGG)
        {
            // Players go through the player flow, other entities through the
            // environment flag.
            Player player = entity instanceof Player ? (Player) entity : null;
            if (player != null)
            {
                denyPlayer(player, block.getLocation(), event, ClaimFlag.BLOCK_TRAMP);
                return;
            }
            if (environmentDenied(block.getLocation(), ClaimFlag.BLOCK_TRAMP))
            {
                event.setCancelled(true);
                return;
            }
        }

        // The first matching type wins. Entities not listed, falling blocks for one, are never
        // governed here.
        ClaimFlag flag =
            entity instanceof Enderman ? ClaimFlag.ENDERMAN_GRIEF :
            entity instanceof Silverfish ? ClaimFlag.SILVERFISH_INFEST :
            entity instanceof Ravager ? ClaimFlag.RAVAGER_GRIEF :
            entity instanceof EnderDragon ? ClaimFlag.ENDER_DRAGON_GRIEF :
            entity instanceof Villager ? ClaimFlag.VILLAGER_FARM :
            entity instanceof Animals ? ClaimFlag.ANIMAL_GRIEF :
            entity instanceof Wither ? ClaimFlag.WITHER_BLOCK_DAMAGE : null;
        if (flag == null) return;

        if (environmentDenied(block.getLocation(), flag)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityBlockForm(EntityBlockFormEvent event)
    {
        // Only snow golem trails are governed.
        if (!(event.getEntity() instanceof Snowman)) return;

        if (environmentDenied(event.getBlock().getLocation(), ClaimFlag.SNOWMAN_TRAIL)) event.setCancelled(true);
    }

    /** Entity explosions - blocks in claims that deny the damage are kept intact. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event)
    {
        Entity exploder = event.getEntity();

        ClaimFlag specific =
            exploder instanceof TNTPrimed || exploder instanceof ExplosiveMinecart ? ClaimFlag.TNT_BLOCK_DAMAGE :
            exploder instanceof Creeper ? ClaimFlag.CREEPER_BLOCK_DAMAGE :
            // Wither skulls count as wither damage, checked before the fireball case.
            exploder instanceof Wither || exploder instanceof WitherSkull ? ClaimFlag.WITHER_BLOCK_DAMAGE :
            exploder instanceof EnderCrystal ? ClaimFlag.END_CRYSTAL_BLOCK_DAMAGE :
            exploder instanceof EnderDragon ? ClaimFlag.ENDER_DRAGON_GRIEF :
            // Other fireballs (ghast, blaze, ...).
            exploder instanceof Fireball ? ClaimFlag.FIREBALL_BLOCK_DAMAGE : null;

        // specific is null for exploders not listed above, which leaves only the global flag for
        // them.
        filterExplodedBlocks(event.blockList(), specific);
    }

    /** Block (bed, respawn anchor) explosions. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event)
    {
        // No specific flag, so bed and anchor blasts answer only to EXPLOSION_DAMAGE_BLOCKS.
        filterExplodedBlocks(event.blockList(), null);
    }

    /**
     * Removes all blocks from the blast list that lie in a claim where
     * {@link #explosionDenied} holds. The result is cached while consecutive blocks lie
     * in the same claim.
     */
    private void filterExplodedBlocks(List<Block> blocks, ClaimFlag specific)
    {
        // With neither the specific nor the global flag active, the blast list stays untouched and
        // no claim is looked up.
        boolean specificActive = specific != null && manager.isActive(specific);
        if (!specificActive && !manager.isActive(ClaimFlag.EXPLOSION_DAMAGE_BLOCKS)) return;

        Claim cached = null;
        Boolean cachedDenied = null;
        Iterator<Block> iterator = blocks.iterator();

        while (iterator.hasNext())
        {
            Block block = iterator.next();

            Claim claim = manager.claimAt(block.getLocation());
            if (claim == null) continue;

            // Claims are compared by reference. Consecutive blocks of the same claim reuse the
            // answer, and a different claim instance just recomputes. Blocks outside any claim
            // stay in the blast.
            if (claim != cached)
            {
                cached = claim;
                cachedDenied = explosionDenied(claim, specific);
            }

            // cachedDenied was set the first time a claimed block was seen, because no claim
            // equals the initial null. It is therefore never null when read here.
            if (cachedDenied.equals(Boolean.TRUE)) iterator.remove();
        }
    }

    /**
     * Whether block damage from this explosion is denied in the claim: the specific
     * flag's per claim value answers first, otherwise the global explosion flag
     * applies.
     */
    private boolean explosionDenied(Claim claim, ClaimFlag specific)
    {
        // The specific value wins in both directions. A per claim true keeps the blocks even where
        // EXPLOSION_DAMAGE_BLOCKS denies, and a false removes them even where the global flag has
        // no say.
        if (specific != null && manager.isAvailable(specific))
        {
            Boolean value = manager.resolve(specific, claim);
            if (value != null) return !value;
        }

        return manager.isAvailable(ClaimFlag.EXPLOSION_DAMAGE_BLOCKS)
            && manager.isDenied(ClaimFlag.EXPLOSION_DAMAGE_BLOCKS, claim);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event)
    {
        if (environmentDenied(event.getBlock().getLocation(), ClaimFlag.FIRE_DAMAGE_BLOCKS)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLeavesDecay(LeavesDecayEvent event)
    {
        if (environmentDenied(event.getBlock().getLocation(), ClaimFlag.LEAVES_DECAY)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLightning(LightningStrikeEvent event)
    {
        // Command and custom strikes are not governed.
        String cause = event.getCause().name();
        // Causes are compared by name.
        if (cause.equals("COMMAND") || cause.equals("CUSTOM")) return;

        // The same flag also governs lightning started fires in onIgnite.
        if (environmentDenied(event.getLightning().getLocation(), ClaimFlag.LIGHTNING_DAMAGE)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event)
    {
        TreeType species = event.getSpecies();
        // Only the two mushroom species count as mushrooms; every other species, fungi included,
        // falls to TREE_GROW.
        boolean mushroom = species == TreeType.RED_MUSHROOM || species == TreeType.BROWN_MUSHROOM;

        ClaimFlag flag = mushroom ? ClaimFlag.MUSHROOM_GROW : ClaimFlag.TREE_GROW;
        if (environmentDenied(event.getLocation(), flag)) event.setCancelled(true);
    }

    /**
     * Plant growth. Cactus, sugar cane, turtle eggs, amethyst and vines have their own
     * flag, which is read before the crop flag; the first one that resolves decides.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGrow(BlockGrowEvent event)
    {
        Material type = event.getNewState().getType();
        Material old = event.getBlock().getType();

        ClaimFlag specific;
        // Both the new and the old type are tested, because growth may show up as a new block of
        // that type (a cactus rising into air) or as the same block changing state. Amethyst is
        // tested by new type only, and the name test covers every bud size.
        if (type == Material.CACTUS || old == Material.CACTUS) specific = ClaimFlag.CACTUS_GROW;
        else if (type == Material.SUGAR_CANE || old == Material.SUGAR_CANE) specific = ClaimFlag.SUGAR_CANE_GROW;
        else if (type == Material.TURTLE_EGG || old == Material.TURTLE_EGG) specific = ClaimFlag.TURTLE_EGG_HATCH;
        else if (type.name().contains("AMETHYST_BUD") || type == Material.AMETHYST_CLUSTER) specific = ClaimFlag.AMETHYST_GROW;
        else if (type == Material.VINE || old == Material.VINE) specific = ClaimFlag.VINE_GROW;
        else specific = null;

        // The specific flag goes first so its per claim value overrides CROP_GROW.
        if (environmentDenied(event.getBlock().getLocation(), specific != null
            ? new ClaimFlag[] {specific, ClaimFlag.CROP_GROW} : new ClaimFlag[] {ClaimFlag.CROP_GROW}))
        {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event)
    {
        Material source = event.getSource().getType();
        Material result = event.getNewState().getType();

        // Keyed by the source block. A spread from any other source that produces fire still
        // counts as fire spread.
        ClaimFlag flag = switch (source)
        {
            case BAMBOO, BAMBOO_SAPLING -> ClaimFlag.BAMBOO_GROW;
            case CAVE_VINES, CAVE_VINES_PLANT -> ClaimFlag.CAVE_VINES_GROW;
            case KELP, KELP_PLANT -> ClaimFlag.KELP_GROW;
            case TWISTING_VINES, TWISTING_VINES_PLANT -> ClaimFlag.TWISTING_VINES_GROW;
            case WEEPING_VINES, WEEPING_VINES_PLANT -> ClaimFlag.WEEPING_VINES_GROW;
            case BUDDING_AMETHYST -> ClaimFlag.AMETHYST_SPREAD;
            case FIRE, SOUL_FIRE -> ClaimFlag.FIRE_SPREAD;
            case GRASS_BLOCK -> ClaimFlag.GRASS_SPREAD;
            case MYCELIUM -> ClaimFlag.MYCELIUM_SPREAD;
            case VINE -> ClaimFlag.VINE_SPREAD;
            case RED_MUSHROOM, BROWN_MUSHROOM -> ClaimFlag.MUSHROOM_GROW;
            default -> result == Material.FIRE ? ClaimFlag.FIRE_SPREAD : null;
        };
        if (flag == null) return;

        if (environmentDenied(event.getBlock().getLocation(), flag)) event.setCancelled(true);
    }

    /**
     * Snow and ice forming (not entity formed snow trails, those are an own event and
     * already covered by {@link #onEntityBlockForm}).
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onForm(BlockFormEvent event)
    {
        // EntityBlockFormEvent is a BlockFormEvent. Returning here keeps snow golem trails from
        // also being judged by SNOW_FORM.
        if (event instanceof EntityBlockFormEvent) return;

        Material result = event.getNewState().getType();

        ClaimFlag flag = result == Material.SNOW ? ClaimFlag.SNOW_FORM
            : result == Material.ICE ? ClaimFlag.ICE_FORM : null;

        if (flag != null && environmentDenied(event.getBlock().getLocation(), flag)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFade(BlockFadeEvent event)
    {
        Material type = event.getBlock().getType();

        ClaimFlag flag;

        // Covers coral blocks, coral plants and wall corals.
        if (Tag.CORAL_BLOCKS.isTagged(type) || Tag.CORALS.isTagged(type) || Tag.WALL_CORALS.isTagged(type))
        {
            flag = ClaimFlag.CORAL_DIE;
        }
        else if (type == Material.FARMLAND)
        {
            flag = ClaimFlag.FARMLAND_DRY;
        }
        else if (type == Material.FIRE || type == Material.SOUL_FIRE)
        {
            flag = ClaimFlag.FIRE_BURN_OUT;
        }
        else if (type == Material.ICE || type == Material.FROSTED_ICE)
        {
            flag = ClaimFlag.ICE_MELT;
        }
        else if (type == Material.SNOW || type == Material.SNOW_BLOCK)
        {
            flag = ClaimFlag.SNOW_MELT;
        }
        else
        {
            return;
        }

        if (environmentDenied(event.getBlock().getLocation(), flag)) event.setCancelled(true);
    }

    /**
     * Lava and water flows: a flow into a claim that denies it is stopped unless the
     * source lies in the same claim (compared by claim id).
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event)
    {
        Material type = event.getBlock().getType();

        ClaimFlag flag = type == Material.LAVA ? ClaimFlag.LAVA_FLOW
            : type == Material.WATER ? ClaimFlag.WATER_FLOW : null;
        // The flowing block's type picks the flag; any other fluid or block is not governed.
        if (flag == null || !manager.isActive(flag)) return;

        Claim target = manager.claimAt(event.getToBlock().getLocation());
        // The target claim must deny before the source is looked up.
        if (target == null || !manager.isDenied(flag, target)) return;

        // Sources inside the same claim may flow freely, sources without claim or from a
        // different claim are stopped.
        Claim source = manager.claimAt(event.getBlock().getLocation());
        // Ids are compared with Objects.equals rather than claim references, so two lookups of one
        // claim count as the same. Example: lava from claim A into claim B, which denies
        // LAVA_FLOW, is stopped; lava inside B keeps flowing.
        if (source == null || !Objects.equals(source.getID(), target.getID())) event.setCancelled(true);
    }
}
