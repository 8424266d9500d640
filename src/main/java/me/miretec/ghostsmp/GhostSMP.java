/*
 * Bukkit plugin entry point that builds the whole plugin when the server enables it and tears it
 * down when the server disables it. onEnable loads each storage from disk, builds the services on
 * top of those storages, and starts the timed tasks. It then binds every command name to an
 * executor, derives a permission node for each command, and registers the event listeners.
 * Commands and listeners get this instance and reach the shared services through its getters.
 * onDisable saves every storage, then stops or clears the services that hold tasks or in-memory
 * state.
 */
package me.miretec.ghostsmp;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import me.miretec.ghostsmp.afk.AfkService;
import me.miretec.ghostsmp.auction.AuctionMenuService;
import me.miretec.ghostsmp.auction.AuctionService;
import me.miretec.ghostsmp.bounty.BountyMenuService;
import me.miretec.ghostsmp.bounty.BountyService;
import me.miretec.ghostsmp.checks.CheckService;
import me.miretec.ghostsmp.commands.AfkCommand;
import me.miretec.ghostsmp.commands.AuctionHouseCommand;
import me.miretec.ghostsmp.commands.BackCommand;
import me.miretec.ghostsmp.commands.BalTopCommand;
import me.miretec.ghostsmp.commands.BalanceCommand;
import me.miretec.ghostsmp.commands.BlockPriceCommand;
import me.miretec.ghostsmp.commands.BountyCommand;
import me.miretec.ghostsmp.commands.CheckCommand;
import me.miretec.ghostsmp.commands.ClearChatCommand;
import me.miretec.ghostsmp.commands.CrateCommand;
import me.miretec.ghostsmp.commands.DelHomeCommand;
import me.miretec.ghostsmp.commands.DelWarpCommand;
import me.miretec.ghostsmp.commands.EcoCommand;
import me.miretec.ghostsmp.commands.EssentialsCommand;
import me.miretec.ghostsmp.commands.GemEcoCommand;
import me.miretec.ghostsmp.commands.GemShopCommand;
import me.miretec.ghostsmp.commands.GemsCommand;
import me.miretec.ghostsmp.commands.GeneralPlayerCommand;
import me.miretec.ghostsmp.commands.HandcuffCommand;
import me.miretec.ghostsmp.commands.HomeCommand;
import me.miretec.ghostsmp.commands.ItemPriceCommand;
import me.miretec.ghostsmp.commands.ModerationCommand;
import me.miretec.ghostsmp.commands.NightVisionCommand;
import me.miretec.ghostsmp.commands.OrdersCommand;
import me.miretec.ghostsmp.commands.PayCommand;
import me.miretec.ghostsmp.commands.PlayerUtilityCommand;
import me.miretec.ghostsmp.commands.RtpCommand;
import me.miretec.ghostsmp.commands.SellAllCommand;
import me.miretec.ghostsmp.commands.SellCommand;
import me.miretec.ghostsmp.commands.SellHandCommand;
import me.miretec.ghostsmp.commands.SellHistoryCommand;
import me.miretec.ghostsmp.commands.SetHomeCommand;
import me.miretec.ghostsmp.commands.SetWarpCommand;
import me.miretec.ghostsmp.commands.ShopCommand;
import me.miretec.ghostsmp.commands.SmartSpawnerCommand;
import me.miretec.ghostsmp.commands.SpawnCommand;
import me.miretec.ghostsmp.commands.StoreCommand;
import me.miretec.ghostsmp.commands.TopCommand;
import me.miretec.ghostsmp.commands.TpAcceptCommand;
import me.miretec.ghostsmp.commands.TpCancelCommand;
import me.miretec.ghostsmp.commands.TpDenyCommand;
import me.miretec.ghostsmp.commands.TpaCommand;
import me.miretec.ghostsmp.commands.TpaHereCommand;
import me.miretec.ghostsmp.commands.UncuffCommand;
import me.miretec.ghostsmp.commands.WarpCommand;
import me.miretec.ghostsmp.commands.WorldToolCommand;
import me.miretec.ghostsmp.commands.WorthCommand;
import me.miretec.ghostsmp.crates.CrateService;
import me.miretec.ghostsmp.economy.EconomyManager;
import me.miretec.ghostsmp.enderchest.EnderChestService;
import me.miretec.ghostsmp.gems.GemManager;
import me.miretec.ghostsmp.gems.GemShopMenuService;
import me.miretec.ghostsmp.handcuff.HandcuffService;
import me.miretec.ghostsmp.homes.HomeMenuService;
import me.miretec.ghostsmp.homes.HomeService;
import me.miretec.ghostsmp.listeners.AfkListener;
import me.miretec.ghostsmp.listeners.AuctionMenuListener;
import me.miretec.ghostsmp.listeners.AuctionPromptListener;
import me.miretec.ghostsmp.listeners.BackLocationListener;
import me.miretec.ghostsmp.listeners.BountyListener;
import me.miretec.ghostsmp.listeners.ChatFormatListener;
import me.miretec.ghostsmp.listeners.CombatListener;
import me.miretec.ghostsmp.listeners.CrateListener;
import me.miretec.ghostsmp.listeners.EnderChestListener;
import me.miretec.ghostsmp.listeners.FastHopperListener;
import me.miretec.ghostsmp.listeners.GemShopMenuListener;
import me.miretec.ghostsmp.listeners.GodListener;
import me.miretec.ghostsmp.listeners.HandcuffListener;
import me.miretec.ghostsmp.listeners.HomeMenuListener;
import me.miretec.ghostsmp.listeners.ItemWorthListener;
import me.miretec.ghostsmp.listeners.MuteListener;
import me.miretec.ghostsmp.listeners.OrderMenuListener;
import me.miretec.ghostsmp.listeners.OrderPromptListener;
import me.miretec.ghostsmp.listeners.PlayerJoinListener;
import me.miretec.ghostsmp.listeners.SellMenuListener;
import me.miretec.ghostsmp.listeners.ShopMenuListener;
import me.miretec.ghostsmp.listeners.SmartSpawnerListener;
import me.miretec.ghostsmp.moderation.MuteService;
import me.miretec.ghostsmp.orders.OrderMenuService;
import me.miretec.ghostsmp.orders.OrderService;
import me.miretec.ghostsmp.player.CombatService;
import me.miretec.ghostsmp.player.GodService;
import me.miretec.ghostsmp.player.IgnoreService;
import me.miretec.ghostsmp.player.JailService;
import me.miretec.ghostsmp.player.MessageService;
import me.miretec.ghostsmp.sell.ItemWorthService;
import me.miretec.ghostsmp.sell.SellHistoryService;
import me.miretec.ghostsmp.sell.SellMenuService;
import me.miretec.ghostsmp.sell.SellPriceService;
import me.miretec.ghostsmp.shop.ShopMenuService;
import me.miretec.ghostsmp.smartspawners.SmartSpawnerService;
import me.miretec.ghostsmp.storage.AuctionStorage;
import me.miretec.ghostsmp.storage.BountyStorage;
import me.miretec.ghostsmp.storage.CheckStorage;
import me.miretec.ghostsmp.storage.CrateStorage;
import me.miretec.ghostsmp.storage.EconomyStorage;
import me.miretec.ghostsmp.storage.EnderChestStorage;
import me.miretec.ghostsmp.storage.GemStorage;
import me.miretec.ghostsmp.storage.HandcuffStorage;
import me.miretec.ghostsmp.storage.HomeStorage;
import me.miretec.ghostsmp.storage.OrderStorage;
import me.miretec.ghostsmp.storage.SellHistoryStorage;
import me.miretec.ghostsmp.storage.SmartSpawnerStorage;
import me.miretec.ghostsmp.storage.WarpStorage;
import me.miretec.ghostsmp.teleport.BackService;
import me.miretec.ghostsmp.teleport.TeleportService;
import me.miretec.ghostsmp.teleport.TpaService;
import me.miretec.ghostsmp.teleport.WarpService;
import me.miretec.ghostsmp.utils.CommandPermissionUtils;

