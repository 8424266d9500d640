/*
 * Drives each essentials item, fun, duel, /jump and tpa settings command by sending console lines
 * to a TestServer through run. run returns the chat lines printed, each as "[recipient] text", and
 * the tests assert on those lines. They also read state back through the "show" command or the
 * Bukkit Player API. Each test opens its own server over the JUnit temporary folder in a
 * try-with-resources, so nothing carries from one test to the next. Within a test the order
 * matters: players must join, and be opped or given permissions, before the commands that check
 * them, and teleports finish only after "tick 101". slots turns show output into inventory
 * entries, and player fetches the live Player for item meta and statistics.
 */
package me.miretec.ghostsmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The essentials item, fun and duel commands with /jump and the tpa settings commands, driven
 * through the console. A teleport's countdown ends on the 101st tick.
 */
class EssentialsItemJobsTest {
    /**
     * The text a permission refusal prints; tests prefix it with "[name] " to check who was
     * refused.
     */
    private static final String DENIED = "I'm sorry, but you do not have permission to perform this command.";

    /**
     * JUnit supplies a fresh directory for each test, and every TestServer here is built on it.
     */
    @TempDir
    File folder;

    /**
     * getPlayerExact matches the whole name and returns null for a player who is not online.
     */
    private static Player player(TestServer server, String name) {
        return server.server().getPlayerExact(name);
    }

    /** The player's inventory slots as "show" prints them, e.g. "slot 0: STONE x1". */
    private static List<String> slots(TestServer server, String name) {
        // Keeps only the indented slot lines that show prints for this player and cuts each one so
        // it starts at "slot ", e.g. "[show Alice]   slot 0: STONE x1" becomes "slot 0: STONE x1".
        // An empty inventory gives an empty list, which the clear checks compare against.
        return server.run("show " + name).stream()
                .filter(line -> line.startsWith("[show " + name + "]   slot "))
                .map(line -> line.substring(line.indexOf("slot ")))
                .toList();
    }

    @Test
    void condenseTurnsIngotsIntoBlocksAndKeepsLeftovers() {
        try (TestServer server = new TestServer(folder)) {
            // 18 ingots make 2 iron blocks at 9 each with nothing left over; 20 diamonds make 2
            // blocks and leave 2; sticks have no block form and stay at 9.
            server.run("join Alice", "give Alice IRON_INGOT 18", "give Alice DIAMOND 20", "give Alice STICK 9");
            // 4 is the 2 iron blocks plus the 2 diamond blocks.
            assertTrue(server.run("Alice /condense").contains("[Alice] Condensed items into 4 compact item(s)."));
            // The recipes run in no fixed order, so the slots the blocks land in vary.
            assertEquals(List.of("DIAMOND x2", "DIAMOND_BLOCK x2", "IRON_BLOCK x2", "STICK x9"),
                    slots(server, "Alice").stream().map(slot -> slot.substring(slot.indexOf(": ") + 2)).sorted().toList());
            // Only 2 diamonds and 9 sticks remain, and neither can form a block, so a second run
            // finds nothing.
            assertTrue(server.run("Alice /condense").contains("[Alice] No condensable items found."));
            // Any argument is rejected with the usage line.
            assertTrue(server.run("Alice /condense all").contains("[Alice] Usage: /condense"));
        }
    }

