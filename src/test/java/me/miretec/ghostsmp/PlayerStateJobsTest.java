/*
 * Drives a simulated server with scripted console lines and checks the chat output, inventories,
 * world state and YAML stores that the plugin leaves behind. Each test opens a TestServer on a
 * fresh temporary folder inside try-with-resources, so the server is closed even when an assertion
 * fails. The static helpers turn player names into store keys, search output lines, read a
 * player's health from the "show" listing and count world entities. The areas covered are ender
 * chest paging across a restart, handcuffs, god mode, AFK payouts, small utility commands, combat
 * tags, bounties and world admin commands.
 */
package me.miretec.ghostsmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Player state and tools, driven through the console.
 */
class PlayerStateJobsTest {

    /**
     * JUnit injects a new empty folder for each test, so no data file from one test reaches the
     * next.
     */
    @TempDir
    File folder;

    /**
     * Builds the name-based UUID of "OfflinePlayer:" plus the name. The assertions use it as the
     * player's key in the YAML stores, for example "ender-chests.<uuid>.1".
     */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Matches a substring rather than a whole line, so prefixed or longer lines still count. An
     * empty list gives false.
     */
    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    /**
     * Takes the first line of "show <name>" that contains ", health " and keeps only the number
     * after "health", so "..., health 15.0, ..." gives "15.0". If no line matches, orElseThrow
     * fails the test. Callers therefore compare against strings such as "20.0".
     */
    private static String health(TestServer server, String name) {
        return server.run("show " + name).stream().filter(line -> line.contains(", health "))
                .map(line -> line.replaceAll(".*health ([0-9.]+).*", "$1")).findFirst().orElseThrow();
    }

    /**
     * Counts entities of the type that exist at the moment of the call, with nothing cached
     * between calls.
     */
    private static long count(World world, EntityType type) {
        return world.getEntities().stream().filter(entity -> entity.getType() == type).count();
    }

    @Test
    void invseeEnderchestAndThePagedChestSurviveRestart() {
        try (TestServer server = new TestServer(folder)) {
            // Alice is op so that /invsee works. Bob's three diamonds land in his first hotbar
            // slot, which the shift-click below moves.
            server.run("join Alice", "join Bob", "op Alice", "setblock 3 64 3 ENDER_CHEST", "give Bob DIAMOND 3");
            assertTrue(server.run("Alice /invsee Bob").contains("[Alice] (open) Bob (PLAYER, 41 slots)"));
            // Writes straight into the Bukkit ender chest, giving the paged chest vanilla contents
            // to take over.
            server.server().getPlayerExact("Bob").getEnderChest().setItem(0, new ItemStack(Material.EMERALD));

            // The block opens the paged chest, which takes over the vanilla contents.
            List<String> opened = server.run("use Bob 3 64 3");
            assertTrue(opened.contains("[Bob] (open) Bob's Ender Chest (1/2) (CHEST, 54 slots)") && has(opened, "slot 0: EMERALD x1"));
            // With a 54-slot top view, raw slot 81 is 54 + 27 main slots, which is Bob's first
            // hotbar slot where the diamonds are. Shift-click moves them to the first free chest
            // slot, slot 1, because the emerald holds slot 0.
            server.run("click Bob 81 SHIFT_LEFT", "close Bob");
            // Closing the chest has already written the page to disk, keyed by UUID and slot.
            assertEquals(Material.DIAMOND, server.yaml("ender-chests.yml").getItemStack("ender-chests." + uuid("Bob") + ".1").getType());

            server.restart();
            // Players join again and get their op and permission grants back after the restart;
            // ghostsmp.utility is what lets Bob use /ec.
            server.run("join Alice", "join Bob", "op Alice", "perm Bob ghostsmp.utility true");
            // The diamonds still sit at slot 1, which proves the page was read back from
            // ender-chests.yml.
            assertTrue(has(server.run("Bob /ec"), "slot 1: DIAMOND x3"));
            List<String> staff = server.run("Alice /enderchest Bob");
            assertTrue(has(staff, "[Alice]   slot 0: EMERALD x1") && staff.contains("[Alice] Opened Bob's ender chest."));
            // Both see one page, so what Bob adds stays when Alice closes after him.
            server.run("give Bob GOLD_INGOT", "click Bob 81 SHIFT_LEFT", "close Bob", "close Alice");
            // The gold takes slot 2, the next free one. If Alice's later close had written her
            // older copy of the page, this key would be missing.
            assertEquals(Material.GOLD_INGOT, server.yaml("ender-chests.yml").getItemStack("ender-chests." + uuid("Bob") + ".2").getType());

            // An ender chest that is a crate stays a crate.
            server.run("close Bob", "setblock 0 63 0 ENDER_CHEST", "move Alice 0.5 64 0.5 0 90", "Alice /setcrate common");
            List<String> crate = server.run("use Bob 0 63 0");
            // The supplier prints the whole output only when the assertion fails.
            assertTrue(crate.contains("[Bob] You need a Common Key to open this crate.") && !has(crate, "(open)"), crate::toString);
        }
    }

