/*
 * Turns a player's next chat message into the price for their pending auction listing instead of
 * sending it to other players. The async chat handler cancels the message, reduces it to trimmed
 * plain text and passes it to the auction service on the main thread. It then replies according to
 * the result status and, on cancel or success, reopens the player's own listings menu. When a
 * player quits or is kicked, the auction service is asked to return that player's pending listing.
 */
package me.miretec.ghostsmp.listeners;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.auction.AuctionPromptResult;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class AuctionPromptListener implements Listener {

    private final GhostSMP plugin;

    public AuctionPromptListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // This runs on the async chat thread, and players without a pending listing return here
        // with their chat untouched.
        if (!plugin.getAuctionService().hasPendingListing(player.getUniqueId())) {
            return;
        }

        // Cancelling keeps the typed price out of public chat.
        event.setCancelled(true);
        // The text is extracted before scheduling so the task captures only a String, and trimming
        // makes " 250 " read as "250".
        String message = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // The service call, the replies and the menu opening all run on the main server thread
        // through runTask.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Only a CREATED result carries a listing, and only that branch reads its price.
            AuctionPromptResult result = plugin.getAuctionService().handlePendingListingInput(player, message);
            switch (result.status()) {
                case INVALID -> {
                    player.sendMessage(MessageUtils.error("Enter a valid positive price, or type 'cancel'."));
                    player.sendMessage(MessageUtils.info("Example: 250 or 1250.50"));
                }
                case CANCELLED -> {
                    player.sendMessage(MessageUtils.info("Auction listing cancelled. Your item was returned."));
                    // Reopens the player's own items menu at page 0.
                    plugin.getAuctionMenuService().openMyItemsMenu(player, 0);
                }
                case CREATED -> {
                    player.sendMessage(MessageUtils.success("Auction listing created for "
                            + plugin.getCurrencySymbol()
                            + MessageUtils.formatAmount(result.listing().getPrice())
                            + "."));
                    plugin.getAuctionMenuService().openMyItemsMenu(player, 0);
                }
            }
        });
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getAuctionService().returnPendingListing(event.getPlayer());
    }

    @EventHandler
    public void onPlayerKick(PlayerKickEvent event) {
        plugin.getAuctionService().returnPendingListing(event.getPlayer());
    }
}
