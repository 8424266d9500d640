/*
 * Delivers private messages between two players, refusing messages to oneself and messages the
 * recipient ignores according to the shared IgnoreService. Each delivered message records both
 * players as each other's last partner, which getReplyTarget reads, and copies the text to online
 * social-spy players outside the conversation. All state is in memory and wiped by clear().
 */
package me.miretec.ghostsmp.player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class MessageService {
    private final IgnoreService ignoreService;
    /**
     * Kept symmetric: after A messages B, A maps to B and B maps to A, so either side can reply.
     */
    private final Map<UUID, UUID> lastMessagePartner = new HashMap<>();
    private final Set<UUID> socialSpyPlayers = new HashSet<>();

    public MessageService(IgnoreService ignoreService) {
        this.ignoreService = ignoreService;
    }

    public MessageResult sendPrivateMessage(Player sender, Player target, String message) {
        if (sender.getUniqueId().equals(target.getUniqueId())) {
            return MessageResult.SELF;
        }

        // The check is from the recipient's side: the message is blocked when the target ignores
        // the sender, not the reverse.
        if (ignoreService.isIgnoring(target.getUniqueId(), sender.getUniqueId())) {
            return MessageResult.IGNORED;
        }

        sender.sendMessage(MessageUtils.info("[me -> " + target.getName() + "] " + message));
        target.sendMessage(MessageUtils.info("[" + sender.getName() + " -> me] " + message));
        lastMessagePartner.put(sender.getUniqueId(), target.getUniqueId());
        lastMessagePartner.put(target.getUniqueId(), sender.getUniqueId());
        notifySocialSpy(sender, target, message);
        return MessageResult.SENT;
    }

    public Player getReplyTarget(Player player) {
        UUID targetId = lastMessagePartner.get(player.getUniqueId());
        // Gives null both when no partner was recorded and when Bukkit.getPlayer finds the partner
        // not online.
        return targetId == null ? null : Bukkit.getPlayer(targetId);
    }

    public boolean toggleSocialSpy(UUID playerId) {
        if (socialSpyPlayers.remove(playerId)) {
            return false;
        }

        socialSpyPlayers.add(playerId);
        return true;
    }

    public void clear() {
        lastMessagePartner.clear();
        socialSpyPlayers.clear();
    }

    private void notifySocialSpy(Player sender, Player target, String message) {
        String spyMessage = "[Spy] " + sender.getName() + " -> " + target.getName() + ": " + message;
        for (UUID playerId : socialSpyPlayers) {
            Player spy = Bukkit.getPlayer(playerId);
            // Skips offline spies and the two participants, who already see the message
            // themselves.
            if (spy == null || !spy.isOnline() || spy.getUniqueId().equals(sender.getUniqueId())
                    || spy.getUniqueId().equals(target.getUniqueId())) {
                continue;
            }

            spy.sendMessage(MessageUtils.info(spyMessage));
        }
    }

    public enum MessageResult {
        SENT,
        SELF,
        IGNORED
    }
}
