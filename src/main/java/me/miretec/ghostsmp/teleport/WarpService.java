/*
 * Validates and normalizes warp names and passes warp operations to WarpStorage, which holds saved
 * positions as HomeLocation values. Every operation that takes a name lowercases it and rejects
 * invalid names before touching storage, so lookups ignore case.
 */
package me.miretec.ghostsmp.teleport;

import java.util.Locale;
import java.util.Map;

import me.miretec.ghostsmp.homes.HomeLocation;
import me.miretec.ghostsmp.storage.WarpStorage;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class WarpService {
    private static final int MAX_WARP_NAME_LENGTH = 24;

    private final WarpStorage storage;

    public WarpService(WarpStorage storage) {
        this.storage = storage;
    }

    /**
     * Saves the player's current location under the normalized name. For an invalid name it
     * returns false and stores nothing.
     */
    public boolean setWarp(Player player, String rawName) {
        String warpName = normalizeName(rawName);
        if (!isValidName(warpName)) {
            return false;
        }

        storage.setWarp(warpName, HomeLocation.fromLocation(player.getLocation()));
        return true;
    }

    /**
     * Returns null for an invalid name without consulting storage.
     */
    public HomeLocation getWarp(String rawName) {
        String warpName = normalizeName(rawName);
        if (!isValidName(warpName)) {
            return null;
        }

        return storage.getWarp(warpName);
    }

    public Map<String, HomeLocation> getWarps() {
        return storage.getWarps();
    }

    public boolean deleteWarp(String rawName) {
        String warpName = normalizeName(rawName);
        if (!isValidName(warpName)) {
            return false;
        }

        return storage.deleteWarp(warpName);
    }

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the server's locale. Null or
     * blank input becomes an empty string, which isValidName rejects. No trimming is done, so "
     * spawn" keeps its space and fails validation.
     */
    public String normalizeName(String rawName) {
        if (rawName == null || rawName.isBlank()) {
            return "";
        }

        return rawName.toLowerCase(Locale.ROOT);
    }

    /**
     * Accepts 1 to 24 characters that are letters, digits, '_' or '-'. "spawn_1" passes, "my warp"
     * fails on the space, and a 25-character name fails on length.
     */
    public boolean isValidName(String warpName) {
        if (warpName == null || warpName.isBlank() || warpName.length() > MAX_WARP_NAME_LENGTH) {
            return false;
        }

        for (int i = 0; i < warpName.length(); i++) {
            char character = warpName.charAt(i);
            if (!Character.isLetterOrDigit(character) && character != '_' && character != '-') {
                return false;
            }
        }

        return true;
    }

    /**
     * Passes null through, so a missing warp yields a null Location.
     */
    public Location resolveLocation(HomeLocation warpLocation) {
        return warpLocation == null ? null : warpLocation.toLocation();
    }
}
