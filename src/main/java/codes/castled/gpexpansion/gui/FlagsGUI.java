/*
 * Builds and drives a paginated 54-slot chest menu that shows the claim flags of one claim and
 * lets the player change them. Each redraw goes through populate(), which rebuilds the whole
 * inventory from the flag store and records the exact ordered list it drew in shown; handleClick
 * later maps a raw slot back into that list, so both must use the same page and slot array. Simple
 * flags are written as allow, deny or unset; filter flags keep a whitelist or blacklist mode plus
 * an entry list edited through a chat prompt. Page changes and the two-step reset redraw this
 * instance, while category tabs and prompt returns open a fresh FlagsGUI.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.flags.ClaimFlag;
import codes.castled.gpexpansion.flags.ClaimFlagManager;
import codes.castled.gpexpansion.flags.ClaimFlagStore;
import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.gp.GPFlagsBridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.ryanhamshire.GriefPrevention.Claim;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Menu vlajek claimu. Polo\u017Eky reaguj\u00ED na kliky:
 * lev\u00FD klik = povolit, prav\u00FD klik = zak\u00E1zat, Q / Shift-klik = reset.
 */
public class FlagsGUI extends BaseGUI {

    /**
     * Needed, together with edit rights, before canAccess lets a player in while the flag system
     * is enabled.
     */
    private static final String BASE_PERMISSION = "griefprevention.claim.gui.flags";
    /**
     * Grants edit rights on claims the player neither owns nor manages, and is one of three
     * permissions that unlock admin claims.
     */
    private static final String OTHER_PERMISSION = "griefprevention.claim.gui.flags.other";

    /**
     * Kept as Object; gpClaim() narrows it to a GriefPrevention Claim, and any other value makes
     * every flag render as unset.
     */
    private final Object claim;
    private final String claimId;

    private final GPBridge gp = new GPBridge();
    private final ClaimFlagManager flags;

    /**
     * Decided once in the constructor, so trust or permission changes only take effect when a new
     * FlagsGUI is built.
     */
    private final boolean canEdit;

    /**
     * Null means no category filter, so flags from every category are listed together.
     */
    private ClaimFlag.Category category;
    /**
     * Zero-based; populate() clamps it into the valid range, so callers may pass or increment it
     * freely.
     */
    private int page;
    /**
     * First click on the reset item arms it and the second performs the wipe; any click on another
     * slot disarms it.
     */
    private boolean resetArmed;
    /**
     * Snapshot of the flags in display order from the last populate(), used to turn a clicked slot
     * into a flag.
     */
    private List<ClaimFlag> shown = List.of();

    // Uspo\u0159\u00E1d\u00E1n\u00ED GUI (pozice lze p\u0159e\u0159adit v configu pod kl\u00ED\u010Di slots.* a flag-slots)
    private int infoSlot = 0;
    private int playerTabSlot = 2;
    private int entityTabSlot = 4;
    private int naturalTabSlot = 6;
    private int gpFlagsSlot = 8;
    private int prevSlot = 45;
    private int resetSlot = 47;
    private int backSlot = 49;
    private int nextSlot = 53;
    /**
     * Its length is the number of flags per page, and index i of a page goes into flagSlots[i].
     */
    private int[] flagSlots;

    public FlagsGUI(GUIManager manager, Player player, Object claim, String claimId) {
        this(manager, player, claim, claimId, null, 0);
    }

    public FlagsGUI(GUIManager manager, Player player, Object claim, String claimId,
                    ClaimFlag.Category category, int page) {
        super(manager, player, "flags");
        this.claim = claim;
        this.claimId = claimId;
        this.flags = plugin.getClaimFlagManager();
        this.category = category;
        this.page = page;
        // Computed from the constructor arguments before any config is read, through the same
        // static check canAccess uses.
        this.canEdit = canEdit(player, claim, gp);

        // Each config key falls back to the field's current default, so a partial slots section
        // only moves the listed buttons.
        if (config != null) {
            infoSlot = config.getInt("slots.info", infoSlot);
            playerTabSlot = config.getInt("slots.category-player", playerTabSlot);
            entityTabSlot = config.getInt("slots.category-entity", entityTabSlot);
            naturalTabSlot = config.getInt("slots.category-natural", naturalTabSlot);
            gpFlagsSlot = config.getInt("slots.gpflags", gpFlagsSlot);
            prevSlot = config.getInt("slots.prev-page", prevSlot);
            resetSlot = config.getInt("slots.reset-all", resetSlot);
            backSlot = config.getInt("slots.back", backSlot);
            nextSlot = config.getInt("slots.next-page", nextSlot);
            // A non-empty flag-slots list replaces the default grid entirely, which also changes
            // the page size.
            List<Integer> configured = config.getIntegerList("flag-slots");
            if (!configured.isEmpty()) {
                flagSlots = configured.stream().mapToInt(Integer::intValue).toArray();
            }
        }
        // Without a configured list the flags fill slots 9 through 44, between the tab row and the
        // navigation row.
        if (flagSlots == null) {
            // V\u00FDchoz\u00ED: \u010Dty\u0159i \u0159ady slot\u016F 9\u201344
            flagSlots = new int[36];
            for (int i = 0; i < flagSlots.length; i++) {
                flagSlots[i] = 9 + i;
            }
        }
    }

