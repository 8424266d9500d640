/*
 * Manages player-to-player teleport requests that wait for the target's answer and expire after a
 * timeout. Each target holds at most one request in requestsByTarget. targetsByRequester indexes
 * the same requests by sender, so a requester can withdraw all of them, and removeRequestForTarget
 * and expireRequest keep the two maps in step. Accepting hands the actual move to TeleportService,
 * so its countdown, combat and movement rules apply. Per-player opt-out and auto-accept flags live
 * only in memory and are cleared by stop.
 */
package me.miretec.ghostsmp.teleport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class TpaService {
    /**
     * 1200 ticks, which is 60 seconds at the normal 20 ticks per second.
     */
    private static final long REQUEST_TIMEOUT_TICKS = 20L * 60L;

    private final GhostSMP plugin;
    /**
     * Keyed by target UUID. A second request to the same target is refused until this one is
     * accepted, denied, cancelled or expired.
     */
    private final Map<UUID, TpaRequest> requestsByTarget = new HashMap<>();
    /**
     * Reverse index from requester to the targets of their open requests. A requester may have
     * several, one per target, and empty sets are removed.
     */
    private final Map<UUID, Set<UUID>> targetsByRequester = new HashMap<>();
    /**
     * Holds players who turned requests off, so every player accepts requests by default.
     */
    private final Set<UUID> disabledTargets = new HashSet<>();
    private final Set<UUID> autoAcceptTargets = new HashSet<>();

    public TpaService(GhostSMP plugin) {
        this.plugin = plugin;
    }

    public RequestStatus requestTeleport(Player requester, Player target) {
        return createRequest(requester, target, RequestType.TO_TARGET);
    }

    public RequestStatus requestTeleportHere(Player requester, Player target) {
        return createRequest(requester, target, RequestType.HERE);
    }

    /**
     * Checks run in the order self, opt-out, existing request, so a player requesting themselves
     * gets SELF even if they opted out. On success a timeout task is scheduled and the request is
     * stored in both maps. The names captured here are reused in later messages even after the
     * player goes offline.
     */
    private RequestStatus createRequest(Player requester, Player target, RequestType requestType) {
        if (requester.getUniqueId().equals(target.getUniqueId())) {
            return RequestStatus.SELF;
        }

        if (disabledTargets.contains(target.getUniqueId())) {
            return RequestStatus.TARGET_DISABLED;
        }

        if (requestsByTarget.containsKey(target.getUniqueId())) {
            return RequestStatus.TARGET_ALREADY_HAS_REQUEST;
        }

        UUID requesterId = requester.getUniqueId();
        UUID targetId = target.getUniqueId();

        // The timeout carries both IDs so expireRequest can confirm they still match the stored
        // request.
        BukkitTask timeoutTask = Bukkit.getScheduler().runTaskLater(
            plugin,
            () -> expireRequest(requesterId, targetId),
            REQUEST_TIMEOUT_TICKS
        );

        TpaRequest request = new TpaRequest(
            requesterId,
            requester.getName(),
            targetId,
            target.getName(),
            requestType,
            timeoutTask
        );
        requestsByTarget.put(targetId, request);
        targetsByRequester.computeIfAbsent(requesterId, ignored -> new HashSet<>()).add(targetId);
        return RequestStatus.CREATED;
    }

    /**
     * Removes the request first, so it is consumed even when the requester is offline. A refused
     * start, such as the teleporting player being in combat, still returns ACCEPTED; only the
     * message differs.
     */
    public AcceptStatus accept(Player target) {
        TpaRequest request = removeRequestForTarget(target.getUniqueId());
        if (request == null) {
            return AcceptStatus.NO_REQUEST;
        }

        Player requester = Bukkit.getPlayer(request.requesterId());
        if (requester == null || !requester.isOnline()) {
            target.sendMessage(MessageUtils.error(request.requesterName() + " is no longer online."));
            return AcceptStatus.REQUESTER_OFFLINE;
        }

        // For HERE the target moves to where the requester stands at accept time. Otherwise the
        // requester moves to the target's position at accept time.
        if (request.requestType() == RequestType.HERE) {
            boolean started = plugin.getTeleportService().startTeleport(
                target,
                requester.getLocation(),
                "Teleported to " + requester.getName() + "."
            );
            if (started) {
                requester.sendMessage(MessageUtils.success(target.getName() + " accepted your teleport-here request."));
            } else {
                requester.sendMessage(MessageUtils.error(target.getName() + " accepted, but their teleport could not start."));
            }
            return AcceptStatus.ACCEPTED;
        }

        boolean started = plugin.getTeleportService().startTeleport(
            requester,
            target.getLocation(),
            "Teleported to " + target.getName() + "."
        );
        if (started) {
            target.sendMessage(MessageUtils.success("Accepted teleport request from " + requester.getName() + "."));
        } else {
            target.sendMessage(MessageUtils.error(requester.getName() + "'s teleport could not start."));
        }
        return AcceptStatus.ACCEPTED;
    }

    /**
     * Returns false when no request is waiting. The requester is told only if online, and the
     * stored requester name is used in the target's message.
     */
    public boolean deny(Player target) {
        TpaRequest request = removeRequestForTarget(target.getUniqueId());
        if (request == null) {
            return false;
        }

        Player requester = Bukkit.getPlayer(request.requesterId());
        if (requester != null && requester.isOnline()) {
            requester.sendMessage(MessageUtils.error(target.getName() + " denied your teleport request."));
        }

        target.sendMessage(MessageUtils.success("Denied teleport request from " + request.requesterName() + "."));
        return true;
    }

    /**
     * The requester's whole target set is detached first, so removeRequestForTarget finds no set
     * to edit for this requester. Entries whose request is already gone are skipped and not
     * counted. With open requests to two targets, the requester sees "Cancelled 2 teleport
     * request(s)." and true is returned.
     */
    public boolean cancel(Player requester) {
        Set<UUID> targetIds = targetsByRequester.remove(requester.getUniqueId());
        if (targetIds == null || targetIds.isEmpty()) {
            return false;
        }

        int cancelled = 0;
        for (UUID targetId : new HashSet<>(targetIds)) {
            TpaRequest request = removeRequestForTarget(targetId);
            if (request == null) {
                continue;
            }

            cancelled++;
            Player target = Bukkit.getPlayer(request.targetId());
            if (target != null && target.isOnline()) {
                target.sendMessage(MessageUtils.error(requester.getName() + " cancelled their teleport request."));
            }
        }

        requester.sendMessage(MessageUtils.success("Cancelled " + cancelled + " teleport request(s)."));
        return cancelled > 0;
    }

    /**
     * Returns the new state: true when requests were just turned back on, false when they were
     * just turned off.
     */
    public boolean toggleRequests(UUID playerId) {
        if (disabledTargets.remove(playerId)) {
            return true;
        }

        disabledTargets.add(playerId);
        return false;
    }

    /**
     * Returns the new state, true when auto-accept was just turned on. This is the opposite sense
     * from toggleRequests, because this set holds opt-ins rather than opt-outs.
     */
    public boolean toggleAutoAccept(UUID playerId) {
        if (autoAcceptTargets.remove(playerId)) {
            return false;
        }

        autoAcceptTargets.add(playerId);
        return true;
    }

    public boolean isAutoAccepting(UUID playerId) {
        return autoAcceptTargets.contains(playerId);
    }

    public boolean isAcceptingRequests(UUID playerId) {
        return !disabledTargets.contains(playerId);
    }

    /**
     * Cancels each pending timeout so none fires after shutdown, then drops requests and both
     * toggle sets, so opt-outs and auto-accept do not survive a stop.
     */
    public void stop() {
        requestsByTarget.values().forEach(request -> request.timeoutTask().cancel());
        requestsByTarget.clear();
        targetsByRequester.clear();
        disabledTargets.clear();
        autoAcceptTargets.clear();
    }

    /**
     * Runs from the timeout task. The requester check leaves alone a stored request that belongs
     * to a different requester. Each player is told only if online.
     */
    private void expireRequest(UUID requesterId, UUID targetId) {
        TpaRequest request = requestsByTarget.get(targetId);
        if (request == null || !request.requesterId().equals(requesterId)) {
            return;
        }

        requestsByTarget.remove(targetId);
        removeRequesterTarget(requesterId, targetId);

        Player requester = Bukkit.getPlayer(requesterId);
        if (requester != null && requester.isOnline()) {
            requester.sendMessage(MessageUtils.error("Your teleport request to " + request.targetName() + " expired."));
        }

        Player target = Bukkit.getPlayer(targetId);
        if (target != null && target.isOnline()) {
            target.sendMessage(MessageUtils.error("Teleport request from " + request.requesterName() + " expired."));
        }
    }

    /**
     * Shared removal path for accept, deny and cancel. It clears both maps and cancels the
     * timeout, so the timeout never fires for a handled request. Returns null when the target has
     * no request.
     */
    private TpaRequest removeRequestForTarget(UUID targetId) {
        TpaRequest request = requestsByTarget.remove(targetId);
        if (request == null) {
            return null;
        }

        removeRequesterTarget(request.requesterId(), targetId);
        request.timeoutTask().cancel();
        return request;
    }

    /**
     * Drops the requester's set once it is empty, so the map holds no empty entries.
     */
    private void removeRequesterTarget(UUID requesterId, UUID targetId) {
        Set<UUID> targetIds = targetsByRequester.get(requesterId);
        if (targetIds == null) {
            return;
        }

        targetIds.remove(targetId);
        if (targetIds.isEmpty()) {
            targetsByRequester.remove(requesterId);
        }
    }

    public enum RequestStatus {
        CREATED,
        SELF,
        REQUESTER_ALREADY_WAITING,
        TARGET_ALREADY_HAS_REQUEST,
        TARGET_DISABLED
    }

    public enum AcceptStatus {
        ACCEPTED,
        NO_REQUEST,
        REQUESTER_OFFLINE
    }

    private enum RequestType {
        TO_TARGET,
        HERE
    }

    /**
     * Snapshot of one request. The stored names let messages name a player who has gone offline.
     */
    private record TpaRequest(
        UUID requesterId,
        String requesterName,
        UUID targetId,
        String targetName,
        RequestType requestType,
        BukkitTask timeoutTask
    ) {
    }
}
