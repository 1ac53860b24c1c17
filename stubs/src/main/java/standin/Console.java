// Stand-in server console (not part of the Bukkit API): the commands a person types to drive the server.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSignOpenEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Reads console lines ("join Alice", "cmd Alice claim flags", ...) and runs them against the server.
 * Commands come from one static registry: the built-in ones below, and those other stand-ins add with
 * {@link #register}. After every command the tasks due now run (see "tick").
 */
public final class Console {

    /** A console command: its usage line and what it does with the words after its name. */
    private record Entry(String usage, BiConsumer<Console, String[]> handler) {
    }

    private static final Map<String, Entry> COMMANDS = new LinkedHashMap<>();

    static {
        register("help", "help - lists the console commands", (c, a) -> c.help());
        register("join", "join <player> - the player joins (at the spawn of \"world\" the first time)",
                (c, a) -> c.server.join(c.arg(a, 0, "player")));
        register("quit", "quit <player> - the player leaves", (c, a) -> c.server.quit(c.arg(a, 0, "player")));
        register("op", "op <player> - makes a known player an operator", (c, a) -> c.setOp(a, true));
        register("deop", "deop <player> - takes operator status away", (c, a) -> c.setOp(a, false));
        register("perm", "perm <player> <node> <true|false|unset> - sets a permission on a known player",
                Console::perm);
        register("cmd", "cmd <player> <command line> - the player types a command (slash optional)",
                Console::playerCommand);
        register("console", "console <command line> - the console runs a command", Console::consoleCommand);
        register("chat", "chat <player> <message> - the player chats", Console::chat);
        register("inv", "inv <player> - shows the player's open inventory (or own inventory)", Console::inventory);
        register("click", "click <player> <raw slot> [left|right|shift|shift_right|middle|drop|ctrl_drop|double"
                + "|number <0-8>] - clicks a slot of the open inventory (-999: outside); an uncancelled shift-click moves"
                + " the stack into the other inventory", Console::click);
        register("close", "close <player> - closes the player's open inventory",
                (c, a) -> c.player(c.arg(a, 0, "player")).closeInventory());
        register("tp", "tp <player> <world> <x> <y> <z> - teleports the player", Console::teleport);
        register("place", "place <player> <x> <y> <z> <MATERIAL> [age] - the player places a block",
                Console::place);
        register("break", "break <player> <x> <y> <z> - the player breaks a block", Console::breakBlock);
        register("rclick", "rclick <player> <x> <y> <z> | rclick <player> air - right click with the held item",
                (c, a) -> c.interact(a, Action.RIGHT_CLICK_BLOCK));
        register("lclick", "lclick <player> <x> <y> <z> | lclick <player> air - left click with the held item",
                (c, a) -> c.interact(a, Action.LEFT_CLICK_BLOCK));
        register("step", "step <player> <x> <y> <z> - the player steps on a block (plate, farmland, ...)",
                (c, a) -> c.interact(a, Action.PHYSICAL));
        register("sign", "sign <player> <x> <y> <z> <line1>|<line2>|<line3>|<line4> - the player writes a sign",
                Console::sign);
        register("signinput", "signinput <player> <line1>|<line2>|<line3>|<line4> - the player types into the"
                + " sign editor they have open and closes it", Console::signInput);
        register("block", "block <x> <y> <z> [world] - shows a block (sign lines, container items, data)",
                Console::showBlock);
        register("give", "give <player> <MATERIAL> [amount] - puts items into the player's inventory", Console::give);
        register("hold", "hold <player> <MATERIAL|air> [amount] - puts items into the player's hand", Console::hold);
        register("xp", "xp <player> [levels] - adds the levels (negative takes), then shows the level and points",
                Console::xp);
        register("sneak", "sneak <player> <true|false> - the player starts or stops sneaking",
                (c, a) -> c.player(c.arg(a, 0, "player")).setSneaking(Boolean.parseBoolean(c.arg(a, 1, "true|false"))));
        register("tick", "tick [n] - advances n ticks (default 1), running tasks as they fall due; after every"
                + " console command the tasks due now (runTask, async tasks) run anyway", Console::tick);
        register("plugins", "plugins - lists the plug-ins", Console::plugins);
        register("stop", "stop - disables the plug-ins and stops the server", (c, a) -> c.stop());
        // Commands that fire the other Bukkit events (bucket, attack, spawn, explode).
        EventCommands.registerAll();
        // Commands that enable the Dynmap and BlueMap stand-ins and list their markers.
        MapCommands.registerAll();
    }

    private final Server server;
    private boolean stopped;

    /** A console for the server; the server's output goes to {@code out} from now on. */
    public Console(Server server, PrintStream out) {
        this.server = server;
        server.setOutput(out);
    }

    /**
     * Adds a console command (replacing one of the same name). The handler gets the console and the
     * words after the command name; it prints with {@link #println} and reports bad input by throwing
     * an IllegalArgumentException, whose message is printed.
     */
    public static synchronized void register(String name, String usage, BiConsumer<Console, String[]> handler) {
        COMMANDS.put(name.toLowerCase(Locale.ROOT), new Entry(usage, handler));
    }

    public Server getServer() {
        return server;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void println(String line) {
        server.println(line);
    }

    /**
     * Runs one console line, then the tasks due now. Empty lines and lines starting with '#' are
     * skipped. Errors are printed as "! message".
     */
    public void execute(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#") || stopped) {
            return;
        }
        String[] words = trimmed.split("\\s+");
        Entry entry;
        synchronized (Console.class) {
            entry = COMMANDS.get(words[0].toLowerCase(Locale.ROOT));
        }
        if (entry == null) {
            println("! Unknown console command '" + words[0] + "'. Type help.");
            return;
        }
        try {
            entry.handler().accept(this, Arrays.copyOfRange(words, 1, words.length));
        } catch (IllegalArgumentException | IllegalStateException e) {
            println("! " + e.getMessage());
        } catch (RuntimeException e) {
            println("! " + e);
            server.printStackTrace(e);
        }
        if (!stopped) {
            // Tasks due now, such as those from runTask, run here right after the command, whereas
            // a real server runs them on its next tick.
            server.runDueTasks();
        }
    }

    /** Runs lines until "stop" or the end of the input; with {@code echo} each line is printed first. */
    public void run(BufferedReader in, boolean echo) throws IOException {
        String line;
        while (!stopped && (line = in.readLine()) != null) {
            if (echo && !line.isBlank()) {
                println("> " + line.trim());
            }
            execute(line);
        }
    }

    // ------------------------------------------------------------------ helpers for handlers

    /** The online player of this name; an IllegalArgumentException when there is none. */
    public Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No online player " + name);
        }
        return player;
    }

    /** The player of this name who has joined at some time; an IllegalArgumentException otherwise. */
    public Player knownPlayer(String name) {
        Player player = server.knownPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " has never joined");
        }
        return player;
    }

    /** The word at the index; an IllegalArgumentException naming {@code what} when it is missing. */
    public String arg(String[] args, int index, String what) {
        if (index >= args.length) {
            throw new IllegalArgumentException("Missing " + what);
        }
        return args[index];
    }

    /** The words from the index on, joined by spaces. */
    public String rest(String[] args, int from, String what) {
        arg(args, from, what);
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    public int intArg(String[] args, int index, String what) {
        String value = arg(args, index, what);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(what + " must be a whole number: " + value);
        }
    }

    /** The material with this name (any case); an IllegalArgumentException when unknown. */
    public Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
        return material;
    }

    /** The block at the words x y z from the index, in the world. */
    public Block block(World world, String[] args, int index) {
        return world.getBlockAt(intArg(args, index, "x"), intArg(args, index + 1, "y"), intArg(args, index + 2, "z"));
    }

    /** "world 1 64 -3". */
    public static String where(Block block) {
        return block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ();
    }

    /** An item as one line: MATERIAL [xN] "name" lore: a | b [glow] (text without colour codes). */
    public static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) {
            text.append(" x").append(item.getAmount());
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(Text.strip(meta.getDisplayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            List<String> lore = meta.getLore().stream().map(Text::strip).toList();
            text.append(" lore: ").append(String.join(" | ", lore));
        }
        if (meta != null && meta.hasEnchants()) {
            text.append(" [glow]");
        }
        return text.toString();
    }

    // ------------------------------------------------------------------ built-in commands

    private void help() {
        List<String> usages;
        synchronized (Console.class) {
            usages = COMMANDS.values().stream().map(Entry::usage).toList();
        }
        println("Console commands:");
        usages.forEach(u -> println("  " + u));
    }

    private void setOp(String[] args, boolean op) {
        Player player = knownPlayer(arg(args, 0, "player"));
        player.setOp(op);
        println(op ? "Made " + player.getName() + " a server operator"
                : player.getName() + " is no longer an operator");
    }

    private static void perm(Console c, String[] args) {
        Player player = c.knownPlayer(c.arg(args, 0, "player"));
        String node = c.arg(args, 1, "permission");
        String value = c.arg(args, 2, "true|false|unset").toLowerCase(Locale.ROOT);
        switch (value) {
            case "true", "false" -> player.setPermission(node, Boolean.parseBoolean(value));
            case "unset" -> player.setPermission(node, null);
            default -> throw new IllegalArgumentException("Value must be true, false or unset: " + value);
        }
        c.println(player.getName() + ": " + node + " = " + value);
    }

    private static void playerCommand(Console c, String[] args) {
        Player player = c.player(c.arg(args, 0, "player"));
        if (!c.server.playerCommand(player, c.rest(args, 1, "command"))) {
            c.println("(command cancelled)");
        }
    }

    private static void consoleCommand(Console c, String[] args) {
        String line = c.rest(args, 0, "command");
        c.server.dispatchCommand(c.server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
    }

    private static void chat(Console c, String[] args) {
        Player player = c.player(c.arg(args, 0, "player"));
        if (!c.server.playerChat(player, c.rest(args, 1, "message"))) {
            c.println("(chat cancelled)");
        }
    }

    private static void inventory(Console c, String[] args) {
        Player player = c.player(c.arg(args, 0, "player"));
        InventoryView view = player.getOpenInventory();
        Inventory shown = view.getType() == InventoryType.CRAFTING ? player.getInventory() : view.getTopInventory();
        if (shown == player.getInventory()) {
            c.println(player.getName() + "'s own inventory (slots 0-8: hotbar, held: "
                    + player.getInventory().getHeldItemSlot() + ")");
        } else {
            c.println(player.getName() + " sees \"" + Text.strip(view.getTitle()) + "\" (" + shown.getSize()
                    + " slots)");
        }
        Map<Material, List<Integer>> fillers = new LinkedHashMap<>();
        for (int slot = 0; slot < shown.getSize(); slot++) {
            ItemStack item = shown.getItem(slot);
            if (item == null) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            boolean filler = meta != null && !meta.hasLore() && !meta.hasEnchants()
                    && (!meta.hasDisplayName() || Text.strip(meta.getDisplayName()).isBlank())
                    && item.getType().name().endsWith("_PANE");
            if (filler) {
                fillers.computeIfAbsent(item.getType(), m -> new ArrayList<>()).add(slot);
            } else {
                c.println("slot " + slot + ": " + describe(item));
            }
        }
        fillers.forEach((material, slots) -> c.println("fillers: " + material + " at " + ranges(slots)));
    }

    /** "1-3, 5, 7-8". */
    private static String ranges(List<Integer> slots) {
        List<String> parts = new ArrayList<>();
        int start = slots.get(0);
        int end = start;
        for (int i = 1; i <= slots.size(); i++) {
            if (i < slots.size() && slots.get(i) == end + 1) {
                end = slots.get(i);
                continue;
            }
            parts.add(start == end ? String.valueOf(start) : start + "-" + end);
            if (i < slots.size()) {
                start = slots.get(i);
                end = start;
            }
        }
        return String.join(", ", parts);
    }

    private static void click(Console c, String[] args) {
        Player player = c.player(c.arg(args, 0, "player"));
        int rawSlot = c.intArg(args, 1, "slot");
        String kind = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "left";
        int hotbar = -1;
        ClickType type = switch (kind) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift", "shift_left" -> ClickType.SHIFT_LEFT;
            case "shift_right" -> ClickType.SHIFT_RIGHT;
            case "middle" -> ClickType.MIDDLE;
            case "drop" -> ClickType.DROP;
            case "ctrl_drop", "control_drop" -> ClickType.CONTROL_DROP;
            case "double" -> ClickType.DOUBLE_CLICK;
            case "number" -> ClickType.NUMBER_KEY;
            default -> throw new IllegalArgumentException("Unknown click type " + kind);
        };
        if (type == ClickType.NUMBER_KEY) {
            hotbar = args.length > 3 ? c.intArg(args, 3, "number key") : 0;
        }
        InventoryView view = player.getOpenInventory();
        if (rawSlot != InventoryView.OUTSIDE && (rawSlot < 0 || rawSlot >= view.countSlots())) {
            throw new IllegalArgumentException("Slot " + rawSlot + " is not in the open view (0-"
                    + (view.countSlots() - 1) + " or -999)");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type, hotbar);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            c.println("(click not cancelled)");
            ItemStack item = view.getItem(rawSlot);
            if (event.isShiftClick() && item != null && view.getType() != InventoryType.CRAFTING) {
                // As in the game, the stack moves into the other inventory of an open view, as far as it fits.
                Inventory other = view.getInventory(rawSlot) == view.getTopInventory() ? view.getBottomInventory()
                        : view.getTopInventory();
                // Only an allowed shift-click changes slots here; every other click type leaves
                // the view as it was, unlike the game, where a left or right click also picks up
                // or puts down items.
                view.setItem(rawSlot, other.addItem(item).get(0));
            }
        }
    }

    private static void teleport(Console c, String[] args) {
        Player player = c.player(c.arg(args, 0, "player"));
        World world = Bukkit.getWorld(c.arg(args, 1, "world"));
        if (world == null) {
            throw new IllegalArgumentException("No world " + args[1]);
        }
        Location to = new Location(world, num(c, args, 2, "x"), num(c, args, 3, "y"), num(c, args, 4, "z"));
        player.teleport(to);
        c.println("Teleported " + player.getName() + " to " + world.getName() + " " + to.getX() + " " + to.getY() + " "
                + to.getZ());
    }

    private static double num(Console c, String[] args, int index, String what) {
        String value = c.arg(args, index, what);
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(what + " must be a number: " + value);
        }
    }

    /** The block is set first and restored when the BlockPlaceEvent is cancelled, as on a real server. */
    private static void place(Console c, String[] args) {
        Player player = c.player(c.arg(args, 0, "player"));
        Block block = c.block(player.getWorld(), args, 1);
        Material material = c.material(c.arg(args, 4, "material"));
        if (!material.isBlock()) {
            throw new IllegalArgumentException(material + " is not a block");
        }
        BlockData data = material.createBlockData();
        if (args.length > 5) {
            if (!(data instanceof Ageable ageable)) {
                throw new IllegalArgumentException(material + " has no age");
            }
            ageable.setAge(c.intArg(args, 5, "age"));
        }
        BlockState replaced = block.getState();
        block.setType(material);
        block.setBlockData(data);
        ItemStack held = player.getInventory().getItemInMainHand();
        ItemStack inHand = held.getType() == material ? held
                : new ItemStack(material.isItem() ? material : Material.AIR);
        // The block placed against is always the one below and the hand is always the main hand
        // here, whereas a real server passes the block the player clicked and the hand that held
        // the item.
        BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), inHand, player,
                true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !event.canBuild()) {
            replaced.update(true, false);
            c.println("[place] cancelled");
        } else {
            // The held item is not used up here, unlike a real server, which takes one from a
            // survival player's hand after an allowed placement.
            c.println("[place] " + where(block) + " is now " + material);
            // As on a real server, placing a sign opens its editor unless a plug-in cancels that.
            if (block.getState() instanceof Sign sign) {
                PlayerSignOpenEvent open = new PlayerSignOpenEvent(player, sign);
                Bukkit.getPluginManager().callEvent(open);
                if (!open.isCancelled()) {
                    player.openSign(sign);
                }
            }
        }
    }

    private static void breakBlock(Console c, String[] args) {
        Player player = c.player(c.arg(args, 0, "player"));
        Block block = c.block(player.getWorld(), args, 1);
        if (block.getType().isAir()) {
            throw new IllegalArgumentException("There is no block at " + where(block));
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            c.println("[break] cancelled");
        } else {
            Material was = block.getType();
            // The block just turns to air here, with no drops or experience, whereas a real server
            // drops the block's items for a survival player once the event is allowed.
            block.setType(Material.AIR);
            c.println("[break] " + was + " at " + where(block) + " broken");
        }
    }

    /**
     * Fires a PlayerInteractEvent with the held item. A right click on a container whose block use is
     * not denied opens the container's inventory.
     */
    private void interact(String[] args, Action action) {
        Player player = player(arg(args, 0, "player"));
        boolean air = args.length > 1 && args[1].equalsIgnoreCase("air") && action != Action.PHYSICAL;
        Action used = !air ? action
                : action == Action.RIGHT_CLICK_BLOCK ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR;
        Block block = air ? null : block(player.getWorld(), args, 1);
        ItemStack held = player.getInventory().getItemInMainHand();
        ItemStack item = held.getType().isAir() ? null : held;
        // The clicked face is always UP here, whatever the player aimed at, whereas a real client
        // reports the face it actually clicked.
        PlayerInteractEvent event = new PlayerInteractEvent(player, used, item, block,
                block == null ? null : BlockFace.UP, used == Action.PHYSICAL ? null : EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        println("[" + used.name().toLowerCase(Locale.ROOT) + "] block use: " + event.useInteractedBlock()
                + ", item use: " + event.useItemInHand());
        if (used == Action.RIGHT_CLICK_BLOCK && event.useInteractedBlock() != Event.Result.DENY
                && block.getState() instanceof Container container) {
            player.openInventory(container.getInventory());
            println(player.getName() + " opened " + container.getType() + " at " + where(block));
        }
    }

    private static void sign(Console c, String[] args) {
        Player player = c.player(c.arg(args, 0, "player"));
        writeSign(c, player, c.block(player.getWorld(), args, 1), args, 4);
    }

    private static void signInput(Console c, String[] args) {
        Player player = c.player(c.arg(args, 0, "player"));
        Block block = player.takeOpenSign();
        if (block == null) {
            throw new IllegalArgumentException(player.getName() + " has no sign editor open");
        }
        writeSign(c, player, block, args, 1);
    }

    /** The player writes the lines (the words from {@code from} on, split at '|') on the sign. */
    private static void writeSign(Console c, Player player, Block block, String[] args, int from) {
        if (!(block.getState() instanceof Sign)) {
            throw new IllegalArgumentException("There is no sign at " + where(block));
        }
        String[] typed = args.length > from ? c.rest(args, from, "lines").split("\\|", -1) : new String[0];
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) {
            lines[i] = i < typed.length ? typed[i].trim() : "";
        }
        // Only the front side is ever written here, while a real server fires this event with
        // whichever side the player is editing, front or back.
        SignChangeEvent event = new SignChangeEvent(block, player, lines, Side.FRONT);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            c.println("[sign] cancelled");
            return;
        }
        Sign sign = (Sign) block.getState();
        for (int i = 0; i < 4; i++) {
            sign.getSide(Side.FRONT).setLine(i, event.getLine(i));
        }
        sign.update();
        c.println("[sign] " + where(block) + ": " + String.join(" | ",
                Arrays.stream(sign.getSide(Side.FRONT).getLines()).map(Text::strip).toList()));
    }

    private static void showBlock(Console c, String[] args) {
        World world = args.length > 3 ? Bukkit.getWorld(args[3]) : Bukkit.getWorld("world");
        if (world == null) {
            throw new IllegalArgumentException("No world " + args[3]);
        }
        Block block = c.block(world, args, 0);
        BlockData data = block.getBlockData();
        c.println(where(block) + ": " + block.getType()
                + (data instanceof Ageable a ? " (age " + a.getAge() + "/" + a.getMaximumAge() + ")" : ""));
        BlockState state = block.getState();
        if (state instanceof Sign sign) {
            for (Side side : Side.values()) {
                c.println("  " + side.name().toLowerCase(Locale.ROOT) + ": " + String.join(" | ",
                        Arrays.stream(sign.getSide(side).getLines()).map(Text::strip).toList()));
            }
            if (sign.isWaxed()) {
                c.println("  waxed");
            }
        }
        if (state instanceof TileState tile && !tile.getPersistentDataContainer().isEmpty()) {
            c.println("  data: " + tile.getPersistentDataContainer().getKeys());
        }
        if (state instanceof Container container) {
            Inventory inventory = container.getInventory();
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                if (inventory.getItem(slot) != null) {
                    c.println("  slot " + slot + ": " + describe(inventory.getItem(slot)));
                }
            }
        }
    }

    private static void give(Console c, String[] args) {
        Player player = c.player(c.arg(args, 0, "player"));
        Material material = c.material(c.arg(args, 1, "material"));
        int amount = args.length > 2 ? c.intArg(args, 2, "amount") : 1;
        Map<Integer, ItemStack> left = player.getInventory().addItem(new ItemStack(material, amount));
        c.println("Gave " + amount + " " + material + " to " + player.getName()
                + (left.isEmpty() ? "" : " (" + left.get(0).getAmount() + " did not fit)"));
    }

    private static void hold(Console c, String[] args) {
        Player player = c.player(c.arg(args, 0, "player"));
        Material material = c.material(c.arg(args, 1, "material"));
        int amount = args.length > 2 ? c.intArg(args, 2, "amount") : 1;
        player.getInventory().setItemInMainHand(material.isAir() ? null : new ItemStack(material, amount));
        c.println(player.getName() + " holds " + (material.isAir() ? "nothing" : amount + " " + material));
    }

    private static void xp(Console c, String[] args) {
        Player player = c.knownPlayer(c.arg(args, 0, "player"));
        if (args.length > 1) {
            player.setLevel(Math.max(0, player.getLevel() + c.intArg(args, 1, "levels")));
        }
        c.println(player.getName() + " has level " + player.getLevel() + " (" + player.getTotalExperience() + " points)");
    }

    private static void tick(Console c, String[] args) {
        int ticks = args.length > 0 ? c.intArg(args, 0, "ticks") : 1;
        c.server.tick(ticks);
        c.println("Tick " + c.server.getScheduler().getCurrentTick());
    }

    private static void plugins(Console c, String[] args) {
        Plugin[] plugins = c.server.getPluginManager().getPlugins();
        c.println("Plugins (" + plugins.length + "): " + String.join(", ", Arrays.stream(plugins)
                .map(p -> p.getName() + (p.isEnabled() ? "" : " (disabled)")).toList()));
    }

    private void stop() {
        server.shutdown();
        stopped = true;
    }
}
