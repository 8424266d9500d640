/*
 * Defines three crate tiers. Each pairs a lookup id and a display name with the key item id that
 * CrateService compares against key items, plus the key's display name.
 */
package me.miretec.ghostsmp.crates;

import java.util.Locale;

public enum CrateType {
    COMMON("common", "Common", "common_key", "Common Key"),
    PRIME("prime", "Prime", "prime_key", "Prime Key"),
    CRIMSON("crimson", "Crimson", "crimson_key", "Crimson Key");

    private final String id;
    private final String displayName;
    private final String keyItemId;
    private final String keyDisplayName;

    CrateType(String id, String displayName, String keyItemId, String keyDisplayName) {
        this.id = id;
        this.displayName = displayName;
        this.keyItemId = keyItemId;
        this.keyDisplayName = keyDisplayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getKeyItemId() {
        return keyItemId;
    }

    public String getKeyDisplayName() {
        return keyDisplayName;
    }

    /**
     * Null or blank input returns null. Other input is lowercased with Locale.ROOT and compared
     * with the lowercase ids, so "PRIME" finds PRIME and unknown ids return null.
     */
    public static CrateType findById(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }

        String normalized = id.toLowerCase(Locale.ROOT);
        for (CrateType crateType : values()) {
            if (crateType.id.equals(normalized)) {
                return crateType;
            }
        }

        return null;
    }
}
