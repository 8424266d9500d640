// Stand-in server for GhostSMP's tests and console start: an online player, printing what it receives.
package standin;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.WeatherType;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public final class StandinPlayer extends StandinEntity.Living implements Player {
    private final StandinServer server;
    final StandinOfflinePlayer profile;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private final StandinInventory enderChest = new StandinInventory(this, InventoryType.ENDER_CHEST, 27, null);
    private final StandinInventoryView craftingView;
    private StandinInventoryView openView;
    private ItemStack cursor;
    private Component displayName;
    String address = "127.0.0.1";
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float saturation = 5;
    float exp;
    private int level;
    private int totalExperience;
    private boolean allowFlight;
    private boolean flying;
    private float flySpeed = 0.1f;
    private float walkSpeed = 0.2f;
    private final Set<UUID> hidden = new HashSet<>();
    private String listName;
    private String playerTime;
    private WeatherType playerWeather;

    StandinPlayer(StandinServer server, StandinOfflinePlayer profile, Location location) {
        super(location, EntityType.PLAYER);
        this.server = server;
        this.profile = profile;
        this.craftingView = new StandinInventoryView(new StandinInventory(this, InventoryType.CRAFTING, 5, null), inventory, this, "Crafting");
        this.openView = craftingView;
    }

    // Messages

    @Override
    public String getName() {
        return profile.getName();
    }

    private void receive(String text) {
        for (String line : StandinServer.stripColours(text).split("\n", -1)) {
            server.print("[" + getName() + "] " + line);
        }
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    @Override
    public void sendMessage(Component message) {
        receive(StandinServer.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        receive("(action bar) " + StandinServer.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        receive("(title) " + StandinServer.plain(title.title()) + " / " + StandinServer.plain(title.subtitle()));
    }

    @Override
    public Component displayName() {
        return displayName == null ? Component.text(getName()) : displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    // What the player's client shows

    @Override
    public void playerListName(Component name) {
        listName = name == null ? null : StandinServer.plain(name);
    }

    // A relative time is an offset from the world's, shown with a +.
    @Override
    public void setPlayerTime(long time, boolean relative) {
        playerTime = (relative ? "+" : "") + time;
    }

    @Override
    public void resetPlayerTime() {
        playerTime = null;
    }

    @Override
    public void setPlayerWeather(WeatherType type) {
        playerWeather = type;
    }

    @Override
    public void resetPlayerWeather() {
        playerWeather = null;
    }

    /** For show: the player time and weather where set, the list name where not the name, the fire ticks while burning. */
    String personalState() {
        return (playerTime == null ? "" : ", player time " + playerTime)
                + (playerWeather == null ? "" : ", player weather " + playerWeather)
                + (listName == null || listName.equals(getName()) ? "" : ", list name " + listName)
                + (getFireTicks() > 0 ? ", fire ticks " + getFireTicks() : "");
    }

    // Permissions

    @Override
    public boolean hasPermission(String name) {
        return server.getPluginManager().hasPermission(isOp(), profile.permissions, name);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return server.getPluginManager().isPermissionSet(isOp(), profile.permissions, name);
    }

    @Override
    public boolean isOp() {
        return profile.isOp();
    }

    // As an OfflinePlayer

    @Override
    public UUID getUniqueId() {
        return profile.getUniqueId();
    }

    @Override
    public Player getPlayer() {
        return profile.getPlayer();
    }

    @Override
    public boolean isOnline() {
        return profile.isOnline();
    }

    @Override
    public boolean hasPlayedBefore() {
        return profile.hasPlayedBefore();
    }

    @Override
    public long getFirstPlayed() {
        return profile.getFirstPlayed();
    }

    @Override
    public long getLastPlayed() {
        return profile.getLastPlayed();
    }

    @Override
    public boolean isBanned() {
        return profile.isBanned();
    }

    @Override
    public boolean isWhitelisted() {
        return profile.isWhitelisted();
    }

    @Override
    public int getStatistic(Statistic statistic) {
        return profile.getStatistic(statistic);
    }

    @Override
    public void setStatistic(Statistic statistic, int newValue) {
        profile.setStatistic(statistic, newValue);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof org.bukkit.OfflinePlayer player && getUniqueId().equals(player.getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    // Inventories

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = StandinInventory.isEmpty(item) ? null : item.clone();
    }

    ItemStack cursor() {
        return cursor;
    }

    @Override
    public StandinInventoryView getOpenInventory() {
        return openView;
    }

    // As a server: the window open before is closed first; a cancelled open leaves none open.
    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        StandinInventoryView view = new StandinInventoryView(top, inventory, this, StandinInventoryView.defaultTitle(top));
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || !isOnline()) {
            return null;
        }
        openView = view;
        server.printView("[" + getName() + "] ", "(open) ", view);
        return view;
    }

    @Override
    public void closeInventory() {
        if (openView == craftingView) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(openView));
        openView = craftingView;
        returnCursor();
    }

    // Whatever is left on the cursor goes back into the inventory, the rest to the ground.
    void returnCursor() {
        if (cursor != null) {
            ItemStack item = cursor;
            cursor = null;
            inventory.addItem(item).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
        }
    }

    private InventoryView openType(InventoryType type) {
        // The location and force arguments of every open method are ignored, so a plain window
        // always opens; Bukkit, when force is false, opens nothing unless the matching block
        // stands at the location.
        return openInventory(new StandinInventory(this, type, type.getDefaultSize(), null));
    }

    @Override
    public InventoryView openWorkbench(Location location, boolean force) {
        return openType(InventoryType.WORKBENCH);
    }

    @Override
    public InventoryView openAnvil(Location location, boolean force) {
        return openType(InventoryType.ANVIL);
    }

    @Override
    public InventoryView openCartographyTable(Location location, boolean force) {
        return openType(InventoryType.CARTOGRAPHY);
    }

    @Override
    public InventoryView openGrindstone(Location location, boolean force) {
        return openType(InventoryType.GRINDSTONE);
    }

    @Override
    public InventoryView openLoom(Location location, boolean force) {
        return openType(InventoryType.LOOM);
    }

    @Override
    public InventoryView openSmithingTable(Location location, boolean force) {
        return openType(InventoryType.SMITHING);
    }

    @Override
    public InventoryView openStonecutter(Location location, boolean force) {
        return openType(InventoryType.STONECUTTER);
    }

    // Body

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            allowFlight = true;
        } else {
            allowFlight = false;
            flying = false;
        }
    }

    // As a server: health going to 0 kills the player (a plug-in's setHealth(0) as well).
    @Override
    public void setHealth(double health) {
        boolean dies = health <= 0 && getHealth() > 0;
        super.setHealth(health);
        if (dies) {
            server.died(this);
        }
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    @Override
    public boolean teleport(Location destination) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        location = event.getTo().clone();
        return true;
    }

    void moveTo(Location to) {
        location = to.clone();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Calling Entity#remove on players produces undefined (bad) behavior");
    }

    @Override
    protected Location eyeLocation() {
        Location eye = getLocation();
        eye.add(0, 1.62, 0);
        return eye;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public void setTotalExperience(int exp) {
        totalExperience = exp;
    }

    // As vanilla: points go to the progress bar, a level taking 2l+7 points below 15, 5l-38 below 30, then 9l-158;
    // a negative amount takes points away, down through the levels to none.
    @Override
    public void giveExp(int amount) {
        totalExperience = Math.max(0, totalExperience + amount);
        float points = exp * expToLevel() + amount;
        while (points < 0 && level > 0) {
            level--;
            points += expToLevel();
        }
        while (points >= expToLevel()) {
            points -= expToLevel();
            level++;
        }
        exp = Math.max(0, points / expToLevel());
    }

    private int expToLevel() {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) {
            flying = false;
        }
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public float getFlySpeed() {
        return flySpeed;
    }

    @Override
    public void setFlySpeed(float value) {
        checkSpeed(value);
        flySpeed = value;
    }

    @Override
    public float getWalkSpeed() {
        return walkSpeed;
    }

    @Override
    public void setWalkSpeed(float value) {
        checkSpeed(value);
        walkSpeed = value;
    }

    private static void checkSpeed(float value) {
        if (value < -1 || value > 1) {
            throw new IllegalArgumentException(value + " is too high");
        }
    }

    // Connection

    @Override
    public InetSocketAddress getAddress() {
        // The port is always 25565 and the host is the stored text, left unresolved; on a server
        // this is the client's real socket address.
        return isOnline() ? InetSocketAddress.createUnresolved(address, 25565) : null;
    }

    @Override
    public int getPing() {
        // Always 0 in this stub, unlike a server, which reports the connection's measured latency.
        return 0;
    }

    @Override
    public void kick(Component message) {
        if (!isOnline()) {
            return;
        }
        PlayerKickEvent event = new PlayerKickEvent(this, message == null ? Component.text("Kicked by an operator.") : message);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        receive("(kicked) " + StandinServer.plain(event.reason()));
        server.disconnect(this);
    }

    @Override
    public void kickPlayer(String message) {
        kick(message == null ? null : StandinServer.legacy(message));
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        // The plugin argument is ignored, so one showPlayer from any plugin reveals the player
        // again; Bukkit keeps a player hidden until every plugin that hid them has shown them.
        // Hiding oneself is not rejected here, unlike Bukkit.
        hidden.add(player.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        hidden.remove(player.getUniqueId());
    }

    @Override
    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    @Override
    public void openSign(Sign sign, Side side) {
        receive("(sign editor) " + sign.getLocation().getBlockX() + " " + sign.getLocation().getBlockY() + " "
                + sign.getLocation().getBlockZ() + " " + side);
    }
}
