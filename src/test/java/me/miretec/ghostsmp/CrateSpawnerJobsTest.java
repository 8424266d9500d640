/*
 * Drives the plugin end to end through a TestServer set up in a JUnit temporary folder. Each test
 * passes command strings to run and checks the chat lines it returns, or reads the YAML files the
 * plugin writes. Most tests open the server in try-with-resources. The restart tests build it by
 * hand instead, because backdate closes it, edits smart-spawners.yml and hands back a new
 * TestServer over the same folder, which the try then owns. Spawner keys in assertions follow
 * placement order (spawner-1, then spawner-2) because storage renumbers its keys in insertion
 * order on every save.
 */
package me.miretec.ghostsmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Crates, smart spawners and fast hoppers, driven through the console. Keys come
 * from the gem shop (slot 21 is the Common Key). Spawner generation runs on the wall clock, so a
 * test moves last-generated-at back while the server is stopped. In the 54-slot spawner menu slot
 * 20 collects, 22 sells, 24 collects XP, 40 toggles hopper output and 28 shows the first drop.
 */
class CrateSpawnerJobsTest {

    /**
     * JUnit gives each test a fresh empty directory here, so no YAML file carries over between
     * tests. backdate reuses the same directory so the restarted server reads the edited data.
     */
    @TempDir
    File folder;

    /**
     * Substring match on any line, for messages whose exact prefix or tail is not worth pinning
     * down.
     */
    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    /** What lies in the world besides players: items as "TYPE xN", anything else by its type. */
    private static List<String> dropped(TestServer server) {
        // Only the world named world is scanned. Tests compare the result to a whole list, so any
        // extra entity, such as an experience orb, shows up as an extra entry and fails the
        // equality.
        return server.server().getWorld("world").getEntities().stream()
                .filter(entity -> !(entity instanceof Player))
                .map(entity -> entity instanceof Item item
                        ? item.getItemStack().getType() + " x" + item.getItemStack().getAmount()
                        : entity.getType().name())
                .toList();
    }

    /** Stops the server, dates every spawner's last generation back and starts it again. */
    private TestServer backdate(TestServer server, long minutes) throws IOException {
        // The server is closed before the file is edited. A running plugin saves its in-memory
        // spawners on every change and would write over the edited timestamp.
        server.close();
        File file = new File(server.dataFolder(), "smart-spawners.yml");
        YamlConfiguration yaml = server.yaml("smart-spawners.yml");
        for (String key : yaml.getConfigurationSection("spawners").getKeys(false)) {
            // For example, minutes 10 stores the current time minus 600000 ms, which leaves ten
            // minutes of generation to be credited on the restarted server's next spawner tick.
            yaml.set("spawners." + key + ".last-generated-at", System.currentTimeMillis() - minutes * 60_000L);
        }
        yaml.save(file);
        // The new server opens the same folder and loads the edited file. Alice rejoins because
        // the steps that follow act as her.
        TestServer restarted = new TestServer(folder);
        restarted.run("join Alice");
        return restarted;
    }

