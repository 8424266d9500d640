/*
 * Drives the moderation and staff commands through a TestServer and checks the chat lines each
 * command produces, players' positions and game modes from show output, and the saved warps file.
 * Each test opens its own server in a try-with-resources block, so the server is closed even when
 * an assertion fails. Console lines join, op, move and grant permission nodes to players before
 * the commands under test run. Teleports are followed by "tick 101" so the countdown finishes
 * before a position is read, while ban and mute expiry is checked with real sleeps just past one
 * second.
 */
package me.miretec.ghostsmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Staff teleports, bans, mutes, jails, game modes and the staff tools, driven through the console.
 * A teleport's countdown ends on the 101st tick after the command.
 */
class ModerationJobsTest {

    /**
     * The refusal text printed for every denied command; tests compare against it with the
     * player's tag in front.
     */
    private static final String REFUSED = "I'm sorry, but you do not have permission to perform this command.";

    @TempDir
    File folder;

    /** The player's position as "show" prints it, e.g. "world 0.5 64.0 0.5". */
    private static String where(TestServer server, String name) {
        // Keeps only the text before the first comma of the position line: "[show Alice] world
        // 10.0 64.0 10.0, SURVIVAL" gives "world 10.0 64.0 10.0". It throws if the player has no
        // such line.
        return server.run("show " + name).stream()
                .filter(line -> line.startsWith("[show " + name + "] world"))
                .map(line -> line.substring(line.indexOf("] ") + 2).split(",")[0])
                .findFirst().orElseThrow();
    }

    private static String mode(TestServer server, String name) {
        // Takes the second comma-separated field of the last show line, so it relies on the
        // position line being printed last; "world 0.5 64.0 0.5, CREATIVE, ..." gives "CREATIVE".
        return server.run("show " + name).getLast().split(", ")[1];
    }

    /**
     * The match is exact, so the player tag and all punctuation must agree.
     */
    private static boolean has(List<String> lines, String line) {
        return lines.contains(line);
    }

    @Test
    void staffTeleportsMovePlayersAndAreRefusedForNonOps() {
        try (TestServer server = new TestServer(folder)) {
            // Bob is moved off spawn so that a teleport to him has a target distinct from where
            // Alice stands.
            server.run("join Alice", "join Bob", "join Carl", "op Alice", "move Bob 10 64 10");
            // Bob is not an operator, so every staff teleport form, including the world switch,
            // must print the refusal.
            for (String command : List.of("/teleport Alice", "/tpall", "/tppos 1 2 3", "/tphere Alice", "/tpo Alice",
                    "/tpohere Alice", "/world world_nether")) {
                assertTrue(has(server.run("Bob " + command), "[Bob] " + REFUSED), command);
            }

            assertTrue(has(server.run("Alice /teleport Bob", "tick 101"), "[Alice] Teleported to Bob."));
            assertEquals("world 10.0 64.0 10.0", where(server, "Alice"));
            // /tpall moves the other two players, Bob and Carl, to Alice at 5,70,5 once the
            // countdown ends.
            List<String> all = server.run("Alice /tppos 5 70 5", "tick 101", "Alice /tpall", "tick 101");
            assertTrue(has(all, "[Alice] Teleported to world 5.0, 70.0, 5.0."), all::toString);
            assertTrue(has(all, "[Alice] Started teleporting 2 player(s) to Alice."));
            assertEquals("world 5.0 70.0 5.0", where(server, "Carl"));

            // Bob and Carl are moved apart again so each later teleport has a visible effect.
            server.run("move Bob 20 64 20", "move Carl 30 64 30");
            assertTrue(has(server.run("Alice /tphere Bob", "tick 101"), "[Bob] You were teleported to Alice."));
            assertEquals("world 5.0 70.0 5.0", where(server, "Bob"));
            // /tpohere pulls Carl to Alice, just as /tphere did, and this is checked by position
            // only.
            server.run("Alice /tpohere Carl", "tick 101");
            assertEquals("world 5.0 70.0 5.0", where(server, "Carl"));
            // /tpo goes the other way, moving Alice to Carl, so it is Alice's position that
            // changes.
            server.run("move Carl 30 64 30", "Alice /tpo Carl", "tick 101");
            assertEquals("world 30.0 64.0 30.0", where(server, "Alice"));
            // The console can teleport one player to another by naming both.
            assertTrue(has(server.run("/teleport Bob Carl", "tick 101"), "[console] Started teleporting Bob to Carl."));
            assertEquals("world 30.0 64.0 30.0", where(server, "Bob"));

            // An unloaded world is refused at once, with no countdown.
            assertTrue(has(server.run("Alice /world nowhere"), "[Alice] That world is not loaded."));
            assertTrue(has(server.run("Alice /world world_nether", "tick 101"), "[Alice] Teleported to world world_nether."));
            assertEquals("world_nether 0.5 64.0 0.5", where(server, "Alice"));
        }
    }

