/*
 * Menu screens an order menu holder can represent.
 */
package me.miretec.ghostsmp.orders;

public enum OrderView {
    MAIN,
    BROWSE,
    YOUR_ORDERS,
    DETAIL,
    ITEM_SEARCH,
    CREATE,
    ENCHANTS,
    ORDER_SETTINGS,
    DELIVER
}