    /** Zda m\u00E1 hr\u00E1\u010D do Flags GUI v\u016Fbec p\u0159\u00EDstup. */
    public static boolean canAccess(GPExpansionPlugin plugin, Player player, Object claim, GPBridge gp) {
        // Decides whether the menu may be opened at all; with flags enabled a player needs both
        // the base permission and edit rights.
        ClaimFlagManager flags = plugin.getClaimFlagManager();
        // A missing or disabled flag manager hands the decision to ClaimFlagsGUI.
        if (flags == null || !flags.isEnabled()) {
            // Bez syst\u00E9mu vlajek rozhoduje p\u016Fvodn\u00ED ClaimFlagsGUI
            return ClaimFlagsGUI.canAccess(player, claim, gp);
        }
        if (!player.hasPermission(BASE_PERMISSION)) {
            return false;
        }
        return canEdit(player, claim, gp);
    }

    /**
     * Checks admin claims first, so owning or managing an admin claim grants nothing without one
     * of the three admin-level permissions.
     */
    static boolean canEdit(Player player, Object claim, GPBridge gp) {
        if (gp.isAdminClaim(claim)) {
            return player.hasPermission("griefprevention.adminclaims")
                    || player.hasPermission("griefprevention.admin")
                    || player.hasPermission(OTHER_PERMISSION);
        }
        // On a normal claim the owner and holders of the general admin permission may always edit.
        if (gp.isOwner(claim, player.getUniqueId()) || player.hasPermission("griefprevention.admin")) {
            return true;
        }
        // Managers with MANAGE trust may edit; anyone else needs the other-claims permission.
        if (gp.getTrustLevels(claim, player.getUniqueId()).contains(GPBridge.TrustLevel.MANAGE)) {
            return true;
        }
        return player.hasPermission(OTHER_PERMISSION);
    }

    @Override
    public Inventory createInventory() {
        // The category part of the title comes from the per-category title key, or the "All" text
        // when no filter is set.
        String categoryName = category == null
                ? getString("text.category-all", "All")
                : getString("categories." + categoryKey(category) + ".title", defaultCategoryName(category));
        String title = getString("title", "&8Flags &7- &f{name} &8({category})")
                .replace("{name}", claimName())
                .replace("{id}", claimId)
                .replace("{category}", categoryName);
        // The inventory must exist before populate(), which writes straight into it.
        inventory = createBaseInventoryWithTitle(title, 54);
        populate();
        return inventory;
    }