    @Test
    void bannedPlayersAreKickedAndRefusedUntilPardonedOrExpired() throws InterruptedException {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "op Alice", "join Bob 10.0.0.2", "join Carl 10.0.0.2");
            assertTrue(has(server.run("Bob /kick Alice"), "[Bob] " + REFUSED));
            List<String> kick = server.run("Alice /kick Carl being rude");
            assertTrue(has(kick, "[Carl] (kicked) being rude") && has(kick, "[Alice] Kicked Carl."), kick::toString);

            assertTrue(has(server.run("Alice /ban Bob griefing"), "[Bob] (kicked) griefing"));
            assertTrue(has(server.run("join Bob 10.0.0.9"), "[Bob] (refused) You are banned from this server. Reason: griefing"));
            assertTrue(has(server.run("Alice /whois Bob"), "[Alice] Banned: true"));
            assertTrue(has(server.run("Alice /unban Bob", "join Bob 10.0.0.2"), "[server] Bob joined the game"));

            List<String> ipBan = server.run("join Carl 10.0.0.2", "Alice /banip Carl");
            assertTrue(has(ipBan, "[Bob] (kicked) IP banned by an operator.") && has(ipBan, "[Alice] Banned IP 10.0.0.2."), ipBan::toString);
            assertTrue(server.run("join Dan 10.0.0.2").getFirst().startsWith("[Dan] (refused)"));
            assertTrue(has(server.run("join Dan 10.0.0.3"), "[server] Dan joined the game"));
            server.run("Alice /pardonip 10.0.0.2");
            assertTrue(has(server.run("join Bob 10.0.0.2"), "[server] Bob joined the game"));

            // The one-hour IP ban is lifted early by giving the address to /uunban, and /pardon
            // accepts the lowercase name bob.
            assertTrue(has(server.run("Alice /tempbanip Bob 1h"), "[Bob] (kicked) Temporary IP ban."));
            assertTrue(server.run("join Bob 10.0.0.2").getFirst().startsWith("[Bob] (refused) You are banned"));
            server.run("Alice /uunban 10.0.0.2");
            assertTrue(has(server.run("join Bob 10.0.0.2"), "[server] Bob joined the game"));
            server.run("Alice /ban Bob", "Alice /pardon bob");
            assertTrue(has(server.run("join Bob 10.0.0.2"), "[server] Bob joined the game"));