    @Test
    void handcuffBlocksEverythingUntilUncuffed() {
        try (TestServer server = new TestServer(folder)) {
            // The stone is there to break, 2 64 2 is empty air to place into, the ender chest is
            // to use, and the dirt gives Bob something to place.
            server.run("join Alice", "join Bob", "op Alice", "perm Bob ghostsmp.utility true", "setblock 1 64 1 STONE",
                    "setblock 3 64 3 ENDER_CHEST", "give Bob DIRT 5");
            List<String> cuffed = server.run("Alice /handcuff Bob 10m griefing");
            assertTrue(cuffed.contains("[Bob] You have been handcuffed for the following reason: \"griefing\""));
            assertTrue(cuffed.contains("[Alice] Handcuffed Bob for 10m."));
            // The reason is stored under the cuffed player's UUID, not only sent in chat.
            assertEquals("griefing", server.yaml("handcuffs.yml").getString("players." + uuid("Bob") + ".reason"));

            // None of these actions may open an inventory. Neither using the ender chest block nor
            // /ec gets through.
            assertTrue(server.run("break Bob 1 64 1", "place Bob 2 64 2", "use Bob 3 64 3", "Bob /ec", "attack Bob Alice 5").stream()
                    .noneMatch(line -> line.contains("(open)")));
            World world = server.server().getWorld("world");
            assertEquals(Material.STONE, world.getBlockAt(1, 64, 1).getType());
            assertEquals(Material.AIR, world.getBlockAt(2, 64, 2).getType());
            // Full health shows that Bob's 5-damage attack on Alice was cancelled.
            assertEquals("20.0", health(server, "Alice"));

            assertTrue(server.run("Alice /uncuff Bob").contains("[Bob] You have been uncuffed."));
            server.run("break Bob 1 64 1");
            // The same break that failed while Bob was cuffed now removes the stone.
            assertEquals(Material.AIR, world.getBlockAt(1, 64, 1).getType());
        }
    }

