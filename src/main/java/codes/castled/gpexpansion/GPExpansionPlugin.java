/*
 * Builds every service of the plug-in in a fixed order when the server enables it, registers the
 * listeners among them with the server's plugin manager, binds the /claim and /signmove commands
 * and starts the repeating services. The fields keep one instance of each service, and other
 * classes reach them through the getters; each field stays null until onEnable has created it. On
 * disable the running services are stopped first and the flag and claim stores are saved last, so
 * the saves hold whatever state the stopped services left.
 */
package codes.castled.gpexpansion;

import codes.castled.gpexpansion.command.ClaimCommand;
import codes.castled.gpexpansion.config.ConfigManager;
import codes.castled.gpexpansion.config.Messages;
import codes.castled.gpexpansion.confirm.ConfirmationService;
import codes.castled.gpexpansion.economy.EconomyManager;
import codes.castled.gpexpansion.flags.ClaimFlagGPListener;
import codes.castled.gpexpansion.flags.ClaimFlagListener;
import codes.castled.gpexpansion.flags.ClaimFlagManager;
import codes.castled.gpexpansion.flags.ClaimFlagStore;
import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.gui.ChatPromptManager;
import codes.castled.gpexpansion.gui.DescriptionChatListener;
import codes.castled.gpexpansion.gui.DescriptionInputManager;
import codes.castled.gpexpansion.gui.GUIManager;
import codes.castled.gpexpansion.gui.SignInputGUI;
import codes.castled.gpexpansion.listener.ClaimAbandonListener;
import codes.castled.gpexpansion.listener.MailboxContainerListener;
import codes.castled.gpexpansion.listener.MailboxListener;
import codes.castled.gpexpansion.market.MarketManager;
import codes.castled.gpexpansion.setup.SetupChatListener;
import codes.castled.gpexpansion.setup.SetupWizardManager;
import codes.castled.gpexpansion.sign.ExternalSignConflicts;
import codes.castled.gpexpansion.sign.MarketSignListener;
import codes.castled.gpexpansion.sign.RentalSignManager;
import codes.castled.gpexpansion.sign.SignMoveManager;
import codes.castled.gpexpansion.integration.map.ClaimMapIntegrationsService;
import codes.castled.gpexpansion.storage.ClaimDataStore;
import codes.castled.gpexpansion.transfer.ClaimTransferService;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's start: creates its parts, registers their listeners and commands, and saves their
 * data when the server stops.
 */
