/*
 * Drives the plugin's teleport commands end to end through console lines fed to TestServer.
 * "join", "move", "op" and "setblock" set the scene, "Name /command" runs a command as that
 * player, "tick N" advances time so a pending teleport can finish, and where reads the resulting
 * position back. restart stops the server and boots another on the same folder, so anything a
 * later assertion finds must have been written to disk and loaded again. yaml reads the saved
 * files directly to check what was written. Each run returns only the lines printed during that
 * call, so every message is asserted on the call that produced it.
 */
package me.miretec.ghostsmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Homes, warps, spawn, back, top, rtp and tpa, driven through the console. A
 * teleport's countdown ends on the 101st tick after the command.
 */
class TeleportJobsTest {

    /**
     * JUnit injects a new empty directory for each test method, so homes, warps and spawn settings
     * from one test never reach another.
     */
    @TempDir
    File folder;

    /** The player's position as "show" prints it, e.g. "world 0.5 64.0 0.5". */
    private static String where(TestServer server, String name) {
        // Picks the first "show" line with the player's prefix, keeps the text from "world " on
        // and drops everything after the first comma; orElseThrow fails the test when no such line
        // exists, for example when the player is offline.
        return server.run("show " + name).stream()
                .filter(line -> line.startsWith("[show " + name + "] world "))
                .map(line -> line.substring(line.indexOf("world ")).split(",")[0])
                .findFirst().orElseThrow();
    }

    @Test
    void homesByNameAndMenuSurviveRestart() {
        try (TestServer server = new TestServer(folder)) {
            // The name is stored lowercased, so the later "/home BASE" must find it regardless of
            // case.
            assertTrue(server.run("join Alice", "Alice /sethome Base").contains("[Alice] Set home 'base'."));
            // Moving away first makes the position check meaningful; the teleport lands only once
            // the countdown has elapsed.
            server.run("move Alice 10 64 10", "Alice /home BASE", "tick 101");
            // The home was set before any move, so it holds the position Alice had on joining.
            assertEquals("world 0.5 64.0 0.5", where(server, "Alice"));

            // A dot is outside the allowed characters, so the home is refused.
            assertTrue(server.run("Alice /sethome bad.name").contains("[Alice] Home names must be 1-24 letters, numbers, underscores, or dashes."));
            assertTrue(server.run("Alice /home nope").contains("[Alice] That home does not exist."));

            // After this the home can only come from homes.yml, and Alice is offline until she
            // joins again.
            server.restart();
            // The homes.yml key is the name-based UUID of the text "OfflinePlayer:" plus the name,
            // so it must match the id the server gives Alice.
            String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:Alice").getBytes(StandardCharsets.UTF_8)).toString();
            assertEquals("world", server.yaml("homes.yml").getString("homes." + uuid + ".base.world-name"));
            // Without a name, /home opens a menu listing each home as an item, here a bed labelled
            // with the home's name in slot 0.
            List<String> menu = server.run("join Alice", "move Alice 10 64 10", "Alice /home");
            assertTrue(menu.stream().anyMatch(line -> line.contains("slot 0: RED_BED x1 \"base\"")), menu::toString);
            // Clicking a slot still goes through the countdown rather than teleporting at once.
            assertTrue(server.run("click Alice 0", "tick 101").contains("[Alice] Teleported to home 'base'."));
            assertEquals("world 0.5 64.0 0.5", where(server, "Alice"));

            assertTrue(server.run("Alice /delhome base").contains("[Alice] Deleted home 'base'."));
            assertTrue(server.run("Alice /delhome base").contains("[Alice] That home does not exist."));
            // Deleting the only home removes the player's whole section from the file, not just
            // the entry.
            assertFalse(server.yaml("homes.yml").contains("homes." + uuid));
        }
    }

    @Test
    void warpsAreSetByAdminsAndSurviveRestart() {
        try (TestServer server = new TestServer(folder)) {
            // Only Alice is op, which is what separates the two /setwarp outcomes below.
            server.run("join Alice", "join Bob", "op Alice", "move Alice 30 70 -5");
            assertTrue(server.run("Bob /setwarp x").contains("[Bob] I'm sorry, but you do not have permission to perform this command."));
            assertTrue(server.run("Alice /setwarp Shop").contains("[Alice] Set warp 'shop'."));
            assertTrue(server.run("Alice /setwarp a.b").contains("[Alice] Warp names must be 1-24 letters, numbers, underscores, or dashes."));
            // The warp is already on disk before any restart, so it is written when set, not only
            // on shutdown.
            assertEquals(30.0, server.yaml("warps.yml").getDouble("warps.shop.x"));

            server.restart();
            server.run("join Bob");
            assertTrue(server.run("Bob /warp nope").contains("[Bob] That warp does not exist."));
            assertTrue(server.run("Bob /warp").contains("[Bob] Usage: /warp <name>"));
            assertTrue(server.run("Bob /warp SHOP", "tick 101").contains("[Bob] Teleported to warp 'shop'."));
            // Warps keep the exact coordinates they were set at; nothing is moved to a block
            // centre.
            assertEquals("world 30.0 70.0 -5.0", where(server, "Bob"));
        }
    }

