/*
 * Lifecycle states of a buy order.
 */
package me.miretec.ghostsmp.orders;

public enum OrderStatus {
    ACTIVE,
    COMPLETED,
    CANCELLED,
    EXPIRED
}