public final class GPExpansionPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private Messages messages;
    private ClaimDataStore claimDataStore;
    private GUIManager guiManager;
    private ChatPromptManager chatPromptManager;
    private DescriptionInputManager descriptionInputManager;
    private SetupWizardManager setupWizardManager;
    private ClaimTransferService claimTransferService;
    private ClaimFlagStore claimFlagStore;
    private ClaimFlagManager claimFlagManager;
    private ClaimCommand claimCommand;
    private EconomyManager economyManager;
    private ConfirmationService confirmationService;
    private MailboxListener mailboxListener;
    private RentalSignManager rentalSignManager;
    private MarketManager marketManager;
    private ClaimMapIntegrationsService mapIntegrations;

    @Override
    public void onEnable() {
        // Created first because its constructor writes the default config.yml when it is missing,
        // and the debug flag below and every later service read their settings through it.
        configManager = new ConfigManager(this);
        messages = new Messages(this);
        // GPBridge keeps debug as one static flag shared by all its instances; it is copied here
        // only once, so a later change to config.yml does not reach it until it is set again.
        GPBridge.setDebug(configManager.isDebug());
        claimDataStore = new ClaimDataStore(this);
        // Claim data is loaded before any listener or command that reads it is registered.
        claimDataStore.load();

        guiManager = new GUIManager(this);
        register(guiManager);
        chatPromptManager = new ChatPromptManager(this);
        // The chat listener is bound to the prompt manager it feeds, and the same pairing repeats
        // below for descriptions and the setup wizard; each listener is hooked into Paper's chat
        // before it is registered.
        ChatPromptManager.ChatListener chatListener = new ChatPromptManager.ChatListener(this, chatPromptManager);
        chatListener.registerPaperHook();
        register(chatListener);
        descriptionInputManager = new DescriptionInputManager(this);
        DescriptionChatListener descriptionListener = new DescriptionChatListener(this, descriptionInputManager);
        descriptionListener.registerPaperHook();
        register(descriptionListener);
        setupWizardManager = new SetupWizardManager(this);
        SetupChatListener setupListener = new SetupChatListener(this, setupWizardManager);
        setupListener.registerPaperHook();
        register(setupListener);
        claimTransferService = new ClaimTransferService(this);

        claimFlagStore = new ClaimFlagStore(this);
        // Flags are loaded before the manager and the listeners that consult them are built.
        claimFlagStore.load();
        claimFlagManager = new ClaimFlagManager(this, claimFlagStore);
        ClaimFlagListener claimFlagListener = new ClaimFlagListener(claimFlagManager);
        register(claimFlagListener);
        // The store's save method is passed in as the callback through which this listener writes
        // flags, so the listener gets no plug-in reference.
        register(new ClaimFlagGPListener(claimFlagManager, claimFlagListener, claimFlagStore::save));

        economyManager = new EconomyManager(this);
        confirmationService = new ConfirmationService(this);
        // Built before MailboxListener, which takes it in its constructor.
        MailboxContainerListener mailboxContainerListener = new MailboxContainerListener(this);
        register(mailboxContainerListener);
        mailboxListener = new MailboxListener(this, mailboxContainerListener);
        register(mailboxListener);
        rentalSignManager = new RentalSignManager(this);
        // This start() call and the later marketManager.start() and mapIntegrations.start() calls
        // are each matched by a stop or shutdown call in onDisable.
        rentalSignManager.start();
        register(new SignInputGUI());
        marketManager = new MarketManager(this);
        marketManager.start();
        register(marketManager);
        register(new ClaimAbandonListener(this));
        SignMoveManager signMoveManager = new SignMoveManager(this);
        register(signMoveManager);
        // The sign-open hook is added after registration, and the same object also executes
        // /signmove.
        signMoveManager.registerSignOpenHook();
        getCommand("signmove").setExecutor(signMoveManager);
        register(new MarketSignListener(this));
        // This only logs, and nothing later depends on its result.
        ExternalSignConflicts.logActiveConflicts(this);

        // The sub-commands reach the GUI, market and rental managers through the plug-in's getters
        // when they run, not when the command is constructed.
        claimCommand = new ClaimCommand(this);
        getCommand("claim").setExecutor(claimCommand);

        mapIntegrations = new ClaimMapIntegrationsService(this);
        mapIntegrations.start();
    }

    @Override
    public void onDisable() {
        // Each field is checked because Bukkit also calls onDisable after an onEnable that failed
        // part way, and any field not yet reached is still null.
        if (marketManager != null) {
            marketManager.shutdown();
        }
        if (rentalSignManager != null) {
            rentalSignManager.stop();
        }
        if (mapIntegrations != null) {
            mapIntegrations.stop();
        }
        // The stores are saved after the services are stopped, so their last state is what goes to
        // disk.
        if (claimFlagStore != null) {
            claimFlagStore.save();
        }
        if (claimDataStore != null) {
            claimDataStore.save();
        }
    }

    /**
     * Registers the listener with this plug-in as its owner, so the server drops it when the
     * plug-in is disabled.
     */
    private void register(Listener listener) {
        getServer().getPluginManager().registerEvents(listener, this);
    }

    /** Logs the message only when debug is on in config.yml. */
    public void debug(String message) {
        // The null check lets debug be called before onEnable has made the config manager; such
        // calls log nothing.
        if (configManager != null && configManager.isDebug()) {
            getLogger().info("[debug] " + message);
        }
    }

    /**
     * Each getter returns the instance built in onEnable, or null if onEnable has not run yet.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public Messages getMessages() {
        return messages;
    }

    public ClaimDataStore getClaimDataStore() {
        return claimDataStore;
    }

    public GUIManager getGUIManager() {
        return guiManager;
    }

    public ChatPromptManager getChatPromptManager() {
        return chatPromptManager;
    }

    public DescriptionInputManager getDescriptionInputManager() {
        return descriptionInputManager;
    }

    public SetupWizardManager getSetupWizardManager() {
        return setupWizardManager;
    }

    public ClaimTransferService getClaimTransferService() {
        return claimTransferService;
    }

    public ClaimFlagStore getClaimFlagStore() {
        return claimFlagStore;
    }

    public ClaimFlagManager getClaimFlagManager() {
        return claimFlagManager;
    }

    public ClaimCommand getClaimCommand() {
        return claimCommand;
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public ConfirmationService getConfirmationService() {
        return confirmationService;
    }

    public MailboxListener getMailboxListener() {
        return mailboxListener;
    }

    public RentalSignManager getRentalSignManager() {
        return rentalSignManager;
    }

    public MarketManager getMarketManager() {
        return marketManager;
    }
}