    @Test
    void spawnFollowsSetSpawn() {
        try (TestServer server = new TestServer(folder)) {
            // Before /setspawn, /spawn goes to the default spawn, the same point a player joins
            // at.
            server.run("join Alice", "move Alice 20 64 20", "Alice /spawn", "tick 101");
            assertEquals("world 0.5 64.0 0.5", where(server, "Alice"));

            server.run("op Alice", "move Alice 7 70 7", "Alice /setspawn");
            // /setspawn writes into config.yml, so the new spawn survives a restart as well.
            assertEquals("world", server.yaml("config.yml").getString("spawn.world"));
            assertTrue(server.run("move Alice 0 64 0", "Alice /spawn", "tick 101").contains("[Alice] Teleported to spawn."));
            assertEquals("world 7.0 70.0 7.0", where(server, "Alice"));
        }
    }

    @Test
    void backReturnsAndMovingCancelsTheCountdown() {
        try (TestServer server = new TestServer(folder)) {
            assertTrue(server.run("join Alice", "Alice /back").contains("[Alice] You have no previous location to return to."));
            // Only 30 ticks pass, so the countdown is still running when Alice moves.
            server.run("move Alice 20 64 20", "Alice /spawn", "tick 30");
            assertTrue(server.run("move Alice 21 64 20").contains("[Alice] Teleport cancelled because you moved."));
            // Waiting past the full countdown proves the cancelled teleport never fires.
            server.run("tick 101");
            assertEquals("world 21.0 64.0 20.0", where(server, "Alice"));

            // This teleport records 21 64 20 as the previous location that /back returns to.
            server.run("Alice /spawn", "tick 101");
            assertTrue(server.run("Alice /back", "tick 101").contains("[Alice] Returned to your previous location."));
            assertEquals("world 21.0 64.0 20.0", where(server, "Alice"));
        }
    }

    @Test
    void topAndRtpLandOnTheSurface() {
        try (TestServer server = new TestServer(folder)) {
            // The stone at y 80 is the highest block above the start, so /top should land one
            // block above it at y 81; x 3.2 and z 3.7 both floor to block 3, whose centre is 3.5.
            server.run("join Alice", "setblock 3 80 3 STONE", "move Alice 3.2 64 3.7", "Alice /top", "tick 101");
            assertEquals("world 3.5 81.0 3.5", where(server, "Alice"));

            assertTrue(server.run("Alice /randomteleport", "tick 101").contains("[Alice] Teleported to a random location."));
            // The destination is random, so only its shape is checked: block-centred x and z,
            // negative allowed, on y 64.0.
            assertTrue(where(server, "Alice").matches("world -?\\d+\\.5 64\\.0 -?\\d+\\.5"), where(server, "Alice"));
        }
    }

    @Test
    void tpaIsAcceptedAndBringsTheRequester() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "move Bob 5 64 5");
            // Both prompt lines go to Bob, the target, although Alice runs the command.
            List<String> sent = server.run("Alice /tpa bob");
            assertTrue(sent.contains("[Bob] Alice wants to teleport to you."), sent::toString);
            assertTrue(sent.contains("[Bob] Use /tpaccept to accept or /tpdeny to deny."));
            assertTrue(server.run("Bob /tpaccept", "tick 101").contains("[Alice] Teleported to Bob."));
            // /tpa moves the requester to the target's exact position, 5.0 64.0 5.0, without
            // centring.
            assertEquals("world 5.0 64.0 5.0", where(server, "Alice"));
        }
    }

    @Test
    void tpaRulesAndAutoAccept() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "join Carl");
            assertTrue(server.run("Alice /tpa Alice").contains("[Alice] You cannot send a teleport request to yourself."));
            // Dave never joined, so he counts as not online.
            assertTrue(server.run("Alice /tpa Dave").contains("[Alice] That player is not online."));
            assertTrue(server.run("Bob /tpaccept").contains("[Bob] You have no pending teleport request."));

            server.run("Alice /tpahere Bob");
            // A target holds at most one pending request, so Carl is turned away while Alice's
            // stands.
            assertTrue(server.run("Carl /tpa Bob").contains("[Carl] Bob already has a pending teleport request."));
            assertTrue(server.run("Bob /tpdeny").contains("[Alice] Bob denied your teleport request."));
            // The deny cleared the request, so a second deny finds nothing.
            assertTrue(server.run("Bob /tpdeny").contains("[Bob] You have no pending teleport request."));

            server.run("Alice /tpa Bob");
            // Cancelling tells the target, Bob, rather than only the sender.
            assertTrue(server.run("Alice /tpcancel").contains("[Bob] Alice cancelled their teleport request."));
            assertTrue(server.run("Alice /tpcancel").contains("[Alice] You have no pending teleport request."));

            server.run("Bob /tptoggle");
            // Bob's toggle is still on, so Alice's new request is refused.
            assertTrue(server.run("Alice /tpa Bob").contains("[Alice] Bob is not accepting teleport requests."));

            server.run("Carl /tpauto", "move Alice 9 64 9");
            // Carl auto-accepts, so the request is accepted at once and no accept or deny prompt
            // is shown.
            List<String> auto = server.run("Alice /tpahere Carl");
            assertTrue(auto.contains("[Alice] Carl accepted your teleport-here request."), auto::toString);
            assertFalse(auto.contains("[Carl] Use /tpaccept to accept or /tpdeny to deny."));
            server.run("tick 101");
            // A teleport-here moves the target, Carl, to where Alice stood when she sent it.
            assertEquals("world 9.0 64.0 9.0", where(server, "Carl"));
        }
    }
}