import org.bukkit.GameMode;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every field below stays null until onEnable assigns it, so a getter called before that step
 * returns null.
 */
public final class GhostSMP extends JavaPlugin {
    /**
     * Commands in this set end up with no Bukkit permission at all, so the server lets anyone run
     * them and the executor must decide. "gamemode" is here but not in the OP-default set, so its
     * own node defaults to TRUE when plugin.yml gives no permission. The per-mode nodes built in
     * registerGamemodePermissionNodes default to OP.
     */
    private static final Set<String> INTERNALLY_GATED_COMMANDS = Set.of("enderchest", "gamemode", "gmc", "gms", "gma", "gms2");
    /**
     * Names whose generated node defaults to OP rather than TRUE when plugin.yml declares no
     * permission. Each of these is also in INTERNALLY_GATED_COMMANDS, so its node exists and is
     * OP-only, but Bukkit does not check it before calling the executor.
     */
    private static final Set<String> OP_DEFAULT_COMMAND_PERMISSIONS = Set.of("enderchest", "gmc", "gms", "gma", "gms2");

    /**
     * All thirteen storages are created and loaded in onEnable and saved in onDisable, each under
     * its own null check.
     */
    private EconomyStorage economyStorage;
    private EnderChestStorage enderChestStorage;
    private AuctionStorage auctionStorage;
    private HandcuffStorage handcuffStorage;
    private SellHistoryStorage sellHistoryStorage;
    private OrderStorage orderStorage;
    private GemStorage gemStorage;
    private HomeStorage homeStorage;
    private WarpStorage warpStorage;
    private BountyStorage bountyStorage;
    private CheckStorage checkStorage;
    private CrateStorage crateStorage;
    private SmartSpawnerStorage smartSpawnerStorage;
    /**
     * Services are built from the storages above. The economy manager is passed into the auction,
     * order and bounty services, so it must exist before them.
     */
    private EconomyManager economyManager;
    private EnderChestService enderChestService;
    private GemManager gemManager;
    private SellPriceService sellPriceService;
    private SellHistoryService sellHistoryService;
    private SellMenuService sellMenuService;
    private ItemWorthService itemWorthService;
    private AuctionService auctionService;
    private AuctionMenuService auctionMenuService;
    private HandcuffService handcuffService;
    private AfkService afkService;
    private ShopMenuService shopMenuService;
    private OrderService orderService;
    private OrderMenuService orderMenuService;
    private GemShopMenuService gemShopMenuService;
    private HomeService homeService;
    private HomeMenuService homeMenuService;
    private TeleportService teleportService;
    private TpaService tpaService;
    private WarpService warpService;
    private BackService backService;
    private MuteService muteService;
    private GodService godService;
    private IgnoreService ignoreService;
    private MessageService messageService;
    private JailService jailService;
    private CombatService combatService;
    private BountyService bountyService;
    private BountyMenuService bountyMenuService;
    private CheckService checkService;
    private CrateService crateService;
    private SmartSpawnerService smartSpawnerService;
    /**
     * Kept as a field, unlike the other command objects, because registerListeners also registers
     * this object as an event listener after registerCommands has assigned it.
     */
    private EssentialsCommand essentialsCommand;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no config file exists yet. It runs first so the
        // price loading and the config getters below read a real file on a fresh install.
        saveDefaultConfig();

