/*
 * Routes chat from players who are creating a buy order into the order services instead of public
 * chat. A pending prompt in the order menu service takes precedence. Otherwise a pending order in
 * the order service receives the text, which it treats as an amount and then as a price per item,
 * and each result status gets its own reply. Every service call runs on the main thread through
 * the scheduler. Quitting or being kicked clears both kinds of pending state.
 */
package me.miretec.ghostsmp.listeners;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.orders.OrderPromptResult;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class OrderPromptListener implements Listener {

    private final GhostSMP plugin;

    public OrderPromptListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Menu prompts are checked first, so a player with both kinds of pending state has the
        // message consumed only by the menu service.
        if (plugin.getOrderMenuService().hasPendingPrompt(player.getUniqueId())) {
            event.setCancelled(true);
            // The text is converted and trimmed on the async thread, before scheduling.
            String message = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
            // The menu service handles its own replies, and no status comes back here.
            plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getOrderMenuService().handlePromptInput(player, message));
            return;
        }

        // Players with neither kind of pending state keep normal chat.
        if (!plugin.getOrderService().hasPendingOrder(player.getUniqueId())) {
            return;
        }

        event.setCancelled(true);
        String message = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            OrderPromptResult result = plugin.getOrderService().handlePendingOrderInput(player, message);
            // After AMOUNT_ACCEPTED the player is asked for the price per item, and the two
            // INVALID cases repeat the matching example.
            switch (result.status()) {
                case INVALID_AMOUNT -> {
                    player.sendMessage(MessageUtils.error("Enter a valid whole number amount, or type 'cancel'."));
                    player.sendMessage(MessageUtils.info("Example: 64"));
                }
                case AMOUNT_ACCEPTED -> {
                    player.sendMessage(MessageUtils.info("Amount set to " + result.requestedAmount() + "."));
                    player.sendMessage(MessageUtils.info("Type the price you will pay per item."));
                    player.sendMessage(MessageUtils.info("Example: 5 or 12.50"));
                }
                case INVALID_PRICE -> {
                    player.sendMessage(MessageUtils.error("Enter a valid positive price per item, or type 'cancel'."));
                    player.sendMessage(MessageUtils.info("Example: 5 or 12.50"));
                }
                // The shortfall message shows the result's totalCost with the currency symbol.
                case INSUFFICIENT_FUNDS -> player.sendMessage(MessageUtils.error("You need " + plugin.getCurrencySymbol() + MessageUtils.formatAmount(result.totalCost()) + " to create that order."));
                case CANCELLED -> {
                    player.sendMessage(MessageUtils.info("Order creation cancelled."));
                    plugin.getOrderMenuService().openMainMenu(player);
                }
                case CREATED -> {
                    // The escrowed sum reported is the result's totalCost.
                    player.sendMessage(MessageUtils.success("Order created. Escrowed " + plugin.getCurrencySymbol() + MessageUtils.formatAmount(result.totalCost()) + "."));
                    plugin.getOrderMenuService().openYourOrdersMenu(player, 0);
                }
            }
        });
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Both the menu session and the pending order are cleared so that neither is left behind
        // after the player leaves.
        plugin.getOrderMenuService().clearCreationSession(event.getPlayer().getUniqueId());
        plugin.getOrderService().clearPendingOrder(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerKick(PlayerKickEvent event) {
        plugin.getOrderMenuService().clearCreationSession(event.getPlayer().getUniqueId());
        plugin.getOrderService().clearPendingOrder(event.getPlayer().getUniqueId());
    }
}
