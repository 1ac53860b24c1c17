/*
 * Registers listeners for server events that may be missing on some platforms, finding each event
 * class and its accessor methods by reflection and hooking them in through the plugin manager with
 * executor lambdas. Each register method returns false when the class is absent or any lookup or
 * registration throws, so callers can fall back to other listeners. The chat and sign-open hooks
 * run at LOWEST priority and cancel the event when the caller's predicate returns true, while the
 * game rule hook runs at MONITOR and only reports the changed rule. Exceptions thrown inside any
 * executor are swallowed.
 */
package codes.castled.gpexpansion.platform;

import java.lang.reflect.Method;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.Plugin;

/**
 * Loads modern Paper events lazily so plugins stay Spigot-loadable.
 */
public final class PaperEvents {

    /**
     * Package prefix joined from segments at runtime, shared by both Adventure class lookups in
     * registerAsyncChat.
     */
    private static final String SERVER_ADVENTURE_PKG =
            String.join(".", "net", "kyori", "adventure");

    private PaperEvents() {
    }

    public static boolean hasPaperAsyncChat() {
        return PlatformDetection.classExists("io.papermc.paper.event.player.AsyncChatEvent");
    }

    public static boolean registerAsyncChat(Plugin plugin, Listener owner, BiPredicate<Player, String> interceptor) {
        if (!hasPaperAsyncChat()) {
            return false;
        }
        try {
            // Resolving against Bukkit's class loader finds the server's own classes, and passing
            // false to Class.forName skips static initialization during lookup.
            ClassLoader serverLoader = Bukkit.class.getClassLoader();
            @SuppressWarnings("unchecked")
            Class<? extends Event> eventClass = (Class<? extends Event>) Class.forName(
                    "io.papermc.paper.event.player.AsyncChatEvent", false, serverLoader);
            Method messageMethod = eventClass.getMethod("message");
            Class<?> compClass = Class.forName(
                    SERVER_ADVENTURE_PKG + ".text.Component", false, serverLoader);
            Class<?> plainCls = Class.forName(SERVER_ADVENTURE_PKG
                    + ".text.serializer.plain.PlainTextComponentSerializer", false, serverLoader);
            // plainText is a static factory, so it is invoked with a null receiver to obtain the
            // serializer instance.
            Object plainSerializer = plainCls.getMethod("plainText").invoke(null);
            Method serializeMethod;
            // getMethod matches exact parameter types, so when no serialize overload takes
            // Component, the serialize(Object) signature is tried instead; if neither exists, the
            // outer catch returns false.
            try {
                serializeMethod = plainCls.getMethod("serialize", compClass);
            } catch (NoSuchMethodException e) {
                serializeMethod = plainCls.getMethod("serialize", Object.class);
            }
            // Copied into an effectively final local because the lambda below cannot capture a
            // variable that is assigned twice.
            Method finalSerialize = serializeMethod;

            Bukkit.getPluginManager().registerEvent(
                    eventClass,
                    owner,
                    EventPriority.LOWEST,
                    (listener, event) -> {
                        // The executor may receive events that are not this class, and the
                        // PlayerEvent pattern is needed to reach getPlayer.
                        if (!eventClass.isInstance(event) || !(event instanceof PlayerEvent playerEvent)) {
                            return;
                        }
                        try {
                            Object comp = messageMethod.invoke(event);
                            // A null message component is passed to the interceptor as an empty
                            // string.
                            String plain = comp != null ? (String) finalSerialize.invoke(plainSerializer, comp) : "";
                            if (interceptor.test(playerEvent.getPlayer(), plain)) {
                                if (event instanceof Cancellable cancellable) {
                                    cancellable.setCancelled(true);
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    },
                    plugin,
                    false);
            // True only once registerEvent has returned without throwing.
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean registerWorldGameRuleChange(Plugin plugin, Listener owner, Consumer<GameRule<?>> handler) {
        if (!PlatformDetection.classExists("io.papermc.paper.event.world.WorldGameRuleChangeEvent")) {
            return false;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Event> eventClass = (Class<? extends Event>) Class.forName(
                    "io.papermc.paper.event.world.WorldGameRuleChangeEvent");
            // Only the executor registered below uses this accessor, once per event.
            Method getGameRule = eventClass.getMethod("getGameRule");

            Bukkit.getPluginManager().registerEvent(
                    eventClass,
                    owner,
                    EventPriority.MONITOR,
                    (listener, event) -> {
                        // Events that are not WorldGameRuleChangeEvent instances are ignored
                        // before the reflective call.
                        if (!eventClass.isInstance(event)) {
                            return;
                        }
                        try {
                            Object rule = getGameRule.invoke(event);
                            // The handler is only called when getGameRule returns a GameRule, so a
                            // null or other result is dropped silently.
                            if (rule instanceof GameRule<?> gameRule) {
                                handler.accept(gameRule);
                            }
                        } catch (Throwable ignored) {
                        }
                    },
                    plugin,
                    false);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean registerSignOpen(Plugin plugin, Listener owner, BiPredicate<Player, Sign> shouldCancel) {
        // Tried in order; the first class that exists and registers cleanly wins and the method
        // returns, so at most one hook is installed, and a failure on the first falls through to
        // the second.
        String[] candidates = {
                "io.papermc.paper.event.player.PlayerOpenSignEvent",
                "org.bukkit.event.player.PlayerSignOpenEvent"
        };
        for (String className : candidates) {
            if (!PlatformDetection.classExists(className)) {
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Event> eventClass = (Class<? extends Event>) Class.forName(className);
                Method getSign = eventClass.getMethod("getSign");
                Bukkit.getPluginManager().registerEvent(
                        eventClass,
                        owner,
                        EventPriority.LOWEST,
                        (listener, event) -> {
                            if (!eventClass.isInstance(event) || !(event instanceof PlayerEvent playerEvent)) {
                                return;
                            }
                            try {
                                Object signObj = getSign.invoke(event);
                                // Cancelling requires both a Sign result and a true predicate; the
                                // event is also left alone when it does not implement Cancellable.
                                if (signObj instanceof Sign sign
                                        && shouldCancel.test(playerEvent.getPlayer(), sign)) {
                                    if (event instanceof Cancellable cancellable) {
                                        cancellable.setCancelled(true);
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        },
                        plugin,
                        false);
                return true;
            } catch (Throwable ignored) {
            }
        }
        // Reached only when neither candidate class exists or both registrations threw.
        return false;
    }
}