        // Each storage calls load() right after construction, so its data is read before any
        // service built on that storage is created.
        economyStorage = new EconomyStorage(this);
        economyStorage.load();
        enderChestStorage = new EnderChestStorage(this);
        enderChestStorage.load();
        auctionStorage = new AuctionStorage(this);
        auctionStorage.load();
        handcuffStorage = new HandcuffStorage(this);
        handcuffStorage.load();
        sellHistoryStorage = new SellHistoryStorage(this);
        sellHistoryStorage.load();
        orderStorage = new OrderStorage(this);
        orderStorage.load();
        gemStorage = new GemStorage(this);
        gemStorage.load();
        homeStorage = new HomeStorage(this);
        homeStorage.load();
        warpStorage = new WarpStorage(this);
        warpStorage.load();
        bountyStorage = new BountyStorage(this);
        bountyStorage.load();
        checkStorage = new CheckStorage(this);
        checkStorage.load();
        crateStorage = new CrateStorage(this);
        crateStorage.load();
        smartSpawnerStorage = new SmartSpawnerStorage(this);
        smartSpawnerStorage.load();
        // The economy manager is created here, ahead of AuctionService, OrderService and
        // BountyService, because each of them takes it as a constructor argument.
        economyManager = new EconomyManager(this, economyStorage);
        enderChestService = new EnderChestService(this, enderChestStorage);
        gemManager = new GemManager(gemStorage);
        // The price service exists and has called loadPrices() before SellMenuService and
        // ItemWorthService are handed it.
        sellPriceService = new SellPriceService(this);
        sellPriceService.loadPrices();
        sellHistoryService = new SellHistoryService(sellHistoryStorage);
        sellMenuService = new SellMenuService(this, sellPriceService);
        itemWorthService = new ItemWorthService(this, sellPriceService);
        auctionService = new AuctionService(auctionStorage, economyManager);
        auctionMenuService = new AuctionMenuService(this, auctionService);
        handcuffService = new HandcuffService(this, handcuffStorage);
        // Timed work is started only after its service is constructed. The handcuff cleanup, AFK,
        // smart spawner and combat services are started in this method.
        handcuffService.startCleanupTask();
        afkService = new AfkService(this);
        // afkService.stop() in onDisable is the counterpart of this start() call.
        afkService.start();
        shopMenuService = new ShopMenuService(this);
        orderService = new OrderService(orderStorage, economyManager);
        orderMenuService = new OrderMenuService(this);
        gemShopMenuService = new GemShopMenuService(this);
        homeService = new HomeService(homeStorage);
        homeMenuService = new HomeMenuService(this);
        // TeleportService is also registered as an event listener in registerListeners, and
        // onDisable calls its stop() method.
        teleportService = new TeleportService(this);
        tpaService = new TpaService(this);
        warpService = new WarpService(warpStorage);
        backService = new BackService();
        // These services take no storage, and this class saves nothing for them. onDisable only
        // calls clear() on them.
        muteService = new MuteService();
        godService = new GodService();
        ignoreService = new IgnoreService();
        // The message service receives the ignore service, so both refer to the same ignore
        // instance that getIgnoreService returns.
        messageService = new MessageService(ignoreService);
        jailService = new JailService();
        combatService = new CombatService(this);
        bountyService = new BountyService(bountyStorage, economyManager);
        bountyMenuService = new BountyMenuService(this);
        checkService = new CheckService(this, checkStorage);
        crateService = new CrateService(this, crateStorage);
        smartSpawnerService = new SmartSpawnerService(this, smartSpawnerStorage);
        // smartSpawnerService and combatService are started after every other service is built.
        // Both are stopped again in onDisable.
        smartSpawnerService.start();
        combatService.start();
        // Must run after auctionService and orderService are assigned, because it calls both of
        // them straight away.
        startMarketExpiryCleanupTask();

        // Order matters here. registerCommands assigns essentialsCommand, which registerListeners
        // needs. registerCommandPermissionNodes then overwrites the permission of each command. An
        // exception from a command missing in plugin.yml propagates out of onEnable before any
        // listener is registered.
        registerCommands();
        registerCommandPermissionNodes();
        registerListeners();
        logStartupBanner();