    private void populate() {
        // Clearing first keeps items from a previous page or state from surviving the redraw.
        inventory.clear();
        fillEmpty(createFiller());
        shown = collectFlags();
        int perPage = flagSlots.length;
        // Ceiling division with a floor of one page: 37 flags over 36 slots gives (37 + 35) / 36 =
        // 2 pages, and zero flags still gives 1.
        int pages = Math.max(1, (shown.size() + perPage - 1) / perPage);
        // Pulls page back into 0..pages-1, which undoes a next-page click on the last page and
        // handles lists that shrank.
        page = Math.max(0, Math.min(page, pages - 1));

        inventory.setItem(infoSlot, createInfoItem());
        inventory.setItem(playerTabSlot, createCategoryItem(ClaimFlag.Category.PLAYER));
        inventory.setItem(entityTabSlot, createCategoryItem(ClaimFlag.Category.ENTITY));
        inventory.setItem(naturalTabSlot, createCategoryItem(ClaimFlag.Category.NATURAL));
        if (showGPFlagsButton()) {
            inventory.setItem(gpFlagsSlot, createGPFlagsItem());
        }

        // First index of the current page in shown; on page 1 with 36 slots it is 36.
        int start = page * perPage;
        Claim gpClaim = gpClaim();
        // Stops at the end of shown, so the last page leaves trailing flag slots with the filler.
        for (int i = 0; i < perPage && start + i < shown.size(); i++) {
            inventory.setItem(flagSlots[i], createFlagItem(shown.get(start + i), gpClaim));
        }

        // Navigace
        if (page > 0) {
            // The label shows page itself as the target, because the previous page's one-based
            // number equals the current zero-based index: on page 2 it reads 2/N.
            inventory.setItem(prevSlot, createItem(Material.ARROW,
                    getString("items.prev-page.name", "&e&l« Previous Page"),
                    List.of(getString("text.page", "&7Page {current}/{total}")
                            .replace("{current}", String.valueOf(page))
                            .replace("{total}", String.valueOf(pages)))));
        }
        // Only drawn when a later page exists; its label uses page + 2, so from page 0 it reads
        // 2/N.
        if (page < pages - 1) {
            inventory.setItem(nextSlot, createItem(Material.ARROW,
                    getString("items.next-page.name", "&e&lNext Page »"),
                    List.of(getString("text.page", "&7Page {current}/{total}")
                            .replace("{current}", String.valueOf(page + 2))
                            .replace("{total}", String.valueOf(pages)))));
        }

        // The reset button appears only for editors and only while this claim has at least one
        // stored flag.
        if (canEdit && plugin.getClaimFlagStore().countSet(claimId) > 0) {
            inventory.setItem(resetSlot, createResetItem());
        }
        inventory.setItem(backSlot, createItem(Material.ARROW,
                getString("items.back.name", "&c&lBack"),
                List.of(getString("items.back.lore", "&7Return to claim options"))));
    }

    /**
     * Gathers flags from the chosen category, or every category, that the player may see by flag
     * permission or the admin permission.
     */
    private List<ClaimFlag> collectFlags() {
        List<ClaimFlag> list = new ArrayList<>();
        for (ClaimFlag.Category cat : ClaimFlag.Category.values()) {
            if (category != null && cat != category) {
                continue;
            }
            for (ClaimFlag flag : flags.availableFlags(cat)) {
                // U\u017Eivatelsk\u00FD filtr podle opr\u00E1vn\u011Bn\u00ED \u2013 admin vid\u00ED v\u0161echno
                if (player.hasPermission(flag.permission()) || player.hasPermission("griefprevention.admin")) {
                    list.add(flag);
                }
            }
        }
        // Sorting by display name with colour codes removed and lower-cased mixes categories
        // alphabetically rather than grouping them.
        list.sort(Comparator.comparing(flag -> stripColor(flags.displayName(flag)).toLowerCase(Locale.ROOT)));
        return list;
    }

    private ItemStack createInfoItem() {
        List<String> lore = new ArrayList<>();
        // The {set} placeholder is the live stored count for this claim, re-read on every redraw.
        for (String line : infoLore()) {
            lore.add(line.replace("{name}", claimName())
                    .replace("{id}", claimId)
                    .replace("{set}", String.valueOf(plugin.getClaimFlagStore().countSet(claimId))));
        }
        // An unknown material name in config falls back to BOOK instead of failing.
        return createItem(
                Material.matchMaterial(getString("items.info.material", "BOOK")) != null
                        ? Material.matchMaterial(getString("items.info.material", "BOOK")) : Material.BOOK,
                getString("items.info.name", "&b&lClaim Flags"), lore);
    }

    private List<String> infoLore() {
        // A configured lore list fully replaces the built-in help text.
        List<String> configured = getStringList("items.info.lore");
        if (!configured.isEmpty()) {
            return configured;
        }
        return List.of(
                "&7Claim: &f{name} &8(#{id})",
                "&7Flags set here: &f{set}",
                "",
                "&aAllow &7lets outsiders do it, even",
                "&7where GriefPrevention would stop them.",
                "&cDeny &7stops outsiders, mobs or nature.",
                "&7Unset flags follow GriefPrevention.",
                "",
                "&7Players with the listed trust are",
                "&7never affected (except by PvP).");
    }