    @Test
    void handcuffRulesAndErrors() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "op Alice");
            assertTrue(server.run("Bob /handcuff Alice 1h").contains("[Bob] I'm sorry, but you do not have permission to perform this command."));
            // "soon" is not in the accepted duration form and is refused before any player lookup.
            assertTrue(server.run("Alice /handcuff Bob soon").contains("[Alice] Invalid duration. Use values like 30m, 1h, 1d, 1w, or forever."));
            assertTrue(server.run("Alice /handcuff Nobody 1h").contains("[Alice] That player has not joined this server."));
            assertTrue(server.run("Alice /uncuff Bob").contains("[Alice] That player is not handcuffed."));

            // An offline player is cuffed by name and told on the next join; /uncuff finds the
            // stored name while they are away.
            server.run("quit Bob");
            assertTrue(server.run("Alice /handcuff Bob forever").contains("[Alice] Handcuffed Bob for forever."));
            assertTrue(server.run("join Bob").contains("[Bob] Duration: forever"));
            server.run("quit Bob");
            assertTrue(server.run("Alice /uncuff Bob").contains("[Alice] Uncuffed Bob."));
            // Uncuffing deletes the player's whole record, not just a flag.
            assertFalse(server.yaml("handcuffs.yml").contains("players." + uuid("Bob")));
        }
    }

    @Test
    void godModeKeepsHealth() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "op Alice");
            assertTrue(server.run("Alice /god").contains("[Alice] God mode enabled."));
            server.run("attack Bob Alice 5");
            assertEquals("20.0", health(server, "Alice"));
            assertTrue(server.run("Alice /god").contains("[Alice] God mode disabled."));
            server.run("attack Bob Alice 5");
            // With god mode off, the same 5 damage takes 20 down to 15.
            assertEquals("15.0", health(server, "Alice"));
        }
    }

    @Test
    void afkPaysGemsAtTheMvpRateAndMovingEndsIt() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Bob");
            assertTrue(server.run("Bob /afk").contains("[Bob] You are now AFK. Move to leave AFK."));
            // 1200 ticks of AFK pay 1 gem at the default rate.
            assertTrue(server.run("tick 1200", "Bob /gems").contains("[Bob] Gems: 1"));
            // Bob's account starts at the same $100 that StartupEconomyJobsTest sees, so the AFK
            // time also paid $30.
            assertTrue(server.run("Bob /bal").contains("[Bob] Balance: $130.00"));
            // Turning the head keeps AFK; a step ends it.
            assertFalse(has(server.run("move Bob 0.5 64 0.5 90 10"), "no longer AFK"));
            assertTrue(server.run("move Bob 3 64 3").contains("[Bob] You are no longer AFK."));
            // Not AFK, so 1200 more ticks add no gems and the count stays at 1.
            assertTrue(server.run("tick 1200", "Bob /gems").contains("[Bob] Gems: 1"));

            server.run("lp Bob group mvp", "Bob /afk", "tick 1200");
            // 1 + 10 = 11, so the mvp group earns 10 gems per 1200 ticks against 1 for a default
            // player.
            assertTrue(server.run("Bob /gems").contains("[Bob] Gems: 11"));
            assertTrue(server.run("Bob /afk").contains("[Bob] You are no longer AFK."));
        }
    }

    @Test
    void nightVisionStoreAndClearChat() throws IOException {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "op Alice");
            assertTrue(server.run("Bob /nv").contains("[Bob] Night vision enabled."));
            // Checks the real potion effect as well as the message.
            assertTrue(server.server().getPlayerExact("Bob").hasPotionEffect(PotionEffectType.NIGHT_VISION));
            assertTrue(server.run("Bob /nv").contains("[Bob] Night vision disabled."));
            assertFalse(server.server().getPlayerExact("Bob").hasPotionEffect(PotionEffectType.NIGHT_VISION));

            assertTrue(server.run("Bob /store").contains("[Bob] The GhostSMP store link is not configured yet."));
            File config = new File(server.dataFolder(), "config.yml");
            // Fills in the empty store entry in config.yml on disk; the console reload below makes
            // the plugin read it.
            Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("store: \"\"", "store: https://store.example"));
            server.run("/ghostsmp reload");
            assertTrue(server.run("Bob /store").contains("[Bob] GhostSMP Store: https://store.example"));

            assertTrue(server.run("Bob /cc").contains("[Bob] I'm sorry, but you do not have permission to perform this command."));
            List<String> cleared = server.run("Alice /cc");
            // /cc sends 256 lines that hold a single space. If the count is wrong, the failure
            // shows only the first three lines.
            assertEquals(256, cleared.stream().filter(line -> line.equals("[Bob]  ")).count(), cleared.subList(0, 3)::toString);
            assertTrue(cleared.contains("[Bob] (action bar) Chat cleared."));
        }
    }

    @Test
    void combatTagBlocksTeleportsUntilItRunsOut() {
        try (TestServer server = new TestServer(folder)) {
            // Alice hits Bob for 2, which tags both of them.
            server.run("join Alice", "join Bob", "attack Alice Bob 2");
            assertTrue(server.run("Bob /spawn").contains("[Bob] You cannot teleport while in combat."));
            // After 299 ticks the tag still holds.
            assertTrue(server.run("tick 299", "Bob /spawn").contains("[Bob] You cannot teleport while in combat."));
            // The tag ends somewhere in the next 20 ticks, between tick 300 and tick 319, and both
            // players are told.
            List<String> expired = server.run("tick 20");
            assertTrue(expired.contains("[Bob] You are no longer in combat.") && expired.contains("[Alice] You are no longer in combat."));
            assertTrue(server.run("Bob /spawn", "tick").contains("[Bob] Teleporting in [5...]"));

            // A hit during the countdown cancels it; death and quitting end the tag.
            assertTrue(server.run("attack Alice Bob 2", "tick 20").contains("[Bob] Teleport cancelled because you entered combat."));
            // Death clears Bob's tag, so /spawn starts its countdown at once.
            assertTrue(server.run("kill Bob", "Bob /spawn", "tick").contains("[Bob] Teleporting in [5...]"));
            // Quitting clears Alice's tag, and a rejoin finds her free to teleport.
            assertTrue(server.run("quit Alice", "join Alice", "Alice /spawn", "tick").contains("[Alice] Teleporting in [5...]"));
        }
    }

    @Test
    void killerClaimsTheBounty() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "join Carol", "Carol /bounty Bob 40");
            assertTrue(has(server.run("Alice /bounties"), "[Alice] (open) Active Bounties"));
            List<String> menu = server.run("click Alice 0", "show Alice");
            // Clicking the head leaves nothing on the cursor, so the bounty menu cannot be looted.
            assertTrue(has(menu, "[show Alice]   slot 0: PLAYER_HEAD x1 \"#1 Bob\"") && !has(menu, "cursor"), menu::toString);
            // Killing yourself, or dying with no killer, claims nothing.
            assertTrue(server.run("kill Bob Bob", "kill Bob").stream().noneMatch(line -> line.contains("claimed")));
            List<String> claimed = server.run("kill Bob Alice");
            assertTrue(claimed.contains("[console] Alice claimed the bounty on Bob for $40.00."));
            // 100 + 40 = 140.
            assertTrue(server.run("Alice /bal").contains("[Alice] Balance: $140.00"));
            assertFalse(server.yaml("bounties.yml").contains("bounties." + uuid("Bob")));
        }
    }

    @Test
    void worldTools() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "op Alice", "move Alice 0.5 64 0.5 0 90");
            World world = server.server().getWorld("world");
            // "night" resolves to 13000 ticks.
            assertTrue(server.run("Alice /time night").contains("[Alice] Set the time in world to 13000."));
            assertEquals(13000L, world.getTime());
            assertTrue(server.run("/time 6000").contains("[console] Set the time in world to 6000."));
            // Only "day", "night" or a number are accepted.
            assertTrue(server.run("/time dusk").contains("[console] Time must be day, night, or a number of ticks."));

            assertTrue(server.run("Bob /weather rain").contains("[Bob] I'm sorry, but you do not have permission to perform this command."));
            server.run("Alice /weather thunder");
            assertTrue(world.hasStorm() && world.isThundering());
            server.run("Alice /weather rain");
            assertTrue(world.hasStorm() && !world.isThundering());
            server.run("Alice /weather clear");
            assertFalse(world.hasStorm());

            assertTrue(server.run("Alice /lightning Bob").contains("[Alice] Struck Bob with lightning."));
            assertTrue(server.run("Alice /spawnmob zombie 3").contains("[Alice] Spawned 3 zombie."));
            assertEquals(3, count(world, EntityType.ZOMBIE));
            // /lightning made exactly one bolt.
            assertEquals(1, count(world, EntityType.LIGHTNING_BOLT));
            assertTrue(server.run("Alice /spawnmob player").contains("[Alice] Unknown mob type."));
            // 51 is one above the cap of 50.
            assertTrue(server.run("Alice /spawnmob zombie 51").contains("[Alice] Amount must be between 1 and 50."));
            assertTrue(server.run("/spawnmob zombie").contains("[console] Only players can use this command."));
            // 6 entities are 3 zombies + 1 lightning bolt + 2 players, all in one loaded chunk.
            assertTrue(server.run("/gc").contains("[console] world: 1 chunks, 6 entities"));
        }
    }
}