        getLogger().info("GhostSMP enabled successfully.");
    }

    @Override
    public void onDisable() {
        // onDisable can run after an onEnable that failed partway, so each storage is
        // null-checked. Each save also has its own try block, so one storage failing with
        // IllegalStateException is logged as SEVERE and the remaining saves still run.
        if (economyStorage != null) {
            try {
                economyStorage.save();
            } catch (IllegalStateException exception) {
                getLogger().log(Level.SEVERE, "Failed to save economy data during shutdown.", exception);
            }
        }

        if (enderChestStorage != null) {
            try {
                enderChestStorage.save();
            } catch (IllegalStateException exception) {
                getLogger().log(Level.SEVERE, "Failed to save ender chest data during shutdown.", exception);
            }
        }

        if (auctionStorage != null) {
            try {
                auctionStorage.save();
            } catch (IllegalStateException exception) {
                getLogger().log(Level.SEVERE, "Failed to save auction data during shutdown.", exception);
            }
        }

        if (handcuffStorage != null) {
            try {
                handcuffStorage.save();
            } catch (IllegalStateException exception) {
                getLogger().log(Level.SEVERE, "Failed to save handcuff data during shutdown.", exception);
            }
        }

        if (sellHistoryStorage != null) {
            try {
                sellHistoryStorage.save();
            } catch (IllegalStateException exception) {
                getLogger().log(Level.SEVERE, "Failed to save sell history during shutdown.", exception);
            }
        }

        if (orderStorage != null) {
            try {
                orderStorage.save();
            } catch (IllegalStateException exception) {
                getLogger().log(Level.SEVERE, "Failed to save order data during shutdown.", exception);
            }
        }

        if (gemStorage != null) {
            try {
                gemStorage.save();
            } catch (IllegalStateException exception) {
                getLogger().log(Level.SEVERE, "Failed to save gem data during shutdown.", exception);
            }
        }

        if (homeStorage != null) {
            try {
                homeStorage.save();
            } catch (IllegalStateException exception) {
                getLogger().log(Level.SEVERE, "Failed to save home data during shutdown.", exception);
            }
        }

        if (bountyStorage != null) {
            try {
                bountyStorage.save();
            } catch (IllegalStateException exception) {
                getLogger().log(Level.SEVERE, "Failed to save bounty data during shutdown.", exception);
            }
        }

        if (checkStorage != null) {
            try {
                checkStorage.save();
            } catch (IllegalStateException exception) {
                getLogger().log(Level.SEVERE, "Failed to save check data during shutdown.", exception);
            }
        }

        if (crateStorage != null) {
            try {
                crateStorage.save();
            } catch (IllegalStateException exception) {
                getLogger().log(Level.SEVERE, "Failed to save crate data during shutdown.", exception);
            }
        }

        if (smartSpawnerStorage != null) {
            try {
                smartSpawnerStorage.save();
            } catch (IllegalStateException exception) {
                getLogger().log(Level.SEVERE, "Failed to save smart spawner data during shutdown.", exception);
            }
        }

        // The warp storage is saved last, after the other storages, even though it was loaded
        // ninth in onEnable.
        if (warpStorage != null) {
            try {
                warpStorage.save();
            } catch (IllegalStateException exception) {
                getLogger().log(Level.SEVERE, "Failed to save warp data during shutdown.", exception);
            }
        }

        // Services are stopped or cleared only after every storage save has been attempted.
        if (teleportService != null) {
            teleportService.stop();
        }

        if (smartSpawnerService != null) {
            smartSpawnerService.stop();
        }

        if (tpaService != null) {
            tpaService.stop();
        }

        if (afkService != null) {
            afkService.stop();
        }

        // clear() is used for the services that hold only in-memory state and were built without a
        // storage.
        if (backService != null) {
            backService.clear();
        }

        if (muteService != null) {
            muteService.clear();
        }

        if (godService != null) {
            godService.clear();
        }

        if (ignoreService != null) {
            ignoreService.clear();
        }

        if (messageService != null) {
            messageService.clear();
        }

        if (jailService != null) {
            jailService.clear();
        }

        // Combat is stopped last, after the in-memory services are cleared.
        if (combatService != null) {
            combatService.stop();
        }

        getLogger().info("GhostSMP disabled.");
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public EnderChestService getEnderChestService() {
        return enderChestService;
    }

    public GemManager getGemManager() {
        return gemManager;
    }

    /**
     * Read from config on every call rather than cached, so a config reload changes later results.
     * With no economy.starting-balance key the value is 100.0.
     */
    public double getStartingBalance() {
        return getConfig().getDouble("economy.starting-balance", 100.0D);
    }

    public SellPriceService getSellPriceService() {
        return sellPriceService;
    }

    public SellHistoryService getSellHistoryService() {
        return sellHistoryService;
    }

    public SellMenuService getSellMenuService() {
        return sellMenuService;
    }

    public ItemWorthService getItemWorthService() {
        return itemWorthService;
    }

    public AuctionService getAuctionService() {
        return auctionService;
    }

    public AuctionMenuService getAuctionMenuService() {
        return auctionMenuService;
    }

    public HandcuffService getHandcuffService() {
        return handcuffService;
    }

    public AfkService getAfkService() {
        return afkService;
    }

    public ShopMenuService getShopMenuService() {
        return shopMenuService;
    }

    public OrderService getOrderService() {
        return orderService;
    }

    public OrderMenuService getOrderMenuService() {
        return orderMenuService;
    }

    /**
     * Runs one cleanup pass right away on the enabling thread, then schedules a repeating
     * main-thread task. The task first runs after 1200 ticks and then every 72000 ticks. At the
     * nominal 20 ticks per second, that is 60 seconds and then every 3600 seconds (one hour).
     * Auctions are always processed before orders within each pass.
     */
    private void startMarketExpiryCleanupTask() {
        auctionService.runExpiryCleanup();
        orderService.runExpiryCleanup();
        // The scheduled task is not kept or cancelled here. Bukkit cancels a plugin's tasks when
        // the plugin is disabled.
        getServer().getScheduler().runTaskTimer(this, () -> {
            auctionService.runExpiryCleanup();
            orderService.runExpiryCleanup();
        }, 1200L, 72000L);
    }

    public GemShopMenuService getGemShopMenuService() {
        return gemShopMenuService;
    }

    public HomeService getHomeService() {
        return homeService;
    }

    public HomeMenuService getHomeMenuService() {
        return homeMenuService;
    }

    public TeleportService getTeleportService() {
        return teleportService;
    }

    public TpaService getTpaService() {
        return tpaService;
    }

    public WarpService getWarpService() {
        return warpService;
    }

    public BackService getBackService() {
        return backService;
    }

    public MuteService getMuteService() {
        return muteService;
    }

    public GodService getGodService() {
        return godService;
    }

    public IgnoreService getIgnoreService() {
        return ignoreService;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public JailService getJailService() {
        return jailService;
    }

    public CombatService getCombatService() {
        return combatService;
    }

    public BountyService getBountyService() {
        return bountyService;
    }

    public BountyMenuService getBountyMenuService() {
        return bountyMenuService;
    }

    public CheckService getCheckService() {
        return checkService;
    }

    public CrateService getCrateService() {
        return crateService;
    }

    public SmartSpawnerService getSmartSpawnerService() {
        return smartSpawnerService;
    }

    /**
     * Read on every call, falling back to "$" when economy.currency-symbol is absent.
     */
    public String getCurrencySymbol() {
        return getConfig().getString("economy.currency-symbol", "$");
    }

    /**
     * Builds one object per command class and binds it to one or more names. Each object is passed
     * as both executor and tab completer, so every one of these classes implements both
     * CommandExecutor and TabCompleter.
     */
    private void registerCommands() {
        BalTopCommand balTopCommand = new BalTopCommand(this);
        BalanceCommand balanceCommand = new BalanceCommand(this);
        PayCommand payCommand = new PayCommand(this);
        CheckCommand checkCommand = new CheckCommand(this);
        EcoCommand ecoCommand = new EcoCommand(this);
        SellCommand sellCommand = new SellCommand(this);
        SellHandCommand sellHandCommand = new SellHandCommand(this);
        SellAllCommand sellAllCommand = new SellAllCommand(this);
        SellHistoryCommand sellHistoryCommand = new SellHistoryCommand(this);
        BlockPriceCommand blockPriceCommand = new BlockPriceCommand(this);
        ItemPriceCommand itemPriceCommand = new ItemPriceCommand(this);
        AuctionHouseCommand auctionHouseCommand = new AuctionHouseCommand(this);
        HandcuffCommand handcuffCommand = new HandcuffCommand(this);
        UncuffCommand uncuffCommand = new UncuffCommand(this);
        // These four classes are constructed without the plugin instance.
        ClearChatCommand clearChatCommand = new ClearChatCommand();
        NightVisionCommand nightVisionCommand = new NightVisionCommand();
        AfkCommand afkCommand = new AfkCommand(this);
        ShopCommand shopCommand = new ShopCommand(this);
        RtpCommand rtpCommand = new RtpCommand(this);
        OrdersCommand ordersCommand = new OrdersCommand(this);
        GemShopCommand gemShopCommand = new GemShopCommand(this);
        GemEcoCommand gemEcoCommand = new GemEcoCommand(this);
        GemsCommand gemsCommand = new GemsCommand(this);
        CrateCommand crateCommand = new CrateCommand(this);
        SmartSpawnerCommand smartSpawnerCommand = new SmartSpawnerCommand(this);
        SetHomeCommand setHomeCommand = new SetHomeCommand(this);
        HomeCommand homeCommand = new HomeCommand(this);
        DelHomeCommand delHomeCommand = new DelHomeCommand(this);
        BountyCommand bountyCommand = new BountyCommand(this);
        StoreCommand storeCommand = new StoreCommand();
        SpawnCommand spawnCommand = new SpawnCommand(this);
        SetWarpCommand setWarpCommand = new SetWarpCommand(this);
        WarpCommand warpCommand = new WarpCommand(this);
        DelWarpCommand delWarpCommand = new DelWarpCommand(this);
        BackCommand backCommand = new BackCommand(this);
        TopCommand topCommand = new TopCommand(this);
        TpaCommand tpaCommand = new TpaCommand(this);
        TpaHereCommand tpaHereCommand = new TpaHereCommand(this);
        TpAcceptCommand tpAcceptCommand = new TpAcceptCommand(this);
        TpDenyCommand tpDenyCommand = new TpDenyCommand(this);
        TpCancelCommand tpCancelCommand = new TpCancelCommand(this);
        ModerationCommand moderationCommand = new ModerationCommand(this);
        PlayerUtilityCommand playerUtilityCommand = new PlayerUtilityCommand(this);
        GeneralPlayerCommand generalPlayerCommand = new GeneralPlayerCommand(this);
        WorldToolCommand worldToolCommand = new WorldToolCommand();
        WorthCommand worthCommand = new WorthCommand(this);
        essentialsCommand = new EssentialsCommand(this);

        // Alias pairs such as baltop and balancetop share one instance. Bukkit passes the invoked
        // Command to the executor, which lets a shared instance tell the names apart.
        registerCommand("baltop", balTopCommand, balTopCommand);
        registerCommand("balancetop", balTopCommand, balTopCommand);
        registerCommand("bal", balanceCommand, balanceCommand);
        registerCommand("balance", balanceCommand, balanceCommand);
        registerCommand("pay", payCommand, payCommand);
        registerCommand("writecheck", checkCommand, checkCommand);
        registerCommand("cashcheck", checkCommand, checkCommand);
        registerCommand("eco", ecoCommand, ecoCommand);
        registerCommand("sell", sellCommand, sellCommand);
        registerCommand("sellhand", sellHandCommand, sellHandCommand);
        registerCommand("sellall", sellAllCommand, sellAllCommand);
        registerCommand("sellhistory", sellHistoryCommand, sellHistoryCommand);
        registerCommand("blockprice", blockPriceCommand, blockPriceCommand);
        registerCommand("itemprice", itemPriceCommand, itemPriceCommand);
        registerCommand("ah", auctionHouseCommand, auctionHouseCommand);
        registerCommand("auction", auctionHouseCommand, auctionHouseCommand);
        registerCommand("handcuff", handcuffCommand, handcuffCommand);
        registerCommand("uncuff", uncuffCommand, uncuffCommand);
        registerCommand("cc", clearChatCommand, clearChatCommand);
        registerCommand("nv", nightVisionCommand, nightVisionCommand);
        registerCommand("afk", afkCommand, afkCommand);
        registerCommand("shop", shopCommand, shopCommand);
        registerCommand("rtp", rtpCommand, rtpCommand);
        registerCommand("randomteleport", rtpCommand, rtpCommand);
        registerCommand("order", ordersCommand, ordersCommand);
        registerCommand("orders", ordersCommand, ordersCommand);
        registerCommand("gemshop", gemShopCommand, gemShopCommand);
        registerCommand("gemeco", gemEcoCommand, gemEcoCommand);
        registerCommand("gems", gemsCommand, gemsCommand);
        registerCommand("shards", gemsCommand, gemsCommand);
        registerCommand("setcrate", crateCommand, crateCommand);
        registerCommand("delcrate", crateCommand, crateCommand);
        registerCommand("crates", crateCommand, crateCommand);
        registerCommand("spawner", smartSpawnerCommand, smartSpawnerCommand);
        registerCommand("spawners", smartSpawnerCommand, smartSpawnerCommand);
        registerCommand("smartspawner", smartSpawnerCommand, smartSpawnerCommand);
        registerCommand("sethome", setHomeCommand, setHomeCommand);
        registerCommand("home", homeCommand, homeCommand);
        registerCommand("delhome", delHomeCommand, delHomeCommand);
        registerCommand("bounty", bountyCommand, bountyCommand);
        registerCommand("bounties", bountyCommand, bountyCommand);
        registerCommand("store", storeCommand, storeCommand);
        registerCommand("spawn", spawnCommand, spawnCommand);
        registerCommand("setwarp", setWarpCommand, setWarpCommand);
        registerCommand("warp", warpCommand, warpCommand);
        registerCommand("delwarp", delWarpCommand, delWarpCommand);
        registerCommand("back", backCommand, backCommand);
        registerCommand("top", topCommand, topCommand);
        registerCommand("tpa", tpaCommand, tpaCommand);
        registerCommand("tpahere", tpaHereCommand, tpaHereCommand);
        registerCommand("tpaccept", tpAcceptCommand, tpAcceptCommand);
        registerCommand("tpdeny", tpDenyCommand, tpDenyCommand);
        registerCommand("tpcancel", tpCancelCommand, tpCancelCommand);
        // The same ModerationCommand instance receives every name from here to whois. Names such
        // as enderchest, gamemode and the gm shortcuts are later left without a Bukkit permission,
        // so this executor is the only check on them.
        registerCommand("kick", moderationCommand, moderationCommand);
        registerCommand("ban", moderationCommand, moderationCommand);
        registerCommand("banip", moderationCommand, moderationCommand);
        registerCommand("tempban", moderationCommand, moderationCommand);
        registerCommand("unban", moderationCommand, moderationCommand);
        registerCommand("mute", moderationCommand, moderationCommand);
        registerCommand("unmute", moderationCommand, moderationCommand);
        registerCommand("jail", moderationCommand, moderationCommand);
        registerCommand("unjail", moderationCommand, moderationCommand);
        registerCommand("invsee", moderationCommand, moderationCommand);
        registerCommand("enderchest", moderationCommand, moderationCommand);
        registerCommand("gamemode", moderationCommand, moderationCommand);
        registerCommand("gmc", moderationCommand, moderationCommand);
        registerCommand("gms", moderationCommand, moderationCommand);
        registerCommand("gma", moderationCommand, moderationCommand);
        registerCommand("gms2", moderationCommand, moderationCommand);
        registerCommand("socialspy", moderationCommand, moderationCommand);
        registerCommand("sudo", moderationCommand, moderationCommand);
        registerCommand("whois", moderationCommand, moderationCommand);
        // The playerUtilityCommand instance receives every name from heal through ec.
        registerCommand("heal", playerUtilityCommand, playerUtilityCommand);
        registerCommand("ext", playerUtilityCommand, playerUtilityCommand);
        registerCommand("feed", playerUtilityCommand, playerUtilityCommand);
        registerCommand("god", playerUtilityCommand, playerUtilityCommand);
        registerCommand("speed", playerUtilityCommand, playerUtilityCommand);
        registerCommand("flyspeed", playerUtilityCommand, playerUtilityCommand);
        registerCommand("hat", playerUtilityCommand, playerUtilityCommand);
        registerCommand("item", playerUtilityCommand, playerUtilityCommand);
        registerCommand("repair", playerUtilityCommand, playerUtilityCommand);
        registerCommand("workbench", playerUtilityCommand, playerUtilityCommand);
        registerCommand("ec", playerUtilityCommand, playerUtilityCommand);
        // The generalPlayerCommand instance receives every name from book through suicide.
        registerCommand("book", generalPlayerCommand, generalPlayerCommand);
        registerCommand("compass", generalPlayerCommand, generalPlayerCommand);
        registerCommand("depth", generalPlayerCommand, generalPlayerCommand);
        registerCommand("getpos", generalPlayerCommand, generalPlayerCommand);
        registerCommand("ignore", generalPlayerCommand, generalPlayerCommand);
        registerCommand("kit", generalPlayerCommand, generalPlayerCommand);
        registerCommand("me", generalPlayerCommand, generalPlayerCommand);
        registerCommand("msg", generalPlayerCommand, generalPlayerCommand);
        registerCommand("privatemessage", generalPlayerCommand, generalPlayerCommand);
        registerCommand("near", generalPlayerCommand, generalPlayerCommand);
        registerCommand("nick", generalPlayerCommand, generalPlayerCommand);
        registerCommand("pweather", generalPlayerCommand, generalPlayerCommand);
        registerCommand("ptime", generalPlayerCommand, generalPlayerCommand);
        registerCommand("recipe", generalPlayerCommand, generalPlayerCommand);
        registerCommand("reply", generalPlayerCommand, generalPlayerCommand);
        registerCommand("rules", generalPlayerCommand, generalPlayerCommand);
        registerCommand("suicide", generalPlayerCommand, generalPlayerCommand);
        registerCommand("worth", worthCommand, worthCommand);
        // The worldToolCommand instance receives every name from time through gc.
        registerCommand("time", worldToolCommand, worldToolCommand);
        registerCommand("weather", worldToolCommand, worldToolCommand);
        registerCommand("lightning", worldToolCommand, worldToolCommand);
        registerCommand("spawnmob", worldToolCommand, worldToolCommand);
        registerCommand("gc", worldToolCommand, worldToolCommand);
        // Every name in this list is routed to the single essentialsCommand object. Adding a name
        // here also needs a matching entry in plugin.yml, otherwise registerCommand throws and
        // enabling aborts.
        for (String commandName : List.of(
                "ghostsmp",
                "ess",
                "setspawn",
                "jump",
                "teleport",
                "tpall",
                "tppos",
                "tphere",
                "tpo",
                "tpohere",
                "tpaall",
                "tptoggle",
                "tpauto",
                "tpasettings",
                "tpareload",
                "world",
                "warps",
                "broadcast",
                "helpop",
                "chat",
                "globalchat",
                "serverstatus",
                "freeze",
                "staffchat",
                "stafflist",
                "staff",
                "vanish",
                "list",
                "ping",
                "playtime",
                "seen",
                "realname",
                "info",
                "motd",
                "customtext",
                "discord",
                "mail",
                "report",
                "pardon",
                "pardonip",
                "tempbanip",
                "uunban",
                "alts",
                "blacklist",
                "warn",
                "profilepunishments",
                "antioch",
                "bigtree",
                "break",
                "condense",
                "enchant",
                "fireball",
                "killall",
                "remove",
                "nuke",
                "powertool",
                "powertooltoggle",
                "itemdb",
                "setworth",
                "unlimited",
                "moo",
                "nya",
                "anvil",
                "cartographytable",
                "grindstone",
                "loom",
                "smithingtable",
                "stonecutter",
                "skull",
                "rename",
                "editsign",
                "more",
                "clearinventory",
                "burn",
                "clearinventoryconfirmtoggle",
                "createkit",
                "delkit",
                "showkit",
                "setjail",
                "deljail",
                "jails",
                "togglejail",
                "rest",
                "exp",
                "duel"
        )) {
            // Uses the field rather than a local variable, so registerListeners can register the
            // same instance for events.
            registerCommand(commandName, essentialsCommand, essentialsCommand);
        }
    }

    /**
     * All listeners are registered against this plugin, so Bukkit unregisters them when the plugin
     * is disabled. Most are new objects that take the plugin instance.
     */
    private void registerListeners() {
        // TeleportService is passed directly to registerEvents, so the service itself is an event
        // Listener.
        getServer().getPluginManager().registerEvents(teleportService, this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new SellMenuListener(this), this);
        getServer().getPluginManager().registerEvents(new ItemWorthListener(this), this);
        getServer().getPluginManager().registerEvents(new AuctionMenuListener(this), this);
        getServer().getPluginManager().registerEvents(new AuctionPromptListener(this), this);
        getServer().getPluginManager().registerEvents(new HandcuffListener(this), this);
        getServer().getPluginManager().registerEvents(new ShopMenuListener(this), this);
        getServer().getPluginManager().registerEvents(new AfkListener(this), this);
        getServer().getPluginManager().registerEvents(new OrderMenuListener(this), this);
        getServer().getPluginManager().registerEvents(new OrderPromptListener(this), this);
        getServer().getPluginManager().registerEvents(new GemShopMenuListener(this), this);
        getServer().getPluginManager().registerEvents(new CrateListener(this), this);
        getServer().getPluginManager().registerEvents(new EnderChestListener(this), this);
        getServer().getPluginManager().registerEvents(new SmartSpawnerListener(this), this);
        getServer().getPluginManager().registerEvents(new FastHopperListener(this), this);
        getServer().getPluginManager().registerEvents(new HomeMenuListener(this), this);
        getServer().getPluginManager().registerEvents(new BountyListener(this), this);
        getServer().getPluginManager().registerEvents(new BackLocationListener(this), this);
        getServer().getPluginManager().registerEvents(new MuteListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatFormatListener(this), this);
        getServer().getPluginManager().registerEvents(new GodListener(this), this);
        getServer().getPluginManager().registerEvents(new CombatListener(this), this);
        // essentialsCommand is assigned in registerCommands. This check only skips registration if
        // that step has not run first.
        if (essentialsCommand != null) {
            getServer().getPluginManager().registerEvents(essentialsCommand, this);
        }
    }

    /**
     * Each backslash in the banner is doubled so that Java prints a single backslash.
     */
    private void logStartupBanner() {
        getLogger().info("");
        getLogger().info("  ____ ____  __  __ ____  ");
        getLogger().info(" / ___/ ___||  \\/  |  _ \\ ");
        getLogger().info("| |  _\\___ \\| |\\/| | |_) |");
        getLogger().info("| |_| |___) | |  | |  __/ ");
        getLogger().info(" \\____|____/|_|  |_|_|    ");
        getLogger().info("Welcome to the GhostSMP Plugin!");
        getLogger().info("");
    }

    /**
     * getCommand returns null for any name that plugin.yml does not declare. requireNonNull then
     * throws a NullPointerException, and the supplier builds its message only in that failing
     * case.
     */
    private void registerCommand(String name, CommandExecutor executor, TabCompleter tabCompleter) {
        PluginCommand pluginCommand = Objects.requireNonNull(getCommand(name),
                () -> "Command '" + name + "' is missing from plugin.yml.");
        pluginCommand.setExecutor(executor);
        pluginCommand.setTabCompleter(tabCompleter);
    }

    /**
     * Walks every command declared in plugin.yml, not only the ones bound above, and gives each a
     * derived node. If plugin.yml declares no permission for "pay", its node is registered with
     * default TRUE and becomes the command's permission. For "gmc" with no declared permission,
     * the node defaults to OP, but the command is left ungated. For a command that declares a
     * permission, the new node defaults to OP and becomes a child of the declared permission.
     */
    private void registerCommandPermissionNodes() {
        Map<String, Map<String, Object>> commands = getDescription().getCommands();
        // With no declared commands this returns early, and the gamemode nodes are not registered
        // either.
        if (commands == null || commands.isEmpty()) {
            return;
        }

        for (String commandName : commands.keySet()) {
            PluginCommand pluginCommand = getCommand(commandName);
            // Names that getCommand cannot resolve are skipped, so they get neither a node nor a
            // permission change.
            if (pluginCommand == null) {
                continue;
            }

            // The node name comes from CommandPermissionUtils. The same helper builds the gamemode
            // and flyspeed nodes below, so all of them follow one naming scheme.
            String permissionNode = CommandPermissionUtils.commandPermissionNode(commandName);
            String configuredPermission = pluginCommand.getPermission();
            // A blank permission string counts as no permission, the same as null.
            PermissionDefault permissionDefault = configuredPermission == null || configuredPermission.isBlank()
                    ? defaultCommandPermission(commandName) : PermissionDefault.OP;
            registerPermissionNode(
                    permissionNode,
                    "Allows use of /" + commandName + ".",
                    permissionDefault
            );

            // Makes the generated node a child of the declared permission, so anyone holding the
            // declared permission also gets the node. This does nothing if the declared permission
            // is not registered with the server.
            if (configuredPermission != null && !configuredPermission.isBlank()) {
                addPermissionChild(configuredPermission, permissionNode);
            }

            // These commands check permissions themselves, so Bukkit must not gate them.
            if (INTERNALLY_GATED_COMMANDS.contains(commandName)) {
                // Clearing the permission also drops whatever plugin.yml declared, so Bukkit runs
                // the executor for every sender.
                pluginCommand.setPermission(null);
            } else {
                // Replaces any plugin.yml permission with the generated node. The original
                // permission still works because of the child link added above.
                pluginCommand.setPermission(permissionNode);
            }
        }

        // Runs after the loop so that the gamemode command's node already exists as a parent for
        // the per-mode nodes.
        registerGamemodePermissionNodes();
    }

    /**
     * Leaves an existing node untouched, so a node already registered keeps its own description
     * and default. Bukkit's addPermission throws IllegalArgumentException for a duplicate name,
     * and this early return prevents that.
     */
    private void registerPermissionNode(String permissionNode, String description, PermissionDefault permissionDefault) {
        if (getServer().getPluginManager().getPermission(permissionNode) != null) {
            return;
        }

        getServer().getPluginManager().addPermission(new Permission(
                permissionNode,
                description,
                permissionDefault
        ));
    }

    /**
     * Registers one OP-default node for each of the four game modes. Each node becomes a child of
     * the gamemode command's node and of "ghostsmp.moderation", where those parents are
     * registered. Granting either parent therefore grants all four modes.
     */
    private void registerGamemodePermissionNodes() {
        String gamemodePermissionNode = CommandPermissionUtils.commandPermissionNode("gamemode");
        for (GameMode gameMode : List.of(GameMode.SURVIVAL, GameMode.CREATIVE, GameMode.ADVENTURE, GameMode.SPECTATOR)) {
            String permissionNode = CommandPermissionUtils.gamemodePermissionNode(gameMode);
            String modeName = gameMode.name().toLowerCase(Locale.ROOT);
            registerPermissionNode(
                    permissionNode,
                    "Allows /gamemode to set " + modeName + " mode.",
                    PermissionDefault.OP
            );
            addPermissionChild(gamemodePermissionNode, permissionNode);
            addPermissionChild("ghostsmp.moderation", permissionNode);
            // Only the creative node gets the flyspeed node as a child, so anyone allowed to set
            // creative mode also gets the flyspeed permission.
            if (gameMode == GameMode.CREATIVE) {
                addPermissionChild(permissionNode, CommandPermissionUtils.commandPermissionNode("flyspeed"));
            }
        }
    }

    /**
     * Quietly does nothing when the parent is not registered. The child is added as granted
     * (true). recalculatePermissibles makes permissibles already attached to the parent, such as
     * online players, pick up the new child without rejoining.
     */
    private void addPermissionChild(String parentNode, String childNode) {
        Permission parentPermission = getServer().getPluginManager().getPermission(parentNode);
        if (parentPermission == null) {
            return;
        }

        parentPermission.getChildren().put(childNode, true);
        parentPermission.recalculatePermissibles();
    }

    /**
     * Chooses the default only for commands with no declared permission. Names in
     * OP_DEFAULT_COMMAND_PERMISSIONS default to OP, and every other name defaults to TRUE, so all
     * players get it unless a permission plugin says otherwise.
     */
    private PermissionDefault defaultCommandPermission(String commandName) {
        return OP_DEFAULT_COMMAND_PERMISSIONS.contains(commandName) ? PermissionDefault.OP : PermissionDefault.TRUE;
    }
}
