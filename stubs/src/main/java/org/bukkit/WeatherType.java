// Stand-in of the Paper API (org.bukkit.WeatherType): only what GhostSMP calls.
package org.bukkit;

public enum WeatherType {
    DOWNFALL,
    CLEAR
}
