/*
 * Drives the essentials server commands through a TestServer: reload, chat and status, mail, world
 * tools, power tools and unlimited items. The tests assert on the "[recipient] text" lines that
 * run returns, on show output, and on block types in the world. editConfig writes one key into
 * config.yml on disk, which takes effect only after a later /ghostsmp reload, so the tests edit
 * first, then reload, then check. blockAt reads one block of the world named "world". Each test
 * uses its own server over the JUnit temporary folder, so world, mail and settings start fresh.
 */
package me.miretec.ghostsmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The essentials server commands: reload, chat and status, mail, world tools, power
 * tools and unlimited items, driven through the console.
 */
class EssentialsServerJobsTest {
    private static final String DENIED = "I'm sorry, but you do not have permission to perform this command.";

    @TempDir
    File folder;

    /**
     * Loads config.yml through the server, sets a single key and saves the file back into the data
     * folder. A failed save surfaces as IOException. The running plugin does not see the change
     * until a reload.
     */
    private static void editConfig(TestServer server, String key, Object value) throws IOException {
        YamlConfiguration config = server.yaml("config.yml");
        config.set(key, value);
        config.save(new File(server.dataFolder(), "config.yml"));
    }

    private static Material blockAt(TestServer server, int x, int y, int z) {
        // getWorld returns null when no world has that name.
        return server.server().getWorld("world").getBlockAt(x, y, z).getType();
    }

    @Test
    void reloadReadsConfigAndPricesAgain() throws IOException {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "op Alice", "give Alice STONE", "tick");
            // With the starting prices, stone is worth $1.00 and show appends that worth to the
            // slot line.
            assertTrue(server.run("show Alice").contains("[show Alice]   slot 0: STONE x1 [Worth: $1.00 each]"));
            // Both edits are only on disk until the reload below, which then shows stone at $3.00
            // and the new motd line.
            editConfig(server, "sell-prices.STONE", 3.0);
            editConfig(server, "motd", List.of("Reloaded hello."));

            assertTrue(server.run("Bob /ghostsmp reload").contains("[Bob] " + DENIED));
            // With no subcommand, an op gets the usage line.
            assertTrue(server.run("Alice /ghostsmp").contains("[Alice] Usage: /ghostsmp reload"));
            assertTrue(server.run("Alice /ghostsmp reload").contains("[Alice] Reloaded GhostSMP configuration."));
            assertTrue(server.run("show Alice").contains("[show Alice]   slot 0: STONE x1 [Worth: $3.00 each]"));
            assertTrue(server.run("Bob /motd").contains("[Bob] Reloaded hello."));

