/*
 * Validates and normalizes home names, then delegates per-player home storage, keyed by UUID, to
 * HomeStorage; resolveLocation turns a stored HomeLocation into a Bukkit Location.
 */
package me.miretec.ghostsmp.homes;

import java.util.Locale;
import java.util.Map;

import me.miretec.ghostsmp.storage.HomeStorage;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class HomeService {
    private static final int MAX_HOME_NAME_LENGTH = 24;

    private final HomeStorage storage;

    public HomeService(HomeStorage storage) {
        this.storage = storage;
    }

    /**
     * Returns false without saving when the normalized name is invalid; the saved location is the
     * player's current one.
     */
    public boolean setHome(Player player, String rawName) {
        String homeName = normalizeName(rawName);
        if (!isValidName(homeName)) {
            return false;
        }

        storage.setHome(player.getUniqueId(), homeName, HomeLocation.fromLocation(player.getLocation()));
        return true;
    }

    public HomeLocation getHome(Player player, String rawName) {
        String homeName = normalizeName(rawName);
        if (!isValidName(homeName)) {
            return null;
        }
        return storage.getHome(player.getUniqueId(), homeName);
    }

    public Map<String, HomeLocation> getHomes(Player player) {
        return storage.getHomes(player.getUniqueId());
    }

    public boolean deleteHome(Player player, String rawName) {
        String homeName = normalizeName(rawName);
        if (!isValidName(homeName)) {
            return false;
        }
        return storage.deleteHome(player.getUniqueId(), homeName);
    }

    /**
     * Null or blank names become "home"; other names are only lower-cased with Locale.ROOT, not
     * trimmed, so " Base" becomes " base" and then fails validation on the space.
     */
    public String normalizeName(String rawName) {
        if (rawName == null || rawName.isBlank()) {
            return "home";
        }
        return rawName.toLowerCase(Locale.ROOT);
    }

    /**
     * Accepts 1 to 24 characters of letters, digits, underscore or hyphen;
     * Character.isLetterOrDigit also accepts non-ASCII letters and digits.
     */
    public boolean isValidName(String homeName) {
        if (homeName == null || homeName.isBlank() || homeName.length() > MAX_HOME_NAME_LENGTH) {
            return false;
        }

        for (int index = 0; index < homeName.length(); index++) {
            char character = homeName.charAt(index);
            if (!Character.isLetterOrDigit(character) && character != '_' && character != '-') {
                return false;
            }
        }
        return true;
    }

    public Location resolveLocation(HomeLocation homeLocation) {
        // A null home yields null instead of throwing.
        return homeLocation == null ? null : homeLocation.toLocation();
    }
}