            // A one-second ban refuses the next join at once. After a 1.1-second sleep with no
            // ticks run, Bob joins, so expiry follows the wall clock.
            assertTrue(has(server.run("Alice /tempban Bob 1s spam"), "[Alice] Temporarily banned Bob."));
            assertTrue(server.run("join Bob").getFirst().startsWith("[Bob] (refused) You are banned from this server. Reason: spam"));
            Thread.sleep(1100);
            assertTrue(has(server.run("join Bob"), "[server] Bob joined the game"));
        }
    }

    @Test
    void mutedPlayersCannotChatUntilUnmutedOrExpired() throws InterruptedException {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "op Alice", "join Bob");
            // Only the start of the muted reply is checked, because the remaining time shown falls
            // below 10m once any time passes. A result of exactly one line shows the message
            // reached no one.
            assertTrue(has(server.run("Alice /mute Bob 10m"), "[Bob] You have been muted for 10m."));
            List<String> muted = server.run("Bob says hello");
            assertTrue(muted.getFirst().startsWith("[Bob] You are muted for 9m"), muted::toString);
            assertEquals(1, muted.size());
            assertTrue(has(server.run("Alice /profilepunishments Bob"), "[Alice] Muted: true"));

            // Unmuting lets Bob's next message reach Alice, and a second unmute is refused because
            // no mute remains.
            assertTrue(has(server.run("Alice /unmute Bob"), "[Bob] You have been unmuted."));
            assertTrue(has(server.run("Bob says free"), "[Alice] Bob: free"));
            assertTrue(has(server.run("Alice /unmute Bob"), "[Alice] That player is not currently muted."));

            // A mute with no duration lasts forever. A new 1s mute then replaces it, and after 1.1
            // seconds Bob's chat gets through again.
            server.run("Alice /mute Bob");
            assertTrue(has(server.run("Bob says x"), "[Bob] You are muted for forever."));
            server.run("Alice /mute Bob 1s");
            Thread.sleep(1100);
            assertTrue(has(server.run("Bob says back"), "[Alice] Bob: back"));
        }
    }

    @Test
    void jailsAreWarpsThatPlayersAreSentTo() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "op Alice", "join Bob");
            assertTrue(has(server.run("Bob /setjail x"), "[Bob] " + REFUSED));
            // Given no jail name, /jail uses the jail called 'jail', which must be set first.
            assertTrue(has(server.run("Alice /jail Bob"), "[Alice] Jail 'jail' does not exist. Set it with /setjail jail."));
            // 'jail' is set at 20,60,20 and the typed name Cell is saved lowercase as 'cell' at
            // 30,50,30, under the key jail_cell in warps.yml; /jails lists them as "cell, jail".
            server.run("move Alice 20 60 20", "Alice /setjail jail", "move Alice 30 50 30");
            assertTrue(has(server.run("Alice /setjail Cell"), "[Alice] Set jail 'cell'."));
            assertEquals(30.0, server.yaml("warps.yml").getDouble("warps.jail_cell.x"));
            assertTrue(has(server.run("Alice /jails"), "[Alice] Jails: cell, jail"));

            // Jailing teleports with the same countdown and lands Bob on the default jail.
            assertTrue(has(server.run("Alice /jail Bob", "tick 101"), "[Bob] You have been jailed."));
            assertEquals("world 20.0 60.0 20.0", where(server, "Bob"));
            // The first /unjail releases Bob. A second one is not refused; it answers that the
            // jail status was cleared.
            assertTrue(has(server.run("Alice /unjail Bob"), "[Alice] Released Bob."));
            assertTrue(has(server.run("Alice /unjail Bob"), "[Alice] Cleared jail status for Bob."));

            // /togglejail with a jail name jails Bob there, and without a name it releases him.
            assertTrue(has(server.run("Alice /togglejail Bob cell", "tick 101"), "[Bob] You have been jailed."));
            assertEquals("world 30.0 50.0 30.0", where(server, "Bob"));
            assertTrue(has(server.run("Alice /togglejail Bob"), "[Alice] Released Bob from jail."));

            // Deleting removes the warp entry, so a second delete and a toggle to that jail both
            // report that it does not exist.
            assertTrue(has(server.run("Alice /deljail cell"), "[Alice] Deleted jail 'cell'."));
            assertTrue(has(server.run("Alice /deljail cell"), "[Alice] That jail does not exist."));
            assertTrue(has(server.run("Alice /togglejail Bob cell"), "[Alice] That jail does not exist."));
            assertFalse(server.yaml("warps.yml").contains("warps.jail_cell"));
        }
    }

    @Test
    void gamemodeNodesGrantOnlyTheirOwnMode() {
        try (TestServer server = new TestServer(folder)) {
            // Bob gets only the creative node, and Carl gets none.
            server.run("join Alice", "op Alice", "join Bob", "join Carl", "perm Bob ghostsmp.command.gamemode.creative true");
            assertTrue(has(server.run("Bob /gamemode creative"), "[Bob] Gamemode set to creative."));
            // Alice sets Bob back to survival so that his /gmc has something to change.
            server.run("Alice /gms Bob");
            assertTrue(has(server.run("Bob /gmc"), "[Bob] Gamemode set to creative."));
            // These survival and spectator forms all need nodes Bob lacks, so each is refused and
            // Bob stays in CREATIVE.
            for (String command : List.of("/gamemode survival", "/gms", "/gma", "/gms2", "/gamemode sp")) {
                assertTrue(has(server.run("Bob " + command), "[Bob] You do not have permission to use this gamemode."), command);
            }
            assertEquals("CREATIVE", mode(server, "Bob"));
            assertTrue(has(server.run("Carl /gmc"), "[Carl] You do not have permission to use this gamemode."));

            // The number 3 is accepted as spectator, and both the target and the sender get a
            // message.
            List<String> set = server.run("Alice /gamemode 3 Carl");
            assertTrue(has(set, "[Carl] Gamemode set to spectator.") && has(set, "[Alice] Set Carl's gamemode to spectator."), set::toString);
            // A shortcut run from the console needs a player name.
            assertTrue(has(server.run("/gms"), "[console] Console must specify a player."));
            assertTrue(has(server.run("/gms Carl"), "[console] Set Carl's gamemode to survival."));

            // An explicit false on a mode node or a shortcut's node wins over operator status.
            server.run("perm Alice ghostsmp.command.gamemode.spectator false", "perm Alice ghostsmp.command.gmc false");
            assertTrue(has(server.run("Alice /gms2"), "[Alice] You do not have permission to use this gamemode."));
            assertTrue(has(server.run("Alice /gmc"), "[Alice] You do not have permission to use this gamemode."));
            assertTrue(has(server.run("Alice /gamemode creative"), "[Alice] Gamemode set to creative."));
            // An unknown mode name is answered with the four accepted ones.
            assertTrue(has(server.run("Alice /gamemode x"), "[Alice] Unknown gamemode. Use creative, spectator, survival, or adventure."));
        }
    }

    @Test
    void staffToolsSpySudoLookUpAndPunish() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "op Alice", "join Bob 10.0.0.2", "join Carl 10.0.0.2", "join Dan");
            // The first /socialspy turns spying on, so Bob's message to Carl is copied to Alice;
            // the second turns it off.
            assertTrue(has(server.run("Alice /socialspy", "Bob /msg Carl hi"), "[Alice] [Spy] Bob -> Carl: hi"));
            assertFalse(server.run("Alice /socialspy", "Bob /msg Carl hi").stream().anyMatch(line -> line.startsWith("[Alice] [Spy]")));
            // sudo runs /helpop as Bob, and Alice, being staff, receives the HelpOP line.
            List<String> sudo = server.run("Alice /sudo Bob /helpop need help");
            assertTrue(has(sudo, "[Alice] [HelpOP] Bob: need help") && has(sudo, "[Alice] Forced Bob to run /helpop need help."), sudo::toString);

            List<String> whois = server.run("Alice /whois Bob");
            assertTrue(has(whois, "[Alice] Address: 10.0.0.2") && has(whois, "[Alice] Gamemode: survival"), whois::toString);
            // Carl quits so that /seen reports an offline player and /alts lists only Bob as
            // online on their shared address.
            server.run("quit Carl");
            List<String> seen = server.run("Alice /seen Carl");
            assertTrue(has(seen, "[Alice] Seen: Carl") && has(seen, "[Alice] Online: false"), seen::toString);
            assertTrue(has(server.run("Alice /seen Nobody"), "[Alice] That player has not joined this server."));
            // Dan looks up the nickname by the mixed-case fragment bBy and is told the real name,
            // Bob.
            assertTrue(has(server.run("Bob /nick Bobby", "Dan /realname bBy"), "[Dan] Bobby is Bob"));
            assertTrue(has(server.run("Alice /alts Bob"), "[Alice] Online accounts on 10.0.0.2: Bob"));

            assertTrue(has(server.run("Alice /warn Bob spamming chat"), "[Bob] Warning from staff: spamming chat"));
            // A blacklist kicks at once and kicks again on rejoin, so no join message is printed.
            assertTrue(has(server.run("Alice /blacklist Bob cheating"), "[Bob] (kicked) You are blacklisted: cheating"));
            List<String> rejoin = server.run("join Bob");
            assertTrue(has(rejoin, "[Bob] (kicked) You are blacklisted: cheating"), rejoin::toString);
            assertFalse(has(rejoin, "[server] Bob joined the game"));
            // The record holds both the blacklist flag and the earlier warning, with its issuer in
            // brackets.
            List<String> record = server.run("Alice /profilepunishments Bob");
            assertTrue(has(record, "[Alice] Blacklisted: true") && has(record, "[Alice] - spamming chat (Alice)"), record::toString);
            assertTrue(has(server.run("Alice /blacklist remove bob", "join Bob"), "[server] Bob joined the game"));

            // A report reaches staff such as Alice but not the player who was reported.
            List<String> report = server.run("Dan /report Bob abuse of power");
            assertTrue(has(report, "[Dan] Report submitted. Staff have been notified."), report::toString);
            assertTrue(has(report, "[Alice] [Report] Dan reported Bob: abuse of power"));
            assertFalse(report.stream().anyMatch(line -> line.startsWith("[Bob] [Report]")));
            // HelpOP is copied to the console and reports one staff member.
            List<String> helpop = server.run("Dan /helpop stuck");
            assertTrue(has(helpop, "[console] [HelpOP] Dan: stuck") && has(helpop, "[Dan] Sent your message to 1 staff member(s)."), helpop::toString);
            // Dan has no staff rights, so each staff command is refused.
            for (String command : List.of("/warn Alice x", "/whois Alice", "/sudo Alice x", "/socialspy", "/blacklist Alice")) {
                assertTrue(has(server.run("Dan " + command), "[Dan] " + REFUSED), command);
            }
        }
    }

    @Test
    void moderationRefusesBadArgumentsAndUnknownPlayers() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "op Alice", "join Bob");
            // "forever" is refused for tempban and 0m for tempbanip, while the mute hint lists
            // forever as a valid duration.
            assertTrue(has(server.run("Alice /tempban Bob forever"), "[Alice] Invalid duration. Use values like 30m, 1h, 1d, or 1w."));
            assertTrue(has(server.run("Alice /tempbanip Bob 0m"), "[Alice] Invalid duration. Use values like 30m, 1h, 1d, or 1w."));
            assertTrue(has(server.run("Alice /mute Bob 2x"), "[Alice] Invalid duration. Use values like 30m, 1h, 1d, 1w, or forever."));
            // Muting needs the target online, but unmute and warn look up anyone who has ever
            // joined, so Nobody fails with a different message.
            assertTrue(has(server.run("Alice /mute Nobody"), "[Alice] That player is not online."));
            assertTrue(has(server.run("Alice /unmute Nobody"), "[Alice] That player has not joined this server."));
            assertTrue(has(server.run("Alice /warn Nobody x"), "[Alice] That player has not joined this server."));
            // A teleport between two players needs both of them online.
            assertTrue(has(server.run("Alice /teleport Bob Nobody"), "[Alice] Both players must be online."));
            assertTrue(has(server.run("Alice /tppos a b c"), "[Alice] Coordinates must be valid numbers."));
            assertTrue(has(server.run("Bob /report Alice"), "[Bob] Usage: /report <player> <reason>"));

            // A denied command node refuses the command even to an operator.
            server.run("perm Alice ghostsmp.command.ban false");
            // An explicit false on the ban node refuses even an operator, and Bob still has a show
            // listing, so he was not kicked.
            assertTrue(has(server.run("Alice /ban Bob"), "[Alice] " + REFUSED));
            assertTrue(has(server.run("show Bob"), "[show Bob] inventory, held slot 0"));
        }
    }
}