    @Test
    void crateIsSetListedAndDeletedByAdmins() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "op Alice", "move Alice 0.5 64 0.5 0 90");
            // The last two move arguments leave Alice facing straight down from y 64, so the crate
            // is registered on the block below her at y 63.
            assertTrue(server.run("Alice /setcrate prime").contains("[Alice] Set a Prime crate at world 0, 63, 0."));
            assertEquals("prime", server.yaml("crates.yml").getString("crates.crate-1.type"));
            assertEquals(63, server.yaml("crates.yml").getInt("crates.crate-1.y"));
            assertTrue(server.run("Alice /crates").contains("[Alice] - Prime at world 0, 63, 0"));
            // Bob is not an operator, so setcrate is refused.
            assertTrue(has(server.run("Bob /setcrate common"), "do not have permission"));

            assertTrue(server.run("Alice /delcrate").contains("[Alice] Deleted that crate registration."));
            // The second delete finds no registration, because the first one removed it.
            assertTrue(server.run("Alice /delcrate").contains("[Alice] Look at a registered crate to delete it."));
            assertTrue(server.run("Alice /crates").contains("[Alice] No crates are registered."));
        }
    }

    @Test
    void crateOpensOnlyWithItsKeyAndStaysPut() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "op Alice", "move Alice 0.5 64 0.5 0 90", "Alice /setcrate common");
            // Without a key in hand, the crate refuses to open.
            assertTrue(server.run("use Bob 0 63 0").contains("[Bob] You need a Common Key to open this crate."));

            server.run("/gemeco add 400 Bob", "Bob /gemshop", "click Bob 21", "click Bob 21", "close Bob");
            // A key cannot be placed as a tripwire hook, and the crate block cannot be broken.
            assertTrue(has(server.run("place Bob 3 64 3", "break Bob 3 64 3"), "There is no block at 3 64 3"));
            server.run("break Bob 0 63 0");

            List<String> opened = server.run("use Bob 0 63 0", "show Bob");
            assertTrue(has(opened, "[Bob] Opened a Common Crate and won "), opened::toString);
            // Two keys were bought and one was spent on opening, so exactly one key line is
            // expected.
            assertEquals(1, opened.stream().filter(line -> line.contains("TRIPWIRE_HOOK x1 \"Common Key\"")).count());
            // Neither an opened block state nor an ender chest appears in the output, which shows
            // the crate block stayed as it was.
            assertFalse(has(opened, "(open)"));
            assertFalse(has(opened, "ENDER_CHEST"));
        }
    }

    @Test
    void spawnerIsGivenPlacedStackedAndBrokenIntoItsStack() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "op Alice");
            // The optional last argument is the count, so three spawner items are given at once.
            assertTrue(server.run("Alice /spawner give Alice zombie 3").contains("[Alice] Gave 3 Zombie Spawner to Alice."));
            server.run("place Alice 5 64 5");
            assertEquals("ZOMBIE", server.yaml("smart-spawners.yml").getString("spawners.spawner-1.type"));
            // Using the placed spawner while holding one of the same type adds to the stack
            // instead of placing a second block.
            assertTrue(server.run("use Alice 5 64 5").contains("[Alice] Stacked 1 Zombie Spawner. Stack size: 2."));
            // The stack change is written to the file straight away, so the new size is already
            // saved.
            assertEquals(2, server.yaml("smart-spawners.yml").getLong("spawners.spawner-1.stack-size"));
            assertTrue(server.run("Alice /spawners list").contains("[Alice] - Zombie Spawner x2 at world 5, 64, 5"));

            // The stack drops as items, and no vanilla experience orb comes with it.
            server.run("break Alice 5 64 5");
            // The single entry shows that the stack of two came out as one item, and that nothing
            // else, such as an orb, landed in the world.
            assertEquals(List.of("SPAWNER x2"), dropped(server));
            // Breaking the spawner removes its registration from the saved file as well.
            assertFalse(server.yaml("smart-spawners.yml").contains("spawners.spawner-1"));
            // The list is reached through a second command name and reports that nothing is left.
            assertTrue(server.run("Alice /smartspawner list").contains("[Alice] No smart spawners are placed."));
        }
    }

    @Test
    void spawnerMenuCollectsSellsAndSurvivesRestart() throws IOException {
        // This server is not in try-with-resources because backdate closes it and returns the
        // server that must be closed instead.
        TestServer server = new TestServer(folder);
        server.run("join Alice", "op Alice", "Alice /spawner give Alice zombie", "place Alice 5 64 5",
                "Alice /spawner give Alice skeleton", "place Alice 7 64 7");
        server = backdate(server, 10);
        try (TestServer restarted = server) {
            // Ticking lets the spawner task credit the ten backdated minutes to both spawners.
            restarted.run("tick 100");
            // The zombie spawner, placed first and stacked once, has stored 40 rotten flesh after
            // ten minutes.
            assertEquals(40, restarted.yaml("smart-spawners.yml").getLong("spawners.spawner-1.drops.ROTTEN_FLESH"));

            List<String> menu = restarted.run("move Alice 5.5 66 5.5 0 90", "Alice /spawner");
            // Slot 28 shows a single item as a sample and puts the stored count in its lore.
            assertTrue(has(menu, "slot 28: ROTTEN_FLESH x1 \"Rotten Flesh\" [Stored: 40"), menu::toString);
            List<String> collected = restarted.run("click Alice 20", "click Alice 24", "click Alice 40", "close Alice", "show Alice");
            assertTrue(collected.contains("[Alice] Collected stored spawner drops."));
            assertTrue(collected.contains("[Alice] Collected 2 XP."));
            // The collected flesh went into the first slot of Alice's inventory.
            assertTrue(has(collected, "slot 0: ROTTEN_FLESH x40"), collected::toString);
            // The slot 40 click turned hopper output from its default of true to false, and the
            // change was saved.
            assertFalse(restarted.yaml("smart-spawners.yml").getBoolean("spawners.spawner-1.hopper-output-enabled"));

            // 50 bones at $1.00 and 20 arrows at $0.50, the /sell prices.
            List<String> sold = restarted.run("use Alice 7 64 7", "click Alice 22", "Alice /bal");
            assertTrue(sold.contains("[Alice] Sold spawner drops for $60.00."), sold::toString);
            assertTrue(sold.contains("[Alice] Balance: $160.00"));
            // Drops that were sold no longer appear in the saved drops section.
            assertFalse(restarted.yaml("smart-spawners.yml").contains("spawners.spawner-2.drops.BONE"));

            // The half XP left from the ten minutes carries on, so two minutes more make 1 XP.
            GhostSMP plugin = (GhostSMP) restarted.server().getPlugins().get(0);
            // The data objects returned here are changed in place. The next tick reads the new
            // time from them without a restart.
            plugin.getSmartSpawnerService().getSpawners().values()
                    .forEach(data -> data.setLastGeneratedAt(System.currentTimeMillis() - 120_000L));
            restarted.run("tick 100");
            assertEquals(1, restarted.yaml("smart-spawners.yml").getLong("spawners.spawner-1.stored-experience"));
        }
    }

    @Test
    void spawnerFeedsAHopperThatMovesTheConfiguredNumberOfItems() throws IOException {
        TestServer server = new TestServer(folder);
        // The chest sits at y 64 and the hopper at 65, under the spawner at 66, so drops go from
        // the spawner into the hopper and then into the chest.
        server.run("join Alice", "op Alice", "setblock 5 64 5 CHEST", "setblock 5 65 5 HOPPER",
                "Alice /spawner give Alice zombie", "place Alice 5 66 5");
        server = backdate(server, 10);
        try (TestServer restarted = server) {
            List<String> chest = restarted.run("tick 101", "use Alice 5 64 5");
            // The hopper's own move of one item is topped up to fast-hoppers.items-per-move (8).
            assertTrue(has(chest, "slot 0: ROTTEN_FLESH x8"), chest::toString);
            // Of the 40 rotten flesh generated, 8 reached the chest, so 40 − 8 = 32 are still in
            // the hopper.
            assertTrue(has(restarted.run("use Alice 5 65 5"), "slot 0: ROTTEN_FLESH x32"));
        }
    }

    @Test
    void hopperPullsFromTheChestAboveIntoTheChestBelow() {
        try (TestServer server = new TestServer(folder)) {
            // In a 54-slot chest window, raw slot 54 is the first slot of the player's own
            // inventory below it, so the shift-click moves the logs into the top chest.
            server.run("join Alice", "setblock 10 66 10 CHEST", "setblock 10 65 10 HOPPER", "setblock 10 64 10 CHEST",
                    "give Alice OAK_LOG 16", "use Alice 10 66 10", "click Alice 54 SHIFT_LEFT", "close Alice", "tick 40");
            // After 40 ticks, all 16 logs have passed through the hopper into the bottom chest.
            assertTrue(has(server.run("use Alice 10 64 10"), "slot 0: OAK_LOG x16"));
            assertFalse(has(server.run("use Alice 10 66 10"), "OAK_LOG"));
        }
    }

    @Test
    void spawnerStorageSkipsBadEntriesAndKeepsDefaults() throws IOException {
        // The file is written before any server starts, into the data folder that the server will
        // load.
        File data = new File(folder, "plugins/GhostSMP");
        data.mkdirs();
        YamlConfiguration yaml = new YamlConfiguration();
        String world = UUID.nameUUIDFromBytes("World:world".getBytes(StandardCharsets.UTF_8)).toString();
        // Entry a fails on its world-id and entry b on the unknown GHAST type. Entry c gives only
        // a world, x, a type and drops, so everything else falls back to defaults.
        yaml.set("spawners.a.world-id", "not-a-uuid");
        yaml.set("spawners.a.type", "ZOMBIE");
        yaml.set("spawners.b.world-id", world);
        yaml.set("spawners.b.type", "GHAST");
        yaml.set("spawners.c.world-id", world);
        yaml.set("spawners.c.world-name", "world");
        yaml.set("spawners.c.x", 2);
        // A lowercase, hyphenated id is accepted as a type, as the listing below shows.
        yaml.set("spawners.c.type", "zombified-piglin");
        yaml.set("spawners.c.drops.GOLD_NUGGET", 5);
        yaml.set("spawners.c.drops.NOT_A_MATERIAL", 5);
        yaml.save(new File(data, "smart-spawners.yml"));

        try (TestServer server = new TestServer(folder)) {
            List<String> list = server.run("join Alice", "op Alice", "Alice /spawner list");
            // Only two lines reach Alice, and one of them is entry c, so entries a and b were
            // dropped.
            assertEquals(2, list.stream().filter(line -> line.startsWith("[Alice]")).count(), list::toString);
            // y and z were never set and read as 0, and the stack size defaults to 1.
            assertTrue(list.contains("[Alice] - Zombified Piglin Spawner x1 at world 2, 0, 0"));
            YamlConfiguration saved = server.yaml("smart-spawners.yml");
            // The file now uses generated keys, so it has been rewritten. The missing hopper flag
            // came back as true.
            assertTrue(saved.getBoolean("spawners.spawner-1.hopper-output-enabled"));
            assertEquals(5, saved.getLong("spawners.spawner-1.drops.GOLD_NUGGET"));
            // The unknown material was dropped, leaving only the gold nuggets.
            assertEquals(1, saved.getConfigurationSection("spawners.spawner-1.drops").getKeys(false).size());
        }
    }

    @Test
    void spawnerCommandsAndBlocksRefuseWhatTheyShould() {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob", "op Alice");
            assertTrue(has(server.run("Bob /spawner give Bob pig"), "do not have permission"));
            // The console has no position to look from, so it is refused before any lookup.
            assertTrue(server.run("/spawner").contains("[console] Only players can use this command."));
            // Bob lacks admin rights but can still try to open a spawner, and he is only told to
            // look at one.
            assertTrue(server.run("Bob /spawner").contains("[Bob] Look at a smart spawner to open it."));
            assertTrue(server.run("Alice /spawner give Alice ghast").contains("[Alice] Unknown spawner type."));
            assertTrue(server.run("Alice /spawner give Nobody pig").contains("[Alice] That player is not online."));
            // A count of 0 is rejected, so the amount must be at least 1.
            assertTrue(server.run("Alice /spawner give Bob pig 0").contains("[Alice] Amount must be a positive whole number."));

            // A different type does not stack; a creative break drops nothing.
            server.run("Alice /spawner give Alice pig", "place Alice 5 64 5", "Alice /spawner give Alice cow");
            // Alice is holding a cow spawner while using the pig spawner, so the two do not stack.
            assertFalse(has(server.run("use Alice 5 64 5"), "Stacked"));
            // The spawner block is replaced with stone before it is broken, and no spawner item
            // drops.
            server.run("setblock 5 64 5 STONE", "break Alice 5 64 5");
            assertEquals(List.of(), dropped(server));
            server.run("Alice /gamemode creative", "place Alice 6 64 6", "break Alice 6 64 6");
            assertEquals(List.of(), dropped(server));
        }
    }
}
