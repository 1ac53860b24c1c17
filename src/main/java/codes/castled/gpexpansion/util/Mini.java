package codes.castled.gpexpansion.util;

import codes.castled.gpexpansion.libs.kyori.adventure.text.Component;
import codes.castled.gpexpansion.libs.kyori.adventure.text.ComponentLike;
import codes.castled.gpexpansion.libs.kyori.adventure.text.KeybindComponent;
import codes.castled.gpexpansion.libs.kyori.adventure.text.TranslatableComponent;
import codes.castled.gpexpansion.libs.kyori.adventure.text.TranslationArgument;
import codes.castled.gpexpansion.libs.kyori.adventure.text.event.ClickEvent;
import codes.castled.gpexpansion.libs.kyori.adventure.text.event.HoverEvent;
import codes.castled.gpexpansion.libs.kyori.adventure.text.format.Style;
import codes.castled.gpexpansion.libs.kyori.adventure.text.format.TextColor;
import codes.castled.gpexpansion.libs.kyori.adventure.text.format.TextDecoration;
import codes.castled.gpexpansion.libs.kyori.adventure.text.minimessage.MiniMessage;
import codes.castled.gpexpansion.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import codes.castled.gpexpansion.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import codes.castled.gpexpansion.platform.PlatformDetection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The single (cached) MiniMessage / Adventure helper for the plugin.
 *
 * <p>Cross-platform (Spigot + Paper) {@link #send} with three delivery
 * paths, tried in order:
 *   1. Paper modern  — {@code Audience.sendMessage(Component)} via reflection
 *      on the server's own Adventure classes (not used on SPIGOT).
 *   2. BungeeCord fallback — BungeeCord chat components converted from the
 *      full Adventure component tree so hex colors, decorations, click events
 *      and hover events are preserved (not used for the console).
 *   3. Legacy {@code sendMessage(String)} (§-formatted) — last resort.
 *
 * <p>Callers pass an Adventure {@link Component} (or anything implementing
 * {@link ComponentLike}).
 */
public final class Mini {

    /**
     * Shared, reusable MiniMessage instance for every parse and serialize in this class.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * "&"-based legacy format with hex in the "&#rrggbb" form, for example "&#ff5555Hi".
     */
    private static final LegacyComponentSerializer LEGACY_AMP =
            LegacyComponentSerializer.builder()
                    .character('&')
                    .hexColors()
                    .build();

    // Section-mark serializer used by the sign / item helpers. Round-trips
    // §-strings and §x§r§r§g§g§b§b hex.
    private static final LegacyComponentSerializer LEGACY_SECTION =
            LegacyComponentSerializer.builder()
                    .character(LegacyComponentSerializer.SECTION_CHAR)
                    .hexColors()
                    .useUnusualXRepeatedCharacterHexFormat()
                    .build();

    // ─── Paper modern Adventure reflection ───────────────────────────────────
    // Only resolved when the platform is not SPIGOT.

    private static final String SERVER_ADVENTURE_PKG =
            String.join(".", "net", "kyori", "adventure");

    /**
     * Double-checked flag. The handles below are plain fields. They are written inside the lock
     * before this volatile is set in the finally block, so a reader that sees true also sees them.
     */
    private static volatile boolean paperBridgeProbed;
    private static boolean paperBridgeAvailable;
    private static Object   paperMiniMessage;
    private static Method   paperMiniDeserialize;
    private static Method   paperMiniSerialize;
    private static Class<?> paperComponentClass;
    private static Method   paperAudienceSend;
    // Bukkit.createInventory overloads taking a server Adventure Component title.
    private static Method   paperCreateInvSize;
    private static Method   paperCreateInvType;
    // ItemMeta displayName/lore accessors taking server Adventure Components,
    // so MiniMessage formatting survives instead of going through legacy Strings.
    private static Method   paperMetaGetDisplayName;
    private static Method   paperMetaSetDisplayName;
    private static Method   paperMetaGetLore;
    private static Method   paperMetaSetLore;

    private Mini() {}

    // ─── Paper modern component bridge ───────────────────────────────────────

    /**
     * Resolves the Paper modern Adventure reflection handles once.
     * Subsequent calls return immediately.
     *
     * <p>Skipped entirely when the platform is SPIGOT.
     */
    private static void ensurePaperBridge() {
        if (paperBridgeProbed) return;
        synchronized (Mini.class) {
            if (paperBridgeProbed) return;
            try {
                if (PlatformDetection.getPlatform() == PlatformDetection.Platform.SPIGOT) {
                    // Spigot: stay on the shaded / legacy paths.
                    return;
                }
                // Look the classes up through the server's loader so they are the server's own
                // Adventure classes. The relocated copies under codes.castled.gpexpansion.libs are
                // never picked up here.
                ClassLoader serverLoader = Bukkit.class.getClassLoader();
                // Passing false loads the class without running its static initialiser.
                Class<?> compCls  = Class.forName(SERVER_ADVENTURE_PKG + ".text.Component",
                        false, serverLoader);
                Class<?> audienceCls = Class.forName(SERVER_ADVENTURE_PKG + ".audience.Audience",
                        false, serverLoader);
                Class<?> mmCls    = Class.forName(SERVER_ADVENTURE_PKG + ".text.minimessage.MiniMessage",
                        false, serverLoader);
                Object mmInst = mmCls.getMethod("miniMessage").invoke(null);
                Method mmDeser;
                // The generic serializer signature erases to Object. Fall back to that form when
                // no String overload is declared.
                try {
                    mmDeser = mmCls.getMethod("deserialize", String.class);
                } catch (NoSuchMethodException e) {
                    mmDeser = mmCls.getMethod("deserialize", Object.class);
                }
                Method mmSer;
                try {
                    mmSer = mmCls.getMethod("serialize", compCls);
                } catch (NoSuchMethodException e) {
                    mmSer = mmCls.getMethod("serialize", Object.class);
                }
                // Any of the required lookups above can throw. The catch below then marks the
                // bridge unavailable, and none of these fields are assigned.
                Method audSend = audienceCls.getMethod("sendMessage", compCls);

                // Required handles are stored only after all of them resolved, so a partial
                // failure leaves every one of them null.
                paperComponentClass = compCls;
                paperMiniMessage    = mmInst;
                paperMiniDeserialize = mmDeser;
                paperMiniSerialize   = mmSer;
                paperAudienceSend    = audSend;

                // Inventory creation overloads that accept the server's
                // Adventure Component title.
                try {
                    // These lookups are optional and do not turn the bridge off. If the second
                    // overload is missing, the first stays set, so each caller checks its own
                    // handle.
                    paperCreateInvSize = Bukkit.class.getMethod("createInventory",
                            InventoryHolder.class, int.class, compCls);
                    paperCreateInvType = Bukkit.class.getMethod("createInventory",
                            InventoryHolder.class, InventoryType.class, compCls);
                } catch (NoSuchMethodException ignored) {
                    // Stay null — fallback path uses the legacy String overloads.
                }

                // ItemMeta displayName(Component) / lore(List<Component>).
                try {
                    // The same rule applies here: whichever accessors resolved before a
                    // NoSuchMethodException stay set, and the rest stay null.
                    paperMetaGetDisplayName = ItemMeta.class.getMethod("displayName");
                    paperMetaSetDisplayName = ItemMeta.class.getMethod("displayName", compCls);
                    paperMetaGetLore        = ItemMeta.class.getMethod("lore");
                    paperMetaSetLore        = ItemMeta.class.getMethod("lore", java.util.List.class);
                } catch (NoSuchMethodException ignored) {
                    // Stay null — fallback path uses the legacy String overloads.
                }

                // Reaching this line means the required handles exist. Optional inventory and
                // ItemMeta handles may still be null.
                paperBridgeAvailable = true;
            } catch (Throwable ignored) {
                // Server Adventure / MiniMessage not reachable; callers fall
                // through to the shaded BungeeCord / legacy paths.
                paperBridgeAvailable = false;
            } finally {
                // This runs on every exit, including the SPIGOT early return and a failed lookup,
                // so the probe never repeats. On SPIGOT, paperBridgeAvailable keeps its default of
                // false.
                paperBridgeProbed = true;
            }
        }
    }

    /**
     * Converts a shaded Adventure {@link ComponentLike} to an equivalent
     * server Adventure Component via MiniMessage serialize + re-parse.
     * Returns {@code null} if the Paper bridge isn't available or if the
     * conversion fails.
     */
    @Nullable
    private static Object toPaperComponent(@Nullable ComponentLike like) {
        if (like == null) return null;
        ensurePaperBridge();
        if (!paperBridgeAvailable) return null;
        try {
            // Fidelity is limited to what MiniMessage text can express. Any failure in either
            // direction yields null, and callers treat null as "use the fallback".
            String serialized = MM.serialize(like.asComponent());
            return paperMiniDeserialize.invoke(paperMiniMessage, serialized);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Converts a server Adventure Component (as returned by Paper's
     * {@code ItemMeta.displayName()} / {@code lore()}) back to the shaded
     * Adventure type via a MiniMessage serialize + deserialize cycle.
     *
     * @return shaded Adventure component, or {@code null} when the Paper
     *         bridge is unavailable, the input is not a server Component
     *         instance, or the conversion fails.
     */
    @Nullable
    private static Component fromPaperComponent(@Nullable Object paperComp) {
        if (paperComp == null) return null;
        ensurePaperBridge();
        if (!paperBridgeAvailable) return null;
        // Stops a foreign object from reaching the reflective serialize call, which would only
        // throw.
        if (!paperComponentClass.isInstance(paperComp)) return null;
        try {
            String serialized = (String) paperMiniSerialize.invoke(paperMiniMessage, paperComp);
            return MM.deserialize(serialized);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ─── Converters (Adventure) ──────────────────────────────────────────────

    public static Component deserialize(String input) {
        return MM.deserialize(input);
    }

    /**
     * Parses MiniMessage and collapses it to a legacy &amp;-string. Formatting
     * the legacy serializer can't express (gradients as separate spans aside,
     * click/hover/insertion, selectors, keybinds) is dropped — only color,
     * hex, and chat decorations survive.
     */
    public static String deserializeToLegacy(String input) {
        // For example, "<red>Hi" becomes "&cHi".
        return LEGACY_AMP.serialize(MM.deserialize(input));
    }

    /**
     * Cross-platform send. Routes the component through Paper's modern
     * {@code Audience.sendMessage} when it can; otherwise falls back to
     * BungeeCord components (non-console senders) or the legacy String path.
     */
    public static void send(CommandSender receiver, ComponentLike message) {
        // A null receiver or message is a silent no-op.
        if (receiver == null || message == null) return;

        Component component = message.asComponent();

        // Prefer the modern Paper path.
        Object paperComp = toPaperComponent(component);
        // The receiver must implement the server's Audience type. When the bridge works but the
        // sender doesn't implement it, delivery goes on to the console or BungeeCord paths.
        if (paperComp != null && paperAudienceSend != null
                && paperAudienceSend.getDeclaringClass().isInstance(receiver)) {
            try {
                paperAudienceSend.invoke(receiver, paperComp);
                return;
            } catch (Throwable ignored) {
                // fall through to BungeeCord / legacy
            }
        }

        // The console always gets the legacy §-string.
        if (receiver instanceof ConsoleCommandSender) {
            receiver.sendMessage(LEGACY_SECTION.serialize(component));
            return;
        }

        // BungeeCord components; on any failure drop to the legacy §-string.
        try {
            BaseComponent[] bungee = toBungee(component);
            // Anything thrown here, including from spigot() or the conversion, drops to the plain
            // §-string send below.
            receiver.spigot().sendMessage(bungee);
        } catch (Throwable ignored) {
            receiver.sendMessage(LEGACY_SECTION.serialize(component));
        }
    }

    // ─── Converters (BungeeCord) ─────────────────────────────────────────────

    /**
     * Converts to an array holding a single BungeeCord root component that
     * preserves the style chain (color, decorations, click event, hover event,
     * insertion) — the shape accepted by
     * {@code player.spigot().sendMessage(BaseComponent[])}.
     */
    public static BaseComponent[] toBungee(@Nullable ComponentLike like) {
        // A null input still yields a one-element array holding empty text, so callers never get
        // an empty array.
        if (like == null) return new BaseComponent[]{ new TextComponent("") };
        return new BaseComponent[]{ convertNode(like.asComponent()) };
    }

    private static BaseComponent convertNode(Component node) {
        BaseComponent out;
        if (node instanceof codes.castled.gpexpansion.libs.kyori.adventure.text.TextComponent) {
            String txt = ((codes.castled.gpexpansion.libs.kyori.adventure.text.TextComponent) node).content();
            out = new TextComponent(txt);
        } else if (node instanceof TranslatableComponent) {
            TranslatableComponent t = (TranslatableComponent) node;
            // Arguments are converted recursively and passed to the
            // BungeeCord translatable component.
            List<TranslationArgument> args = t.arguments();
            BaseComponent[] bungeeArgs = new BaseComponent[args.size()];
            for (int i = 0; i < args.size(); i++) {
                bungeeArgs[i] = convertNode(args.get(i).asComponent());
            }
            // The cast hands the array over as the varargs array itself, so each converted
            // argument becomes its own translation argument.
            out = new net.md_5.bungee.api.chat.TranslatableComponent(t.key(), (Object[]) bungeeArgs);
        } else if (node instanceof KeybindComponent) {
            out = new net.md_5.bungee.api.chat.KeybindComponent(((KeybindComponent) node).keybind());
        } else {
            // Selector / score / other unsupported types fall through to plain
            // serializer output so the surrounding copy still reads right.
            out = new TextComponent(plain(node));
        }

        // Style → BaseComponent
        Style style = node.style();
        TextColor color = style.color();
        if (color != null) {
            // For example, a color of #ff5555 becomes a BungeeCord hex ChatColor, so exact RGB
            // values survive rather than snapping to the 16 named colors.
            out.setColor(ChatColor.of(color.asHexString()));
        }
        applyDecoration(style, TextDecoration.BOLD, out::setBold);
        applyDecoration(style, TextDecoration.ITALIC, out::setItalic);
        applyDecoration(style, TextDecoration.UNDERLINED, out::setUnderlined);
        applyDecoration(style, TextDecoration.STRIKETHROUGH, out::setStrikethrough);
        applyDecoration(style, TextDecoration.OBFUSCATED, out::setObfuscated);
        if (style.insertion() != null) {
            out.setInsertion(style.insertion());
        }

        // Unwrap the click payload to a plain string and map each known
        // Action. Unknown actions or payloads are silently skipped.
        ClickEvent<?> click = style.clickEvent();
        if (click != null) {
            // Actions are matched by their lowercase name, for example "run_command" maps to
            // RUN_COMMAND. The event is dropped unless both the action and the value map.
            net.md_5.bungee.api.chat.ClickEvent.Action bungeeAction = mapClickAction(click.action().name());
            String clickVal = extractClickValue(click.payload());
            if (bungeeAction != null && clickVal != null) {
                out.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(bungeeAction, clickVal));
            }
        }
        HoverEvent<?> hover = style.hoverEvent();
        // Only SHOW_TEXT with a Component value is carried over. Item and entity hovers are
        // dropped.
        if (hover != null && hover.action() == HoverEvent.Action.SHOW_TEXT) {
            Object val = hover.value();
            if (val instanceof Component) {
                BaseComponent[] hoverBungee = new BaseComponent[]{ convertNode((Component) val) };
                // Try the (Action, Content[]) constructor with a Text wrapper
                // first; fall back to (Action, BaseComponent[]) when the
                // content API is missing.
                try {
                    out.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(
                            net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                            new Content[]{
                                    new Text(hoverBungee)
                            }));
                } catch (NoClassDefFoundError | NoSuchMethodError ignored) {
                    out.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(
                            net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, hoverBungee));
                }
            }
        }

        // Children — depth-first, each with its own converted style.
        for (Component child : node.children()) {
            // Recursion depth equals the depth of the component tree. Children inherit from the
            // parent's BungeeCord style unless their own style overrides it.
            out.addExtra(convertNode(child));
        }
        return out;
    }

    /**
     * Maps Adventure's three-state decoration onto BungeeCord's nullable Boolean.
     */
    private static void applyDecoration(Style style, TextDecoration dec, Consumer<Boolean> setter) {
        TextDecoration.State state = style.decoration(dec);
        if (state == TextDecoration.State.TRUE) {
            setter.accept(Boolean.TRUE);
        } else if (state == TextDecoration.State.FALSE) {
            setter.accept(Boolean.FALSE);
        }
        // NOT_SET leaves the BungeeCord value untouched.
    }

    @Nullable
    private static String extractClickValue(ClickEvent.Payload payload) {
        if (payload instanceof ClickEvent.Payload.Text) {
            return ((ClickEvent.Payload.Text) payload).value();
        }
        if (payload instanceof ClickEvent.Payload.Int) {
            // For example, an Int payload of 3 (as used by change_page) becomes the string "3".
            return String.valueOf(((ClickEvent.Payload.Int) payload).integer());
        }
        // Other payloads — not mappable to a Bungee string click event.
        return null;
    }

    @Nullable
    private static net.md_5.bungee.api.chat.ClickEvent.Action mapClickAction(String advName) {
        if (advName == null) return null;
        switch (advName) {
            case "open_url":         return net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL;
            case "open_file":        return net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_FILE;
            case "run_command":      return net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND;
            case "suggest_command":  return net.md_5.bungee.api.chat.ClickEvent.Action.SUGGEST_COMMAND;
            case "change_page":      return net.md_5.bungee.api.chat.ClickEvent.Action.CHANGE_PAGE;
            case "copy_to_clipboard":
                try {
                    // Resolved by name so the constant is looked up at runtime. A build without it
                    // throws IllegalArgumentException instead of failing to link.
                    return net.md_5.bungee.api.chat.ClickEvent.Action.valueOf("COPY_TO_CLIPBOARD");
                } catch (IllegalArgumentException ignored) {
                    return null; // Bungee builds without this action.
                }
            default:
                return null;
        }
    }

    // ─── Conversions (legacy §-string for sign persistence) ──────────────────

    /**
     * Reads a §-formatted sign line and returns it as an Adventure component.
     */
    @NotNull
    public static Component signLine(SignSide side, int index) {
        return LEGACY_SECTION.deserialize(side.getLine(index));
    }

    /**
     * Writes an Adventure component to a sign line as a §-formatted string.
     */
    public static void signLine(SignSide side, int index, ComponentLike value) {
        if (value == null) {
            side.setLine(index, "");
            return;
        }
        side.setLine(index, LEGACY_SECTION.serialize(value.asComponent()));
    }

    /**
     * Reads all four lines of a sign side and returns them as components.
     */
    public static Component[] signLines(SignSide side) {
        // A sign side always has exactly four lines, indexes 0 to 3.
        Component[] out = new Component[4];
        for (int i = 0; i < 4; i++) out[i] = signLine(side, i);
        return out;
    }

    /**
     * Reads a §-formatted sign-change event line and returns it as an Adventure component.
     */
    public static Component eventLine(SignChangeEvent event, int index) {
        String raw = event.getLine(index);
        // A null line reads as an empty component.
        return raw == null ? Component.empty() : LEGACY_SECTION.deserialize(raw);
    }

    /**
     * Writes an Adventure component to a sign-change event line.
     */
    public static void eventLine(SignChangeEvent event, int index, ComponentLike value) {
        if (value == null) {
            event.setLine(index, "");
            return;
        }
        event.setLine(index, LEGACY_SECTION.serialize(value.asComponent()));
    }

    // ─── String helpers ───────────────────────────────────────────────────────

    /**
     * Plain text content of a component, stripping every color / decoration.
     * Returns an empty string for {@code null}.
     */
    public static String plain(ComponentLike like) {
        if (like == null) return "";
        return PlainTextComponentSerializer.plainText().serialize(like.asComponent());
    }

    /**
     * Translates a legacy &amp;-string to a §-string by replacing every
     * {@code &} with the section-sign character {@code §}.
     *
     * <p><strong>Edge cases:</strong>
     * <ul>
     *   <li>Returns {@code null} unchanged — callers don't need to branch.</li>
     *   <li>Doesn't strip Adventure MiniMessage tags; for that use
     *       {@link #deserialize(String)} with one of the converters.</li>
     * </ul>
     */
    public static String toSection(String legacyAmp) {
        if (legacyAmp == null) return null;
        // Every '&' is replaced, including ones that don't start a code. For example, "&aA & B"
        // becomes "§aA § B".
        return legacyAmp.replace('&', LegacyComponentSerializer.SECTION_CHAR);
    }

    /**
     * Parses an &amp;-string into an Adventure {@link Component} without
     * MiniMessage interpretation.
     *
     * <p>Returns an empty {@link Component} when {@code text} is
     * {@code null} or empty.
     */
    public static Component fromLegacyAmpersand(String text) {
        // Null and "" both give Component.empty(), never null.
        if (text == null || text.isEmpty()) return Component.empty();
        return LEGACY_AMP.deserialize(text);
    }

    // ─── Inventory / item helpers ────────────────────────────────────────────

    /**
     * Creates an inventory with an Adventure-component title. Uses the
     * server's component-aware {@code Bukkit.createInventory} overload when
     * available, otherwise the legacy String overload via
     * {@link #inventoryTitle(ComponentLike)}.
     */
    public static Inventory createInventory(@Nullable InventoryHolder owner, int size, ComponentLike title) {
        // A null title still tries the Paper path as an empty component. The legacy fallback then
        // passes "" through inventoryTitle.
        Object paperTitle = toPaperComponent(title != null ? title : Component.empty());
        if (paperTitle != null && paperCreateInvSize != null) {
            try {
                return (Inventory) paperCreateInvSize.invoke(null, owner, size, paperTitle);
            } catch (Throwable ignored) { /* fall through */ }
        }
        return Bukkit.createInventory(owner, size, inventoryTitle(title));
    }

    /**
     * Same as {@link #createInventory(InventoryHolder, int, ComponentLike)}
     * for a given {@link InventoryType}.
     */
    public static Inventory createInventory(@Nullable InventoryHolder owner, InventoryType type, ComponentLike title) {
        Object paperTitle = toPaperComponent(title != null ? title : Component.empty());
        if (paperTitle != null && paperCreateInvType != null) {
            try {
                return (Inventory) paperCreateInvType.invoke(null, owner, type, paperTitle);
            } catch (Throwable ignored) { /* fall through */ }
        }
        return Bukkit.createInventory(owner, type, inventoryTitle(title));
    }

    /**
     * Set a component-aware custom name on an {@link ItemMeta}. Routes through
     * Paper's modern {@code displayName(Component)} when available.
     * Falls back to the legacy String variant via {@link #displayName}
     * when the bridge is unavailable.
     */
    public static void setDisplayName(@Nullable ItemMeta meta, @Nullable ComponentLike name) {
        if (meta == null) return;
        if (name == null) {
            if (paperBridgeAvailable && paperMetaSetDisplayName != null) {
                try {
                    // Wrapping null in an array passes one null argument, which clears the name. A
                    // bare null would be read as "no arguments".
                    paperMetaSetDisplayName.invoke(meta, new Object[]{ null });
                    return;
                } catch (Throwable ignored) { /* fall through */ }
            }
            meta.setDisplayName(null);
            return;
        }
        Object paperName = toPaperComponent(name);
        if (paperName != null && paperMetaSetDisplayName != null) {
            try {
                paperMetaSetDisplayName.invoke(meta, paperName);
                return;
            } catch (Throwable ignored) { /* fall through */ }
        }
        String legacy = displayName(name);
        // An empty serialized name is stored as a single space rather than an empty string.
        meta.setDisplayName(legacy.isEmpty() ? " " : legacy);
    }

    /**
     * Set a component-aware lore list on an {@link ItemMeta}. Routes through
     * Paper's modern {@code lore(List<Component>)} when every line converts;
     * otherwise falls back to the legacy String variant.
     */
    public static void setLore(@Nullable ItemMeta meta, @Nullable java.util.List<? extends ComponentLike> loreLines) {
        if (meta == null) return;
        if (loreLines == null) {
            if (paperBridgeAvailable && paperMetaSetLore != null) {
                try {
                    paperMetaSetLore.invoke(meta, new Object[]{ null });
                    return;
                } catch (Throwable ignored) { /* fall through */ }
            }
            meta.setLore(null);
            return;
        }
        ensurePaperBridge();
        if (paperBridgeAvailable && paperMetaSetLore != null) {
            try {
                // All or nothing: if any line fails to convert, the whole list goes through the
                // legacy String path, so Paper and legacy lines are never mixed.
                java.util.List<Object> paperList = new java.util.ArrayList<>(loreLines.size());
                boolean allConverted = true;
                for (ComponentLike line : loreLines) {
                    // A null line is written as an empty line, which keeps the line count and
                    // positions.
                    Object converted = toPaperComponent(line != null ? line : Component.empty());
                    if (converted == null) { allConverted = false; break; }
                    paperList.add(converted);
                }
                if (allConverted) {
                    paperMetaSetLore.invoke(meta, paperList);
                    return;
                }
            } catch (Throwable ignored) { /* fall through */ }
        }
        meta.setLore(lore(loreLines));
    }

    /**
     * Append {@code extraLines} to the {@link ItemMeta}'s existing lore list.
     * Existing lines are read through Paper's modern component API when
     * available, otherwise from the legacy §-strings (non-italic).
     */
    public static void appendLore(@Nullable ItemMeta meta, @NotNull java.util.List<? extends ComponentLike> extraLines) {
        // An empty extraLines list leaves the existing lore untouched.
        if (meta == null || extraLines.isEmpty()) return;
        java.util.List<Component> combined = new java.util.ArrayList<>();
        // Read existing lore — Paper modern path returns server Adventure
        // components; fall back to legacy strings otherwise.
        ensurePaperBridge();
        boolean readViaPaper = false;
        if (paperBridgeAvailable && paperMetaGetLore != null && meta.hasLore()) {
            try {
                java.util.List<Object> rawLore = (java.util.List<Object>) paperMetaGetLore.invoke(meta);
                if (rawLore != null) {
                    readViaPaper = true;
                    for (Object entry : rawLore) {
                        Component c = fromPaperComponent(entry);
                        // An entry that fails to convert becomes an empty line rather than being
                        // dropped, so the old line count is kept.
                        combined.add(c != null ? c : Component.empty());
                    }
                }
            } catch (Throwable ignored) {
                // Discard any lines already read so the legacy read below doesn't add them a
                // second time.
                combined.clear();
                readViaPaper = false;
            }
        }
        if (!readViaPaper && meta.hasLore()) {
            java.util.List<String> legacyLore = meta.getLore();
            if (legacyLore != null) {
                for (String line : legacyLore) {
                    combined.add(line == null || line.isEmpty()
                            ? Component.empty()
                            : LEGACY_SECTION.deserialize(line).decoration(TextDecoration.ITALIC, false));
                }
            }
        }
        for (ComponentLike extra : extraLines) {
            combined.add(extra != null ? extra.asComponent() : Component.empty());
        }
        // setLore chooses the Paper or legacy path again for the combined list.
        setLore(meta, combined);
    }

    /**
     * Read the plain-text form of an {@link ItemMeta}'s display name,
     * stripping every formatting.
     *
     * <p>Returns {@code null} when the meta is {@code null} or has no
     * display name.
     */
    @Nullable
    public static String getDisplayNamePlain(@Nullable ItemMeta meta) {
        // A meta without a display name returns null before either read path is tried.
        if (meta == null || !meta.hasDisplayName()) return null;
        // Prefer the modern Paper path, which reads the component form directly.
        ensurePaperBridge();
        if (paperBridgeAvailable && paperMetaGetDisplayName != null) {
            try {
                Object paperComp = paperMetaGetDisplayName.invoke(meta);
                Component c = fromPaperComponent(paperComp);
                // A null conversion result falls through to the legacy String read below.
                if (c != null) return plain(c);
            } catch (Throwable ignored) { /* fall through */ }
        }
        // Fallback: legacy String, deserialised through LEGACY_SECTION.
        String raw = meta.getDisplayName();
        return raw == null ? null : plain(LEGACY_SECTION.deserialize(raw));
    }

    /**
     * Makes an item glow: adds the {@code minecraft:unbreaking} enchantment
     * at level 1 and hides the enchant text via {@link ItemFlag#HIDE_ENCHANTS}.
     * Silently does nothing if the enchantment can't be resolved.
     */
    public static void applyEnchantGlow(@Nullable ItemMeta meta) {
        if (meta == null) return;
        try {
            // Level 1 with level restrictions ignored. Any failure, including an unresolved key,
            // leaves the meta unchanged.
            Enchantment ench = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
            if (ench != null) {
                meta.addEnchant(ench, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        } catch (Throwable ignored) { /* silently degrades */ }
    }

    /**
     * A null title becomes the empty string.
     */
    public static String inventoryTitle(ComponentLike title) {
        if (title == null) return "";
        return LEGACY_SECTION.serialize(title.asComponent());
    }

    /**
     * Serializes an Adventure {@link Component} to a §-string suitable for
     * {@link org.bukkit.inventory.meta.ItemMeta#setDisplayName}.
     */
    public static String displayName(ComponentLike name) {
        if (name == null) return "";
        return LEGACY_SECTION.serialize(name.asComponent());
    }

    /**
     * Serializes a list of Adventure {@link Component} lines to §-strings
     * suitable for {@link org.bukkit.inventory.meta.ItemMeta#setLore}.
     */
    public static List<String> lore(List<? extends ComponentLike> lore) {
        if (lore == null) return Collections.emptyList();
        List<String> out = new ArrayList<>(lore.size());
        // Null lines become "", so the output has the same size and order as the input.
        for (ComponentLike line : lore) out.add(line == null ? "" : LEGACY_SECTION.serialize(line.asComponent()));
        return out;
    }
}