    @Test
    void heldItemToolsEnchantRenameMoreSkullAndItemDb() {
        try (TestServer server = new TestServer(folder)) {
            // Alice is opped so she passes the checks that Bob, with no permissions, fails.
            server.run("join Alice", "join Bob", "op Alice");
            // Nothing has been given yet, so the hand is empty.
            assertTrue(server.run("Alice /rename Shiny").contains("[Alice] Hold an item to rename it."));
            // The sword goes to slot 0 as the held item and the ingots go to slot 1, as the slot
            // checks below show.
            server.run("give Alice DIAMOND_SWORD", "give Alice IRON_INGOT 3");
            assertTrue(server.run("Bob /enchant sharpness").contains("[Bob] " + DENIED));
            // With no level given, sharpness is applied at 5.
            assertTrue(server.run("Alice /enchant sharpness").contains("[Alice] Applied sharpness 5."));
            // A level of 9, above what the game normally allows, is still accepted.
            assertTrue(server.run("Alice /enchant unbreaking 9").contains("[Alice] Applied unbreaking 9."));
            assertTrue(server.run("Alice /enchant nope").contains("[Alice] Unknown enchantment."));
            assertTrue(server.run("Alice /enchant sharpness 0").contains("[Alice] Level must be positive."));
            // The double space is kept in the name, as the slot check below shows.
            assertTrue(server.run("Alice /rename Ghost  Blade").contains("[Alice] Renamed the item in your hand."));
            // 65 characters is one over the 64-character limit.
            assertTrue(server.run("Alice /rename " + "x".repeat(65)).contains("[Alice] Item names must be 64 characters or fewer."));
            assertEquals("slot 0: DIAMOND_SWORD x1 \"Ghost  Blade\" {sharpness 5, unbreaking 9}", slots(server, "Alice").get(0));
            // "reset" removes the custom name, so the later slot line has no quoted name. Holding
            // slot 1 lets /more raise the 3 ingots to 64.
            server.run("Alice /rename reset", "hold Alice 1");
            assertTrue(server.run("Alice /more").contains("[Alice] Set the held stack to its maximum size."));
            assertEquals(List.of("slot 0: DIAMOND_SWORD x1 {sharpness 5, unbreaking 9}", "slot 1: IRON_INGOT x64"), slots(server, "Alice"));

            // The skull lands in slot 2, the first free slot after the sword and the ingots.
            assertTrue(server.run("Alice /skull Bob").contains("[Alice] Gave you Bob's skull."));
            SkullMeta skull = (SkullMeta) player(server, "Alice").getInventory().getItem(2).getItemMeta();
            assertEquals("Bob", skull.getOwningPlayer().getName());

            // With no argument the command describes the held item, here the ingots in slot 1.
            assertEquals(List.of("[Alice] Item DB", "[Alice] Material: IRON_INGOT", "[Alice] Key: minecraft:iron_ingot",
                    "[Alice] Max Stack: 64"), server.run("Alice /itemdb"));
            // A named item is looked up instead of the held one; ender pearls stack to 16.
            assertTrue(server.run("Bob /itemdb ender_pearl").contains("[Bob] Max Stack: 16"));
            // With no argument the console has no held item, so it is refused as a non-player.
            assertTrue(server.run("/itemdb").contains("[console] Only players can use this command."));
            assertTrue(server.run("Bob /itemdb nope").contains("[Bob] Unknown item."));
        }
    }

    @Test
    void editSignOpensTheEditorForTheSignLookedAt() {
        try (TestServer server = new TestServer(folder)) {
            // At yaw 0 and pitch 0 Alice faces along +z, so the sign placed later at 0 65 3 lies
            // on her line of sight.
            server.run("join Alice", "op Alice", "move Alice 0 64 0 0 0");
            assertTrue(server.run("Alice /editsign").contains("[Alice] Look at a sign to edit it."));
            server.run("setblock 0 65 3 OAK_SIGN");
            // The editor opens on the sign's front side, reported with the sign's block
            // coordinates.
            assertTrue(server.run("Alice /editsign").contains("[Alice] (sign editor) 0 65 3 FRONT"));
        }
    }

    @Test
    void clearInventoryAsksForConfirmationUntilToggledOff() {
        try (TestServer server = new TestServer(folder)) {
            // Bob gets only ghostsmp.utility, not op, which lets him use the command but, as
            // checked below, not on other players.
            server.run("join Alice", "join Bob", "op Alice", "perm Bob ghostsmp.utility true", "give Alice STONE", "give Bob STONE");
            // The first run only asks for confirmation, so Alice's single slot is still there.
            assertTrue(server.run("Alice /clearinventory").contains("[Alice] Run the command again to confirm clearing Alice's inventory."));
            assertEquals(1, slots(server, "Alice").size());
            // A confirmation holds for the target it was asked for only.
            server.run("Alice /clearinventory Bob", "Alice /clearinventory");
            // Neither player was cleared: the run for Bob asked about Bob, and the following run
            // for Alice asked again because the pending target differed.
            assertEquals(1, slots(server, "Bob").size());
            assertEquals(1, slots(server, "Alice").size());
            // This run follows a request for Alice herself, so it confirms and clears.
            assertTrue(server.run("Alice /clearinventory").contains("[Alice] Your inventory was cleared."));
            assertEquals(List.of(), slots(server, "Alice"));

            // With confirmation off, the next clear of Bob happens at once and tells both players.
            assertTrue(server.run("Alice /clearinventoryconfirmtoggle").contains("[Alice] Clear inventory confirmation disabled."));
            List<String> cleared = server.run("Alice /clearinventory Bob");
            assertTrue(cleared.containsAll(List.of("[Bob] Your inventory was cleared.", "[Alice] Cleared Bob's inventory.")), cleared::toString);
            // Toggling again restores the confirmation step.
            assertTrue(server.run("Alice /clearinventoryconfirmtoggle").contains("[Alice] Clear inventory confirmation enabled."));

            assertTrue(server.run("Bob /clearinventory Alice").contains("[Bob] You do not have permission to clear other players."));
            server.run("give Bob STONE");
            // The console's clear of Bob takes effect on this single run, as the empty slot list
            // below shows.
            assertTrue(server.run("/clearinventory Bob").contains("[console] Cleared Bob's inventory."));
            assertEquals(List.of(), slots(server, "Bob"));
        }
    }

