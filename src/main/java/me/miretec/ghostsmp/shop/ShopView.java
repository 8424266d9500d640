/*
 * Tells handleClick whether an open shop menu lists categories or one category's items.
 */
package me.miretec.ghostsmp.shop;

public enum ShopView {
    MAIN,
    CATEGORY
}
