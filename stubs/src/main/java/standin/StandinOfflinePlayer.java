// Stand-in server for GhostSMP's tests and console start: what the server keeps of a player, online or not.
package standin;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

public final class StandinOfflinePlayer implements OfflinePlayer {
    private final StandinServer server;
    private final UUID id;
    String name;
    boolean op;
    final Map<String, Boolean> permissions = new LinkedHashMap<>();
    final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    long firstPlayed;
    long lastPlayed;
    boolean playedBefore;
    StandinPlayer player;
    boolean online;

    StandinOfflinePlayer(StandinServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Player getPlayer() {
        return online ? player : null;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public long getLastPlayed() {
        return lastPlayed;
    }

    @Override
    public boolean isBanned() {
        return name != null && server.getBanList(BanList.Type.NAME).isBanned(name);
    }

    @Override
    public boolean isWhitelisted() {
        // Always false in this stub, unlike Bukkit, which reports whether the player is on the
        // server's whitelist.
        return false;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        // Any statistic is read here, defaulting to 0; Bukkit instead throws for a statistic that
        // needs a block, item or entity type, and so does setStatistic.
        return statistics.getOrDefault(statistic, 0);
    }

    @Override
    public void setStatistic(Statistic statistic, int newValue) {
        if (newValue < 0) {
            throw new IllegalArgumentException("Value must be greater than or equal to 0");
        }
        statistics.put(statistic, newValue);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OfflinePlayer player && id.equals(player.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