    @Test
    void burnExpAndRestChangeThePlayer() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "op Alice");
            // Bob lacks op, so he cannot set others on fire.
            assertTrue(server.run("Bob /burn Alice 1").contains("[Bob] " + DENIED));
            // The seconds are echoed with two decimals, and 2.5 seconds at 20 ticks per second
            // gives the 50 fire ticks checked next.
            assertTrue(server.run("Alice /burn Bob 2.5").containsAll(List.of("[Bob] You have been set on fire.",
                    "[Alice] Set Bob on fire for 2.50 seconds.")));
            assertTrue(server.run("show Bob").stream().anyMatch(line -> line.endsWith("food 20, fire ticks 50")));
            assertTrue(server.run("Alice /burn Bob 0").contains("[Alice] Seconds must be a positive number."));

            // Under the vanilla curve, levels 0 to 6 cost 7+9+11+13+15+17+19 = 91 points and level
            // 8 needs 112, so 100 total points is level 7.
            server.run("Alice /exp give Bob 100");
            assertTrue(server.run("Alice /exp show Bob").contains("[Alice] Bob has level 7 and 100 total experience."));
            // Level 1 needs 7 points and level 2 needs 16, so 10 points sits at level 1.
            server.run("Alice /exp set Bob 10");
            assertTrue(server.run("/exp show Bob").contains("[console] Bob has level 1 and 10 total experience."));
            // show without a name needs a player sender, so the console is refused.
            assertTrue(server.run("/exp show").contains("[console] Console must specify a player."));
            assertTrue(server.run("Alice /exp set Bob -1").contains("[Alice] Amount must be non-negative."));
            assertTrue(server.run("Alice /exp give Bob lots").contains("[Alice] Amount must be a whole number."));
            // "take" is not a subcommand, so the usage line lists the three accepted ones.
            assertTrue(server.run("Alice /exp take Bob 1").contains("[Alice] Usage: /exp <show|give|set> [player] [amount]"));
            assertTrue(server.run("Bob /exp show").contains("[Bob] " + DENIED));

            // After 40 ticks, both players' time since rest is at least 40; /rest zeroes Bob's
            // only, so Alice's keeps counting.
            server.run("tick 40");
            assertTrue(server.run("Alice /rest Bob").containsAll(List.of("[Bob] Rest timer reset.", "[Alice] Reset rest timer for Bob.")));
            assertEquals(0, player(server, "Bob").getStatistic(Statistic.TIME_SINCE_REST));
            assertTrue(player(server, "Alice").getStatistic(Statistic.TIME_SINCE_REST) >= 40);
        }
    }

    @Test
    void expGivenNegativeTakesExperienceAndLevelsAway() {
        try (TestServer server = new TestServer(folder)) {
            // Giving -5 from 10 leaves 5 points, which is below the 7 needed for level 1, so the
            // level drops to 0.
            server.run("join Alice", "join Bob", "op Alice", "Alice /exp set Bob 10", "Alice /exp give Bob -5");
            assertTrue(server.run("Alice /exp show Bob").contains("[Alice] Bob has level 0 and 5 total experience."));
        }
    }

    @Test
    void portableViewsOpenAndMooNya() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "op Alice");
            // Each entry pairs a command name with the inventory type that show should report for
            // the view it opens.
            for (String view : List.of("anvil ANVIL", "cartographytable CARTOGRAPHY", "grindstone GRINDSTONE", "loom LOOM",
                    "smithingtable SMITHING", "stonecutter STONECUTTER")) {
                String[] parts = view.split(" ");
                server.run("Alice /" + parts[0]);
                // show prints a "view" line that holds the open inventory type followed by ", ".
                assertTrue(server.run("show Alice").stream().anyMatch(line -> line.startsWith("[show Alice] view ")
                        && line.contains("(" + parts[1] + ", ")), view);
                // The view is closed so that each check sees only the view the last command
                // opened.
                server.run("close Alice");
            }
            assertTrue(server.run("Bob /anvil").contains("[Bob] " + DENIED));
            assertTrue(server.run("/loom").contains("[console] Only players can use this command."));

            // /moo reaches every online player and the console, whoever sends it.
            assertTrue(server.run("Bob /moo").containsAll(List.of("[Alice] Moo.", "[Bob] Moo.", "[console] Moo.")));
            // /nya answers only the sender.
            assertEquals(List.of("[Bob] Nya!"), server.run("Bob /nya"));
        }
    }

    @Test
    void duelRequestAcceptAndDeny() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "join Carl");
            assertTrue(server.run("Alice /duel Alice").contains("[Alice] You cannot duel yourself."));
            // No one has challenged Bob yet.
            assertTrue(server.run("Bob /duel accept").contains("[Bob] You do not have a pending duel request."));
            assertTrue(server.run("Alice /duel Bob").containsAll(List.of("[Alice] Sent a duel request to Bob.",
                    "[Bob] Alice challenged you to a duel. Use /duel accept or /duel deny.")));
            // The acceptance is announced to others, including the bystander Carl and the console.
            assertTrue(server.run("Bob /duel accept").containsAll(List.of("[Carl] Bob accepted a duel from Alice.",
                    "[console] Bob accepted a duel from Alice.")));
            // Accepting uses up the request, so a second accept finds none.
            assertTrue(server.run("Bob /duel accept").contains("[Bob] You do not have a pending duel request."));

            // A new challenge replaces the earlier one.
            server.run("Alice /duel Bob", "Carl /duel Bob");
            // Only Carl, the latest challenger, hears of the denial; Alice gets no line because
            // her request was replaced.
            List<String> denied = server.run("Bob /duel deny");
            assertTrue(denied.containsAll(List.of("[Carl] Bob denied your duel request.", "[Bob] Denied the duel request.")), denied::toString);
            assertFalse(denied.stream().anyMatch(line -> line.startsWith("[Alice]")));
        }
    }

    @Test
    void jumpTeleportsOnTopOfTheTargetBlock() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "op Alice", "move Alice 0 64 0 0 0");
            assertTrue(server.run("Bob /jump").contains("[Bob] " + DENIED));
            // Nothing has been placed in front of Alice yet, so the look finds no block.
            assertTrue(server.run("Alice /jump").contains("[Alice] No target block found."));
            // The stone at 0 65 10 lies on Alice's line of sight along +z.
            server.run("setblock 0 65 10 STONE", "Alice /jump");
            // The jump waits out the teleport countdown and lands on the 101st tick.
            assertTrue(server.run("tick 101").contains("[Alice] Jumped to your target block."));
            // Alice lands at the block's centre, x and z plus 0.5, standing on its top at y 65 + 1
            // = 66.
            assertTrue(server.run("show Alice").stream().anyMatch(line -> line.startsWith("[show Alice] world 0.5 66.0 10.5,")));
        }
    }

    @Test
    void tpaAllSkipsPlayersWithRequestsOffAndSettingsShowIt() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "join Carl", "op Alice", "move Alice 7 64 7");
            // Bob turns requests off before the mass request is sent.
            assertTrue(server.run("Bob /tptoggle").contains("[Bob] Teleport requests disabled."));
            List<String> sent = server.run("Alice /tpaall");
            // Bob is skipped, so Carl is the only recipient and the count is 1.
            assertTrue(sent.containsAll(List.of("[Carl] Alice wants you to teleport to them.", "[Alice] Sent 1 teleport-here request(s).")),
                    sent::toString);
            assertFalse(sent.stream().anyMatch(line -> line.startsWith("[Bob]")));
            // Carl arrives at Alice's exact position, 7.0 64.0 7.0, which, unlike /jump, is not
            // moved to a block centre.
            server.run("Carl /tpaccept", "tick 101");
            assertTrue(server.run("show Carl").stream().anyMatch(line -> line.startsWith("[show Carl] world 7.0 64.0 7.0,")));

            // Auto-accept can be turned on while requests stay off, and the settings listing
            // reports both values.
            assertTrue(server.run("Bob /tpauto").contains("[Bob] TPA auto-accept enabled."));
            assertEquals(List.of("[Bob] TPA Settings", "[Bob] Accepting Requests: false", "[Bob] Auto Accept: true",
                    "[Bob] Use /tptoggle and /tpauto to change these settings."), server.run("Bob /tpasettings"));
            // Toggling again turns requests back on.
            assertTrue(server.run("Bob /tptoggle").contains("[Bob] Teleport requests enabled."));

            // Reloading needs op or the console; Bob has neither.
            assertTrue(server.run("Bob /tpareload").contains("[Bob] " + DENIED));
            assertTrue(server.run("Alice /tpareload").contains("[Alice] Reloaded TPA-related configuration."));
            assertTrue(server.run("/tpareload").contains("[console] Reloaded TPA-related configuration."));
        }
    }
}