    private ItemStack createCategoryItem(ClaimFlag.Category cat) {
        // Selection changes the tab's material, name colour, click hint and glow.
        boolean selected = category == cat;
        String key = categoryKey(cat);
        String materialName = getString("categories." + key + (selected ? ".selected-material" : ".material"),
                defaultCategoryMaterial(cat, selected));
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            material = Material.BOOK;
        }
        String name = getString("categories." + key + ".name",
                (selected ? "&a&l" : "&f&l") + defaultCategoryName(cat));
        // The count is every available flag in the category, including ones the player cannot see
        // for lack of permission.
        int count = flags.availableFlags(cat).size();
        List<String> lore = new ArrayList<>();
        lore.add(getString("text.category-count", "&7{count} flags").replace("{count}", String.valueOf(count)));
        lore.add("");
        lore.add(selected
                ? getString("text.category-selected", "&eClick to show all flags")
                : getString("text.category-select", "&eClick to show only these"));
        // The trailing flag makes the selected tab glow.
        return createItem(material, name, lore, selected);
    }

    private ItemStack createGPFlagsItem() {
        // Odkaz na seznam vlajek samotn\u00E9ho GPFlags
        return createItem(
                Material.matchMaterial(getString("items.gpflags.material", "WRITABLE_BOOK")) != null
                        ? Material.matchMaterial(getString("items.gpflags.material", "WRITABLE_BOOK")) : Material.WRITABLE_BOOK,
                getString("items.gpflags.name", "&d&lGPFlags"),
                getStringList("items.gpflags.lore").isEmpty()
                        ? List.of("&7Open GPFlags' own flag list", "&7for this claim.", "",
                        "&eClick to open")
                        : getStringList("items.gpflags.lore"));
    }

    private ItemStack createResetItem() {
        // The armed state swaps both the text and the name and makes the bucket glow, so the
        // second click is visibly a confirmation.
        List<String> lore = resetArmed
                ? List.of(getString("text.reset-armed", "&cClick again to clear every flag on this claim"))
                : List.of(getString("text.reset", "&7Clear every flag set on this claim."), "",
                getString("text.reset-action", "&eClick to arm, click again to confirm"));
        return createItem(
                Material.matchMaterial(getString("items.reset-all.material", "LAVA_BUCKET")) != null
                        ? Material.matchMaterial(getString("items.reset-all.material", "LAVA_BUCKET")) : Material.LAVA_BUCKET,
                resetArmed ? getString("items.reset-all.armed-name", "&4&lConfirm Reset")
                        : getString("items.reset-all.name", "&c&lReset All Flags"),
                lore, resetArmed);
    }

    private ItemStack createFlagItem(ClaimFlag flag, Claim gpClaim) {
        // Source is looked up only for a real GriefPrevention claim; null means no value applies
        // from anywhere.
        String source = gpClaim != null ? flags.resolveSource(flag, gpClaim) : null;
        // Only a value stored on this claim itself makes the icon glow; inherited and default
        // values do not.
        boolean ownValue = "claim".equals(source);

        List<String> lore = new ArrayList<>();
        String stateColor;

        if (flag.isFilter()) {
            // Filter flags show mode and entries instead of a true or false state.
            ClaimFlagStore.FilterSetting setting = gpClaim != null ? flags.resolveFilter(flag, gpClaim) : null;
            if (setting != null) {
                stateColor = setting.mode() == ClaimFlag.FilterMode.WHITELIST ? "&a" : "&c";
                String mode = setting.mode() == ClaimFlag.FilterMode.WHITELIST
                        ? getString("states.whitelist", "&aWhitelist") : getString("states.blacklist", "&cBlacklist");
                lore.add(getString("text.current", "&8» &7Current: {value}").replace("{value}", mode));
                lore.add(getString("text.entries", "&8» &7Entries: &f{count}")
                        .replace("{count}", String.valueOf(setting.entries().size())));
                // At most six entries are listed; with nine entries the seventh pass sees listed
                // == 6 and adds "and 3 more", then stops.
                int listed = 0;
                for (String entry : setting.entries()) {
                    if (listed++ >= 6) {
                        lore.add(getString("text.entries-more", "&8   ...and {more} more")
                                .replace("{more}", String.valueOf(setting.entries().size() - 6)));
                        break;
                    }
                    lore.add("&8   - &f" + entry);
                }
            } else {
                stateColor = "&7";
                lore.add(getString("text.current", "&8» &7Current: {value}")
                        .replace("{value}", getString("states.unset", "&7Not set")));
            }
        } else {
            // Null, true and false map to grey unset, green allowed and red denied.
            Boolean value = gpClaim != null ? flags.resolve(flag, gpClaim) : null;
            String valueText = value == null ? getString("states.unset", "&7Not set")
                    : value ? getString("states.allowed", "&aAllowed") : getString("states.denied", "&cDenied");
            stateColor = value == null ? "&7" : value ? "&a" : "&c";
            lore.add(getString("text.current", "&8» &7Current: {value}").replace("{value}", valueText));
        }

        // A hint about where the value came from is added for parent, default and no source; a
        // value stored on the claim gets none.
        if ("parent".equals(source)) {
            lore.add(getString("text.from-parent", "&8   (inherited from the parent claim)"));
        } else if ("default".equals(source)) {
            lore.add(getString("text.from-default", "&8   (server default)"));
        } else if (source == null) {
            lore.add(getString("text.unset-hint", "&8   GriefPrevention and vanilla decide"));
        }

        lore.add("");
        // Descriptions are word-wrapped to 34 characters so long text fits the tooltip.
        for (String line : wrap(description(flag), 34)) {
            lore.add("&7" + line);
        }
        // The applies-to line is shown for every player flag and for two specific non-player
        // flags.
        if (flag.category() == ClaimFlag.Category.PLAYER
                || flag == ClaimFlag.BLOCK_TRAMP || flag == ClaimFlag.BLOCK_FERTILIZE) {
            lore.add("");
            lore.add(getString("text.applies-to", "&8Applies to: &7{who}").replace("{who}", appliesTo(flag)));
        }

        lore.add("");
        // Click hints need both edit rights and the flag's own permission, so an admin who sees a
        // flag only through the admin permission gets the no-edit line.
        if (canEdit && player.hasPermission(flag.permission())) {
            if (flag.isFilter()) {
                lore.add(getString("text.filter-edit", "&eLeft-click: &7edit entries"));
                lore.add(getString("text.filter-mode", "&eRight-click: &7switch whitelist/blacklist"));
                lore.add(getString("text.reset-flag", "&eQ / Shift-click: &7reset to default"));
            } else {
                lore.add(getString("text.allow", "&eLeft-click: &aAllow"));
                lore.add(getString("text.deny", "&eRight-click: &cDeny"));
                lore.add(getString("text.reset-flag", "&eQ / Shift-click: &7reset to default"));
            }
        } else {
            lore.add(getString("text.no-edit", "&8You can't change this flag"));
        }

        // The name colour is the state colour picked above, so the title alone shows the flag's
        // state.
        String name = getString("text.flag-name", "{color}&l{flag}")
                .replace("{color}", stateColor).replace("{flag}", flags.displayName(flag));
        return createFlagIcon(flag, name, lore, ownValue);
    }

    /** Vytv\u00E1\u0159\u00ED ikonu vlajky: hlava s texturou, nebo materi\u00E1l z configu, jinak v\u00FDchoz\u00ED ikona vlajky. */
    private ItemStack createFlagIcon(ClaimFlag flag, String name, List<String> lore, boolean glow) {
        // A configured material beats any head texture, including the flag's built-in one.
        String materialOverride = getString("flags." + flag.id() + ".material", null);
        String texture = getString("flags." + flag.id() + ".texture", flag.headTexture());
        // Materi\u00E1l nastaven\u00FD v configu m\u00E1 p\u0159ednost p\u0159ed texturou hlavy
        boolean customMaterial = materialOverride != null;
        if (!customMaterial && texture != null && !texture.isBlank()) {
            // Values starting with http or longer than 80 characters are used as given; shorter
            // ones are treated as a texture id and appended to the Minecraft texture server's base
            // path.
            String url = texture.startsWith("http") || texture.length() > 80
                    ? texture : "http://textures.minecraft.net/texture/" + texture;
            return restyleItem(createTexturedSkull(url), name, lore, glow);
        }
        Material material = materialOverride != null ? Material.matchMaterial(materialOverride) : null;
        // An invalid configured name, or a material that is not an item, falls back to the flag's
        // own icon.
        if (material == null || !material.isItem()) {
            material = flag.iconMaterial();
        }
        ItemStack item = createItem(material, name, lore, glow);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Hides every tooltip extra such as attributes and enchantments so only the flag lore
            // shows.
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Komu se vlajka vztahuje \u2013 podle \u00FArovn\u011B d\u016Fv\u011Bry, kterou vlajka vy\u017Eaduje. */
    private String appliesTo(ClaimFlag flag) {
        // The switch covers every trust level, so adding one fails to compile until a text is
        // added here.
        return switch (flag.trust()) {
            case NONE -> getString("text.who-everyone", "&feveryone in the claim");
            case ACCESS -> getString("text.who-access", "&fplayers without access trust");
            case CONTAINER -> getString("text.who-container", "&fplayers without container trust");
            case BUILD -> getString("text.who-build", "&fplayers without build trust");
        };
    }

    private String description(ClaimFlag flag) {
        // A per-flag config description overrides the built-in one.
        String configured = getString("flags." + flag.id() + ".description", null);
        return configured != null ? configured : flag.description();
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Raw slots count the top inventory from 0, matching the slot numbers used when drawing.
        int slot = event.getRawSlot();
        playClickSound();

        // Any click elsewhere cancels a pending reset so a later reset click must arm again.
        if (slot != resetSlot && resetArmed) {
            resetArmed = false;
        }

        // Slots are tested in this order, so if config gives two buttons the same slot the earlier
        // test wins.
        if (slot == backSlot) {
            manager.openClaimOptions(player, claim, claimId);
            return;
        }
        /* Z\u00E1lo\u017Eky kategori\u00ED. Kliknut\u00ED znovu na zvolenou z\u00E1lo\u017Eku zru\u0161\u00ED filtr. */

        if (slot == playerTabSlot || slot == entityTabSlot || slot == naturalTabSlot) {
            // Clicking the active tab opens a new menu with no filter; any tab click restarts at
            // page 0.
            ClaimFlag.Category clicked = slot == playerTabSlot ? ClaimFlag.Category.PLAYER
                    : slot == entityTabSlot ? ClaimFlag.Category.ENTITY : ClaimFlag.Category.NATURAL;
            manager.openGUI(player,
                    new FlagsGUI(manager, player, claim, claimId,
                            category == clicked ? null : clicked, 0));
            return;
        }
        // The slot only acts while the button is actually shown.
        if (slot == gpFlagsSlot && showGPFlagsButton()) {
            manager.openGPFlags(player, claim, claimId);
            return;
        }
        if (slot == prevSlot && page > 0) {
            page--;
            populate();
            return;
        }
        // No upper bound is checked here; populate() clamps an overflowing page back to the last
        // one.
        if (slot == nextSlot) {
            page++;
            populate();
            return;
        }
        // The same conditions that draw the button are rechecked, so stale clicks do nothing once
        // no flags are stored.
        if (slot == resetSlot && canEdit && plugin.getClaimFlagStore().countSet(claimId) > 0) {
            if (!resetArmed) {
                resetArmed = true;
                populate();
                return;
            }
            resetArmed = false;
            // Removes every flag stored for this claim and saves at once, then redraws without the
            // reset button.
            plugin.getClaimFlagStore().removeClaim(claimId);
            plugin.getClaimFlagStore().save();
            plugin.getMessages().send(player, "flags.reset-all", "{id}", claimId);
            populate();
            return;
        }

        // Klik na polo\u017Eku vlajky
        for (int i = 0; i < flagSlots.length; i++) {
            if (flagSlots[i] == slot) {
                int index = page * flagSlots.length + i;
                // Empty slots on the last page fall outside shown and are ignored.
                if (index < shown.size()) {
                    handleFlagClick(event, shown.get(index));
                }
                break;
            }
        }
    }

    private void handleFlagClick(InventoryClickEvent event, ClaimFlag flag) {
        // Rights are rechecked at click time since the hint lines only describe them.
        if (!canEdit) {
            plugin.getMessages().send(player, "flags.not-owner");
            return;
        }
        if (!player.hasPermission(flag.permission())) {
            plugin.getMessages().send(player, "flags.no-permission-flag", "{flag}", flags.displayName(flag));
            return;
        }

        ClickType click = event.getClick();
        // Q, Ctrl+Q and any shift-click count as reset, and reset is tested first so shift-left
        // never allows.
        boolean reset = click == ClickType.DROP || click == ClickType.CONTROL_DROP || event.isShiftClick();
        ClaimFlagStore store = plugin.getClaimFlagStore();

        if (flag.isFilter()) {
            if (reset) {
                // A null setting removes the filter so the flag becomes unset.
                store.setFilter(claimId, flag, null);
                store.save();
                plugin.getMessages().send(player, "flags.reset", "{flag}", flags.displayName(flag));
                populate();
            } else if (event.isRightClick()) {
                ClaimFlagStore.FilterSetting current = store.getFilter(claimId, flag);
                // When no filter is stored, the first right-click stores the flag's default mode
                // with an empty list instead of toggling.
                ClaimFlag.FilterMode next = current == null ? flag.defaultFilterMode()
                        : current.mode() == ClaimFlag.FilterMode.WHITELIST
                        ? ClaimFlag.FilterMode.BLACKLIST : ClaimFlag.FilterMode.WHITELIST;
                // P\u0159epnut\u00ED m\u00F3du nema\u017Ee seznam
                store.setFilter(claimId, flag, new ClaimFlagStore.FilterSetting(next,
                        current == null ? Set.of() : current.entries()));
                store.save();
                plugin.getMessages().send(player, "flags.filter-mode", "{flag}", flags.displayName(flag),
                        "{mode}", next == ClaimFlag.FilterMode.WHITELIST ? "whitelist" : "blacklist");
                populate();
            } else if (event.isLeftClick()) {
                // Any other click type on a filter flag does nothing.
                promptFilterEntries(flag);
            }
            return;
        }

        // Left allows, right denies; a middle or other click yields null with no reset and is
        // ignored below.
        Boolean value = reset ? null : event.isLeftClick() ? Boolean.TRUE : event.isRightClick() ? Boolean.FALSE : null;
        if (!reset && value == null) {
            return;
        }
        // A null value clears the stored flag; every change is saved immediately.
        store.set(claimId, flag, value);
        store.save();
        if (value == null) {
            plugin.getMessages().send(player, "flags.reset", "{flag}", flags.displayName(flag));
        } else {
            plugin.getMessages().send(player, "flags.toggled", "{flag}", flags.displayName(flag),
                    "{state}", value ? plugin.getMessages().getRaw("flags.state-allowed")
                            : plugin.getMessages().getRaw("flags.state-denied"));
        }
        populate();
    }

    /** Zav\u0159e GUI a hr\u00E1\u010D uprav\u00ED seznam v chatu; \u201Eclear\u201C seznam vyma\u017Ee, \u201E-\u201C p\u0159ed polo\u017Ekou ji odebere. */
    private void promptFilterEntries(ClaimFlag flag) {
        // The current view is captured before closing so both prompt outcomes reopen the same
        // category and page.
        ClaimFlag.Category returnCategory = category;
        int returnPage = page;
        player.closeInventory();
        // The first callback handles the typed line and the second runs when the prompt ends
        // without input; each opens a new FlagsGUI, which also recomputes canEdit.
        plugin.getChatPromptManager().begin(player, "flags.filter-prompt",
                new String[]{"{flag}", flags.displayName(flag), "{kind}", filterKindName(flag)},
                input -> {
                    ClaimFlagStore store = plugin.getClaimFlagStore();
                    // The store is read when the answer arrives, not when the prompt started, so
                    // changes made meanwhile are kept.
                    ClaimFlagStore.FilterSetting current = store.getFilter(claimId, flag);
                    ClaimFlag.FilterMode mode = current != null ? current.mode() : flag.defaultFilterMode();
                    // A LinkedHashSet drops duplicates and keeps entries in insertion order.
                    Set<String> entries = new LinkedHashSet<>(
                            current != null ? current.entries() : Set.<String>of());
                    List<String> rejected = new ArrayList<>();

                    // Only the whole word clear, in any case, empties the list.
                    if (input.equalsIgnoreCase("clear")) {
                        entries.clear();
                    } else {
                        // Tokens are split on commas and whitespace; a leading minus removes the
                        // entry: "stone, -dirt" adds stone and removes dirt.
                        for (String token : input.split("[,\\s]+")) {
                            if (token.isBlank()) {
                                continue;
                            }
                            boolean remove = token.startsWith("-");
                            String normalized = normalizeEntry(flag, remove ? token.substring(1) : token);
                            // Tokens that fail normalization are collected for a warning while the
                            // valid ones are still applied.
                            if (normalized == null) {
                                rejected.add(token);
                            } else if (remove) {
                                entries.remove(normalized);
                            } else {
                                entries.add(normalized);
                            }
                        }
                    }

                    // The setting is stored even when the list ends up empty, keeping the mode
                    // rather than unsetting the flag.
                    store.setFilter(claimId, flag, new ClaimFlagStore.FilterSetting(mode, entries));
                    store.save();
                    if (!rejected.isEmpty()) {
                        plugin.getMessages().send(player, "flags.filter-rejected",
                                "{entries}", String.join(", ", rejected));
                    }
                    plugin.getMessages().send(player, "flags.filter-updated",
                            "{flag}", flags.displayName(flag), "{count}", String.valueOf(entries.size()));
                    manager.openGUI(player,
                            new FlagsGUI(manager, player, claim, claimId, returnCategory, returnPage));
                },
                () -> manager.openGUI(player,
                        new FlagsGUI(manager, player, claim, claimId, returnCategory, returnPage)));
    }

    private String filterKindName(ClaimFlag flag) {
        // Names the kind of entry in the prompt; other filter types get the generic word.
        return switch (flag.filter()) {
            case MATERIAL -> "block names (e.g. crafting_table)";
            case ENTITY_TYPE -> "mob names (e.g. horse)";
            case COMMAND -> "commands (e.g. home)";
            case DAMAGE_CAUSE -> "damage causes (e.g. fall)";
            default -> "entries";
        };
    }

    /**
     * Normalizuje zadan\u00FD z\u00E1znam pro dan\u00FD typ seznamu; nezn\u00E1m\u00FD nebo pr\u00E1zdn\u00FD z\u00E1znam vr\u00E1t\u00ED jako null.
     */
    static String normalizeEntry(ClaimFlag flag, String raw) {
        // Lower-cases, then strips a leading slash and then a minecraft: prefix:
        // "Minecraft:Crafting_Table" becomes crafting_table before lookup.
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("/")) {
            value = value.substring(1);
        }
        if (value.startsWith("minecraft:")) {
            value = value.substring("minecraft:".length());
        }
        if (value.isEmpty()) {
            return null;
        }
        return switch (flag.filter()) {
            case MATERIAL -> {
                Material material = Material.matchMaterial(value);
                // Only materials that are blocks are accepted, stored as the lower-case enum name.
                yield material != null && material.isBlock() ? material.name().toLowerCase(Locale.ROOT) : null;
            }
            case ENTITY_TYPE -> {
                // Entity types must match an enum name exactly apart from case; no partial
                // matches.
                for (EntityType type : EntityType.values()) {
                    if (type.name().equalsIgnoreCase(value)) {
                        yield type.name().toLowerCase(Locale.ROOT);
                    }
                }
                yield null;
            }
            case COMMAND -> {
                // /minecraft:home arg -> home
                String label = value.split(" ", 2)[0];
                int namespace = label.indexOf(':');
                yield namespace >= 0 ? label.substring(namespace + 1) : label;
            }
            case DAMAGE_CAUSE -> {
                // Damage causes use the same exact, case-insensitive enum-name match as entity
                // types.
                for (EntityDamageEvent.DamageCause cause : EntityDamageEvent.DamageCause.values()) {
                    if (cause.name().equalsIgnoreCase(value)) {
                        yield cause.name().toLowerCase(Locale.ROOT);
                    }
                }
                yield null;
            }
            // Any other filter type rejects every entry.
            default -> null;
        };
    }

    /** Tla\u010D\u00EDtko GPFlags se uk\u00E1\u017Ee jen s p\u0159\u00EDtomn\u00FDm GPFlags, zapnut\u00FDm v configu a s p\u0159\u00EDstupem hr\u00E1\u010De. */
    private boolean showGPFlagsButton() {
        // The config flag defaults to true, so the button appears whenever GPFlags is present and
        // ClaimFlagsGUI grants access.
        return GPFlagsBridge.isAvailable()
                && plugin.getConfigManager().getConfig().getBoolean("claim-flags.show-gpflags-button", true)
                && ClaimFlagsGUI.canAccess(player, claim, gp);
    }

    private Claim gpClaim() {
        // Returns null for anything that is not a GriefPrevention Claim, which makes every flag
        // item render as unset.
        return claim instanceof Claim gpClaim ? gpClaim : null;
    }

    private String claimName() {
        // Falls back to Claim # and the id when no custom name is stored.
        return plugin.getClaimDataStore().getCustomName(claimId).orElse("Claim #" + claimId);
    }

    private static String categoryKey(ClaimFlag.Category category) {
        return switch (category) {
            case PLAYER -> "player";
            case ENTITY -> "entity";
            case NATURAL -> "natural";
        };
    }

    private static String defaultCategoryName(ClaimFlag.Category category) {
        return switch (category) {
            case PLAYER -> "Player";
            case ENTITY -> "Mobs & Entities";
            case NATURAL -> "Environment";
        };
    }

    private static String defaultCategoryMaterial(ClaimFlag.Category category, boolean selected) {
        return switch (category) {
            case PLAYER -> selected ? "PLAYER_HEAD" : "SKELETON_SKULL";
            case ENTITY -> selected ? "CREEPER_SPAWN_EGG" : "EGG";
            case NATURAL -> selected ? "OAK_SAPLING" : "DEAD_BUSH";
        };
    }

    private static String stripColor(String text) {
        // Removes & or § colour and format codes, including the x hex marker, for sorting; null
        // becomes an empty string.
        return text == null ? "" : text.replaceAll("(?i)[&§][0-9a-fk-orx]", "");
    }

    /**
     * Greedy word wrap: with a 30-character line and a 5-letter word, 30 + 5 + 1 = 36 > 34 starts
     * a new line, and a single word longer than the width stays whole on its own line.
     */
    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && line.length() + word.length() + 1 > width) {
                lines.add(line.toString());
                line = new StringBuilder();
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }
}
