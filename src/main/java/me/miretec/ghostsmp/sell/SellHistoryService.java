/*
 * Records each sale as the newest entry of a per-player history kept in SellHistoryStorage, capped
 * at fifty entries.
 */
package me.miretec.ghostsmp.sell;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.miretec.ghostsmp.storage.SellHistoryStorage;

public final class SellHistoryService {
    private static final int MAX_ENTRIES = 50;
    private final SellHistoryStorage storage;

    public SellHistoryService(SellHistoryStorage storage) {
        this.storage = storage;
    }

    public void recordSale(UUID playerId, SellResult result, String source) {
        List<SellHistoryEntry> updatedHistory = new ArrayList<>();
        // The new entry goes first, so the history runs from newest to oldest.
        updatedHistory.add(new SellHistoryEntry(
                System.currentTimeMillis(),
                result.totalEarned(),
                result.itemCount(),
                result.stackCount(),
                normalizeSource(source)
        ));

        List<SellHistoryEntry> existingHistory = storage.getHistory(playerId);
        // At most 49 old entries are kept, so with the new one the list holds at most 50; with 50
        // existing entries, the first 49 stay and the oldest is dropped.
        int entriesToKeep = Math.min(existingHistory.size(), MAX_ENTRIES - 1);
        updatedHistory.addAll(existingHistory.subList(0, entriesToKeep));
        storage.setHistory(playerId, updatedHistory);
    }

    public List<SellHistoryEntry> getHistory(UUID playerId) {
        return storage.getHistory(playerId);
    }

    private String normalizeSource(String source) {
        // Null or blank sources are recorded as "sell".
        return source == null || source.isBlank() ? "sell" : source;
    }
}