            assertTrue(server.run("Bob /ess").contains("[Bob] " + DENIED));
            // With no argument, the command lists its three maintenance subcommands.
            assertTrue(server.run("Alice /ess").contains("[Alice] Essentials maintenance: cleanup, debug, uuidconvert."));
            assertTrue(server.run("/ess uuidconvert").contains("[console] UUID conversion is not required for this UUID-based plugin."));
            // cleanup accepts at most one argument, so two give the usage line.
            assertTrue(server.run("Alice /ess cleanup 1 2").contains("[Alice] Usage: /ess cleanup [days]"));
            assertTrue(server.run("Alice /ess nope").contains("[Alice] Unknown maintenance subcommand."));
        }
    }

    @Test
    void broadcastAndGlobalChatOffStopsPlayersChat() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "op Alice");
            assertTrue(server.run("Bob /broadcast hi").contains("[Bob] " + DENIED));
            // The broadcast reaches other players with a "[Broadcast] " prefix.
            assertTrue(server.run("Alice /broadcast Server restart soon").contains("[Bob] [Broadcast] Server restart soon"));

            assertTrue(server.run("Alice /chat off").contains("[Bob] Global chat is now disabled."));
            // Bob's plain chat is blocked, and the notice is the only line printed.
            List<String> muted = server.run("Bob says hello");
            assertEquals(List.of("[Bob] Global chat is currently disabled."), muted);
            assertTrue(server.run("Bob /globalchat hello").contains("[Bob] Global chat is currently disabled."));
            // /globalchat without a message reports the current state instead of sending.
            assertTrue(server.run("Bob /globalchat").contains("[Bob] Global chat is disabled."));
            // Alice's chat still reaches Bob while global chat is off.
            assertTrue(server.run("Alice says staff here").stream().anyMatch(line -> line.startsWith("[Bob] ") && line.contains("staff here")));

            // toggle flips chat back on.
            server.run("Alice /chat toggle");
            // A /globalchat message carries a "[Global] " prefix and the sender's name.
            assertTrue(server.run("Bob /globalchat hi all").contains("[Alice] [Global] Bob: hi all"));
            assertTrue(server.run("Bob says hello").stream().anyMatch(line -> line.startsWith("[Alice] ") && line.contains("hello")));
            List<String> cleared = server.run("Alice /chat clear");
            assertTrue(cleared.contains("[Bob] Chat was cleared by staff."));
            // Bob receives 81 lines in all from the clear, the staff notice among them.
            assertEquals(81, cleared.stream().filter(line -> line.startsWith("[Bob] ")).count());
            // Any word other than the four modes gives the usage line.
            assertTrue(server.run("Alice /chat maybe").contains("[Alice] Usage: /chat <clear|toggle|on|off>"));
        }
    }

    @Test
    void statusAndTextCommandsReadTheServerAndConfig() throws IOException {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "op Alice");
            List<String> status = server.run("Bob /serverstatus");
            // All three TPS averages read 20.00 here, and the maximum player count is 20.
            assertTrue(status.contains("[Bob] TPS: 20.00, 20.00, 20.00"), status::toString);
            assertTrue(status.contains("[Bob] Players: 2/20"));
            assertTrue(server.run("/list").contains("[console] Online players (2/20): Alice, Bob"));
            assertTrue(server.run("Bob /ping").contains("[Bob] Bob's ping: 0ms."));
            // Checking another player's ping needs a permission Bob does not have.
            assertTrue(server.run("Bob /ping Alice").contains("[Bob] You do not have permission to check other players."));
            // Carl never joined, so he is reported as not online.
            assertTrue(server.run("Alice /ping Carl").contains("[Alice] That player is not online."));
            // 1200 ticks at 20 per second is 60 seconds, printed as "1m 0s".
            server.run("tick 1200");
            assertTrue(server.run("Alice /playtime Bob").contains("[Alice] Bob's playtime: 1m 0s."));
            assertTrue(server.run("/playtime").contains("[console] Only players can use this command."));

            // With no topic, /info prints its default text, which holds this line.
            assertTrue(server.run("Bob /info").contains("[Bob] Be respectful."));
            assertTrue(server.run("Bob /info Commands").contains("[Bob] Use /sell, /ah and /orders to trade."));
            // An unknown topic name is echoed back in quotes.
            assertTrue(server.run("Bob /info nope").contains("[Bob] No info topic named 'nope'."));
            assertTrue(server.run("Bob /motd").contains("[Bob] Welcome to GhostSMP."));
            assertTrue(server.run("Bob /customtext").contains("[Bob] Edit customtext in config.yml to change this text."));
            assertTrue(server.run("Bob /customtext x").contains("[Bob] No custom text topic named 'x'."));
            // With no link set, the command prints the not-configured message; the reload that
            // follows picks up the link written by editConfig.
            assertTrue(server.run("Bob /discord").contains("[Bob] The GhostSMP Discord link is not configured yet."));
            editConfig(server, "links.discord", "https://discord.gg/example");
            server.run("/ghostsmp reload");
            assertTrue(server.run("Bob /discord").contains("[Bob] GhostSMP Discord: https://discord.gg/example"));
        }
    }

    @Test
    void mailIsSentReadAndCleared() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob");
            List<String> sent = server.run("Alice /mail send Bob see you at spawn");
            // An online recipient is told about the new mail at once.
            assertTrue(sent.contains("[Bob] You have new mail from Alice."), sent::toString);
            assertTrue(sent.contains("[Alice] Sent mail to Bob."));
            server.run("quit Bob");
            // Bob is offline but has joined before, and the lower-case "bob" still resolves to
            // him.
            assertTrue(server.run("Alice /mail send bob bring iron").contains("[Alice] Sent mail to Bob."));
            // Mail is only accepted for players who have joined before.
            assertTrue(server.run("Alice /mail send Zed hi").contains("[Alice] That player has not joined this server."));
            // A recipient with no message text gives the usage line.
            assertTrue(server.run("Alice /mail send Bob").contains("[Alice] Usage: /mail send <player> <message>"));

            // On rejoining, Bob reads both messages, each prefixed with the sender's name.
            List<String> read = server.run("join Bob", "Bob /mail read");
            assertTrue(read.containsAll(List.of("[Bob] Mail", "[Bob] Alice: see you at spawn", "[Bob] Alice: bring iron")), read::toString);
            assertTrue(server.run("Bob /mail clear").contains("[Bob] Cleared your mail."));
            assertTrue(server.run("Bob /mail read").contains("[Bob] You have no mail."));
            assertTrue(server.run("Bob /mail").contains("[Bob] Usage: /mail <read|clear|send>"));
        }
    }

    @Test
    void worldToolsPlaceAndRemoveAndAreRefusedForNonOps() {
        try (TestServer server = new TestServer(folder)) {
            // Alice stands at 0.5 64 2.5 with yaw 180, facing -z, and pitch 45, looking down, so
            // her target is the stone at 0 63 0.
            server.run("join Alice", "join Bob", "op Alice", "setblock 0 63 0 STONE", "move Alice 0.5 64 2.5 180 45");
            // Every world tool is refused for Bob, who is not opped.
            for (String command : List.of("antioch", "bigtree", "break", "fireball", "killall", "remove", "nuke")) {
                assertTrue(server.run("Bob /" + command).contains("[Bob] " + DENIED), command);
            }

            // Only oak, redwood and jungle are accepted tree types.
            assertTrue(server.run("Alice /bigtree pine").contains("[Alice] Tree type must be oak, redwood, or jungle."));
            // The tree grows on top of the targeted stone, so its trunk starts at 0 64 0.
            assertTrue(server.run("Alice /bigtree").contains("[Alice] Generated a large tree."));
            assertEquals(Material.OAK_LOG, blockAt(server, 0, 64, 0));
            // /break removes the block Alice now looks at, which is the new log.
            assertTrue(server.run("Alice /break").contains("[Alice] Removed OAK_LOG."));
            assertEquals(Material.AIR, blockAt(server, 0, 64, 0));
            // With the log gone, Alice looks at 0 63 0 again, which is now bedrock.
            server.run("setblock 0 63 0 BEDROCK");
            // Bedrock is only removed when the argument asks for it.
            assertTrue(server.run("Alice /break").contains("[Alice] Use /break bedrock to break bedrock."));
            assertTrue(server.run("Alice /break bedrock").contains("[Alice] Removed BEDROCK."));

            assertTrue(server.run("Alice /antioch").contains("[Alice] A little surprise for operators."));
            assertTrue(server.run("Alice /nuke Bob").contains("[Alice] Nuked around Bob."));
            assertTrue(server.run("Alice /fireball").contains("[Alice] Launched a fireball."));
            // The console's run finds 0 entities to remove.
            assertTrue(server.run("/killall").contains("[console] Removed 0 entities."));
            // The projectiles filter counts 1 entity.
            assertTrue(server.run("Alice /killall projectiles").contains("[Alice] Removed 1 entity."));
            // A radius of 0 is rejected as not positive.
            assertTrue(server.run("Alice /remove tnt 0").contains("[Alice] Radius must be a positive number."));
            // This run reports 25 TNT entities removed.
            assertTrue(server.run("Alice /remove tnt").contains("[Alice] Removed 25 entities."));

            // The legacy node grants the command; an explicit false on the command node blocks even an op.
            server.run("perm Bob ghostsmp.world.admin true", "perm Alice ghostsmp.command.fireball false");
            assertTrue(server.run("Bob /fireball").contains("[Bob] Launched a fireball."));
            assertTrue(server.run("Alice /fireball").contains("[Alice] " + DENIED));
        }
    }

    @Test
    void bigTreeGrowsTheWoodOfTheTypeAskedFor() {
        try (TestServer server = new TestServer(folder)) {
            // Each tree is grown on dirt placed in front of Alice at yaw 0. Between the two trees,
            // Alice breaks the redwood trunk at 0 66 4, and its drop goes into slot 0.
            server.run("join Alice", "op Alice", "setblock 0 65 4 DIRT", "move Alice 0.5 64 2.5 0 0", "Alice /bigtree redwood",
                    "break Alice 0 66 4", "setblock 4 65 4 DIRT", "move Alice 4.5 64 2.5 0 0", "Alice /bigtree jungle");
            // The redwood type grows spruce wood.
            assertTrue(server.run("show Alice").stream().anyMatch(line -> line.startsWith("[show Alice]   slot 0: SPRUCE_LOG x1")));
            assertEquals(Material.SPRUCE_LEAVES, blockAt(server, 1, 69, 4));
            assertEquals(Material.JUNGLE_LOG, blockAt(server, 4, 66, 4));
            assertEquals(Material.JUNGLE_LEAVES, blockAt(server, 5, 69, 4));
        }
    }

    @Test
    void powerToolsRunOnUseAndUnlimitedItemsAreNotUsedUp() {
        try (TestServer server = new TestServer(folder)) {
            // The stone gives "use Alice 0 63 0" a block to act on.
            server.run("join Alice", "join Bob", "op Alice", "setblock 0 63 0 STONE");
            assertTrue(server.run("Bob /powertool say hi").contains("[Bob] " + DENIED));
            // The binding needs a held item, and Alice's hand is still empty.
            assertTrue(server.run("Alice /powertool broadcast x").contains("[Alice] Hold an item to bind a power tool."));
            server.run("give Alice BLAZE_ROD");
            assertTrue(server.run("Alice /powertool /broadcast Power!").contains("[Alice] Bound /broadcast Power! to BLAZE_ROD."));
            // The bound command runs both when the item is used on a block and when it is used
            // with no block given.
            assertTrue(server.run("use Alice 0 63 0").contains("[Bob] [Broadcast] Power!"));
            assertTrue(server.run("use Alice").contains("[Bob] [Broadcast] Power!"));
            // While power tools are toggled off, using the item runs nothing.
            assertTrue(server.run("Alice /powertooltoggle").contains("[Alice] Power tools disabled."));
            assertFalse(server.run("use Alice 0 63 0").contains("[Bob] [Broadcast] Power!"));
            // Toggling back on lets the next check show that clearing the binding, not the toggle,
            // is what stops the command.
            server.run("Alice /powertooltoggle");
            assertTrue(server.run("Alice /powertool clear").contains("[Alice] Removed the power tool binding from this item type."));
            // With the binding removed, using the item prints nothing.
            assertTrue(server.run("use Alice 0 63 0").isEmpty());

            assertTrue(server.run("Bob /unlimited stone").contains("[Bob] " + DENIED));
            // The console has no inventory of its own, so it must name a player.
            assertTrue(server.run("/unlimited stone").contains("[console] Console must specify a player."));
            assertTrue(server.run("Alice /unlimited stone").contains("[Alice] Unlimited STONE enabled for Alice."));
            server.run("hold Alice 1", "place Alice 1 64 0", "tick");
            // After a stone is placed from slot 1 and a tick passes, the stack still reads 64.
            assertTrue(server.run("show Alice").stream().anyMatch(line -> line.startsWith("[show Alice]   slot 1: STONE x64")));
            assertTrue(server.run("/unlimited list Alice").contains("[console] Alice's unlimited items: [STONE]"));

            server.run("give Bob APPLE 3");
            // When a target player is named, that player is the one told.
            assertTrue(server.run("Alice /unlimited apple Bob").contains("[Bob] Unlimited APPLE enabled."));
            server.run("eat Bob", "tick");
            // After Bob eats and a tick passes, slot 0 holds 64 apples.
            assertTrue(server.run("show Bob").stream().anyMatch(line -> line.startsWith("[show Bob]   slot 0: APPLE x64")));

            // Running /unlimited stone again switches it off, so the next placement uses up one
            // stone: 64 becomes 63.
            server.run("Alice /unlimited stone", "place Alice 2 64 0", "tick");
            assertTrue(server.run("show Alice").stream().anyMatch(line -> line.startsWith("[show Alice]   slot 1: STONE x63")));
        }
    }
}
