/*
 * Runs player and staff commands through a TestServer and checks the chat lines they return, the
 * show listing of positions, state and inventories, and in places the live Player objects held by
 * the server. Before each test a fresh server is built in a temporary folder with Alice as the
 * only operator, and it is closed after the test. The kits test also edits config.yml directly and
 * restarts the server, so the changed file is read back and claims are reset.
 */
package me.miretec.ghostsmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Staff tools, player utilities, general player commands, private messages and
 * kits, driven through the console. Alice is an operator, Bob is not.
 */
class PlayerCommandJobsTest {

    /**
     * The refusal text printed for denied commands; tests compare against it with the player's tag
     * in front.
     */
    private static final String DENIED = "I'm sorry, but you do not have permission to perform this command.";

    @TempDir
    File folder;

    private TestServer server;

    @BeforeEach
    void start() {
        server = new TestServer(folder);
        server.run("join Alice", "join Bob", "op Alice");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /** The player's position and state as "show" prints it, e.g. "world 0.5 64.0 0.5, SURVIVAL, health 20.0, food 20". */
    private String state(String name) {
        // Cuts the show line from "world " onward, which drops the "[show name] " tag so that
        // endsWith checks can target the trailing fields.
        return server.run("show " + name).stream()
                .filter(line -> line.startsWith("[show " + name + "] world "))
                .map(line -> line.substring(line.indexOf("world ")))
                .findFirst().orElseThrow();
    }

    /**
     * Matches a substring within any show line of that player, so only part of a slot line is
     * needed.
     */
    private boolean shows(String name, String slotText) {
        return server.run("show " + name).stream().anyMatch(line -> line.startsWith("[show " + name + "]") && line.contains(slotText));
    }

    /**
     * Returns the live player so tests can read or change state that show does not print, such as
     * visibility, speeds and fire ticks.
     */
    private Player player(String name) {
        return server.server().getPlayerExact(name);
    }

    @Test
    void freezeVanishAndStaffTools() {
        // Bob's state is saved first so it can be compared after the move he tries while frozen.
        String bobAt = state("Bob");
        assertTrue(server.run("Bob /freeze Alice").contains("[Bob] " + DENIED));
        // While Bob is frozen, his move does not change his position and his chat is blocked, so
        // Alice never sees it.
        List<String> froze = server.run("Alice /freeze Bob", "move Bob 9 64 9", "Bob says hi");
        assertTrue(froze.contains("[Alice] Froze Bob."));
        assertTrue(froze.contains("[Bob] You are frozen and cannot chat."));
        assertFalse(froze.contains("[Alice] Bob: hi"));
        assertEquals(bobAt, state("Bob"));
        // A second /freeze turns freezing off, so the same move now takes effect.
        server.run("Alice /freeze Bob", "move Bob 9 64 9");
        assertTrue(state("Bob").startsWith("world 9.0 64.0 9.0"));

        assertTrue(server.run("Alice /vanish").contains("[Alice] Vanish enabled."));
        // Carol joins after vanish is on and still cannot see Alice, so vanish also covers players
        // who join later.
        server.run("join Carol");
        assertFalse(player("Bob").canSee(player("Alice")));
        assertFalse(player("Carol").canSee(player("Alice")));
        // Bob's count and name list leave Alice out, while Alice sees all three players.
        assertTrue(server.run("Bob /list").contains("[Bob] Online players (2/20): Bob, Carol"));
        assertTrue(server.run("Alice /list").contains("[Alice] Online players (3/20): Alice, Bob, Carol"));
        // The alias v- turns vanish off rather than toggling it.
        assertEquals(2, server.run("Alice /v-", "Alice /v-").stream().filter("[Alice] Vanish disabled."::equals).count());
        assertTrue(player("Bob").canSee(player("Alice")));

        // Given a message, /staffchat sends one staff line. Given none, it switches mode, so
        // Alice's next chat also goes to staff. Bob is not staff and sees neither line, but
        // /stafflist still names Alice.
        List<String> staffChat = server.run("Alice /staffchat on duty", "Alice /staffchat", "Alice says quiet", "Bob /stafflist");
        assertTrue(staffChat.contains("[Alice] [Staff] Alice: on duty"));
        assertTrue(staffChat.contains("[console] [Staff] Alice: on duty"));
        assertTrue(staffChat.contains("[Alice] [Staff] Alice: quiet"));
        assertTrue(staffChat.stream().noneMatch(line -> line.startsWith("[Bob]") && (line.contains("quiet") || line.contains("on duty"))));
        assertTrue(staffChat.contains("[Bob] Online staff: Alice"));

        // Staff mode hides Alice and allows her to fly; turning it off makes her visible again.
        assertTrue(server.run("Alice /staff").contains("[Alice] Staff mode enabled."));
        assertFalse(player("Bob").canSee(player("Alice")));
        assertTrue(player("Alice").getAllowFlight());
        assertTrue(server.run("Alice /staff").contains("[Alice] Staff mode disabled."));
        assertTrue(player("Bob").canSee(player("Alice")));
    }

    @Test
    void healFeedSpeedAndItemUtilities() {
        assertTrue(server.run("Bob /heal").contains("[Bob] " + DENIED));
        // Bob hits Alice for 10 and she is set on fire, so heal and extinguish each have something
        // to undo.
        server.run("attack Bob Alice 10");
        player("Alice").setFireTicks(100);
        // Alice's self-heal starts her cooldown, so her /heal Bob is refused with the wait time,
        // while the console's /heal Bob goes through.
        List<String> healed = server.run("Alice /heal", "Alice /heal Bob", "/heal Bob", "Alice /ext", "Alice /feed Bob");
        assertTrue(healed.contains("[Alice] You have been healed."));
        assertTrue(healed.stream().anyMatch(line -> line.startsWith("[Alice] You can use /heal again in ")));
        assertTrue(healed.contains("[Bob] You have been healed."));
        assertTrue(healed.contains("[console] Healed Bob."));
        assertTrue(healed.contains("[Alice] You have been extinguished."));
        assertTrue(healed.contains("[Alice] Fed Bob."));
        assertTrue(state("Alice").endsWith("health 20.0, food 20"));
        assertEquals(0, player("Alice").getFireTicks());
        // A second /ext runs into a cooldown of its own.
        assertTrue(server.run("Alice /ext").stream().anyMatch(line -> line.startsWith("[Alice] You can use /ext again in ")));

        // Speeds from 1 to 10 become a tenth: 5 gives a walk speed of 0.5 and 2.5 a fly speed of
        // 0.25. 11 is out of range and "run" is not a speed type.
        List<String> speed = server.run("Alice /speed 5", "Alice /speed fly 2.5", "Alice /flyspeed 11", "Alice /speed run 3", "Bob /flyspeed 3");
        assertTrue(speed.contains("[Alice] Set walk speed to 5.00."));
        assertTrue(speed.contains("[Alice] Set fly speed to 2.50."));
        assertTrue(speed.contains("[Alice] Speed must be a number from 1 to 10."));
        assertTrue(speed.contains("[Alice] Speed type must be walk or fly."));
        assertTrue(speed.contains("[Bob] " + DENIED));
        assertEquals(0.5f, player("Alice").getWalkSpeed());
        assertEquals(0.25f, player("Alice").getFlySpeed());

        // 70 diamonds fill slot 0 with 64 and put the other 6 in slot 1; an unknown item name and
        // an amount of 0 are refused.
        List<String> items = server.run("Alice /item diamond 70", "Alice /item nothing", "Alice /item stone 0");
        assertTrue(items.contains("[Alice] Gave you 70 DIAMOND."));
        assertTrue(items.contains("[Alice] Unknown item."));
        assertTrue(items.contains("[Alice] Amount must be between 1 and 2304."));
        assertTrue(shows("Alice", "slot 0: DIAMOND x64") && shows("Alice", "slot 1: DIAMOND x6"));
        // The 64 diamonds held in slot 0 move to slot 39, the helmet slot.
        assertTrue(server.run("Alice /hat").contains("[Alice] Equipped your held item as a hat."));
        assertTrue(shows("Alice", "slot 39: DIAMOND x64"));

        // The sword's damage is set through its meta, then written back with setItemMeta and
        // setItemInMainHand.
        server.run("give Alice DIAMOND_SWORD");
        ItemStack sword = player("Alice").getInventory().getItemInMainHand();
        Damageable meta = (Damageable) sword.getItemMeta();
        meta.setDamage(100);
        sword.setItemMeta(meta);
        player("Alice").getInventory().setItemInMainHand(sword);
        // /repair fixes the held sword, so /repair all then finds nothing still damaged;
        // /workbench opens a 10-slot crafting view.
        List<String> repaired = server.run("Alice /repair", "Alice /repair all", "Alice /workbench");
        assertTrue(repaired.contains("[Alice] Repaired 1 item(s)."));
        assertTrue(repaired.contains("[Alice] No repairable items found."));
        assertFalse(((Damageable) player("Alice").getInventory().getItemInMainHand().getItemMeta()).hasDamage());
        assertTrue(repaired.contains("[Alice] (open) Crafting (WORKBENCH, 10 slots)"), repaired::toString);
    }

    @Test
    void generalPlayerCommands() {
        // Alice is placed at Y 70.456 facing yaw 90, and Bob stands 10 blocks away along X.
        server.run("give Alice WRITTEN_BOOK", "move Alice 0 70.456 0 90 0", "move Bob 10 64 0");
        List<String> lines = server.run("Alice /book", "Alice /compass", "Alice /depth", "Alice /getpos",
                "Bob /getpos Alice", "Alice /getpos Bob", "Alice /near", "Alice /near 5");
        // The signed book in slot 0 becomes a writable one, yaw 90 reads as West, and Y 70.456 is
        // printed rounded to 70.46.
        assertTrue(lines.contains("[Alice] Converted the signed book into an editable book."));
        assertTrue(lines.contains("[Alice] Bearing: West (90 degrees)"));
        assertTrue(lines.contains("[Alice] Altitude: Y 70.46"));
        assertTrue(lines.contains("[Alice] Position: Alice in world X 0.0 Y 70.46 Z 0.0 Yaw 90.0 Pitch 0.0"));
        // Bob may not look up other players but Alice may; Bob, 10 blocks away, is found by the
        // default /near but not within 5.
        assertTrue(lines.contains("[Bob] You do not have permission to check other players."));
        assertTrue(lines.contains("[Alice] Position: Bob in world X 10.0 Y 64.0 Z 0.0 Yaw 0.0 Pitch 0.0"));
        assertTrue(lines.contains("[Alice] Nearby players: Bob"));
        assertTrue(lines.contains("[Alice] No players found within 5.00 blocks."));
        assertTrue(shows("Alice", "slot 0: WRITABLE_BOOK x1"));

        // The nickname replaces the name in chat and in the list name, "bad!" breaks the character
        // rule, and "off" brings back the real name.
        List<String> nick = server.run("Alice /nick Ghost", "Alice says hi", "Alice /nick bad!");
        assertTrue(nick.contains("[Alice] Nickname changed to Ghost."));
        assertTrue(nick.contains("[Bob] Ghost: hi"));
        assertTrue(nick.contains("[Alice] Nicknames must be 1-24 letters, numbers, underscores, or dashes."));
        assertTrue(state("Alice").endsWith("food 20, list name Ghost"));
        assertTrue(server.run("Alice /nick off", "Alice says back").contains("[Bob] Alice: back"));

        // snow is not accepted, night sets 13000 and -5 is refused; rain shows as DOWNFALL in the
        // show listing until both settings are reset.
        List<String> personal = server.run("Alice /pweather rain", "Alice /pweather snow", "Alice /ptime night", "Alice /ptime -5",
                "/recipe nothing", "Bob /rules");
        assertTrue(personal.contains("[Alice] Personal weather updated."));
        assertTrue(personal.contains("[Alice] Personal weather must be sun, rain, or reset."));
        assertTrue(personal.contains("[Alice] Personal time set to 13000."));
        assertTrue(personal.contains("[Alice] Personal time must be day, night, a tick value, or reset."));
        assertTrue(personal.contains("[console] Unknown item."));
        assertTrue(personal.containsAll(List.of("[Bob] Server Rules", "[Bob] 1. Be respectful.", "[Bob] 4. Use common sense.")));
        assertTrue(state("Alice").endsWith("food 20, player time 13000, player weather DOWNFALL"));
        server.run("Alice /pweather reset", "Alice /ptime reset");
        assertTrue(state("Alice").endsWith("food 20"));

        // /me reaches other players and the console, but once Bob is muted it is blocked like
        // chat.
        assertTrue(server.run("Bob /me waves").containsAll(List.of("[Alice] * Bob waves", "[console] * Bob waves")));
        server.run("/mute Bob 10m");
        List<String> muted = server.run("Bob /me waves");
        assertTrue(muted.stream().anyMatch(line -> line.startsWith("[Bob] You are muted for ")), muted::toString);
        assertFalse(muted.contains("[Alice] * Bob waves"));

        // /suicide kills Bob, who then stands at 0.5 64.0 0.5 without the dirt he carried.
        List<String> died = server.run("give Bob DIRT 3", "Bob /suicide");
        assertTrue(died.contains("[server] Bob died"), died::toString);
        assertTrue(state("Bob").startsWith("world 0.5 64.0 0.5"));
        assertFalse(shows("Bob", "DIRT"));
    }

    @Test
    void recipeCountsTheRecipesForAnItemAndRefusesOneWithNone() {
        // STICK has two recipes; the lowercase oak_log is shown in capitals and has none.
        List<String> lines = server.run("Alice /recipe STICK", "/recipe oak_log");
        assertTrue(lines.contains("[Alice] Found 2 recipe(s) for STICK. Check your recipe book for the layout."));
        assertTrue(lines.contains("[console] No crafting recipes found for OAK_LOG."));
    }

    @Test
    void privateMessagesRepliesAndIgnore() {
        // Bob's /reply goes to Alice, the last player to message him, and /privatemessage works
        // the same as /msg.
        List<String> sent = server.run("Alice /msg Bob hi there", "Bob /reply hello back", "Alice /privatemessage Bob again");
        assertTrue(sent.contains("[Alice] [me -> Bob] hi there"));
        assertTrue(sent.contains("[Bob] [Alice -> me] hi there"));
        assertTrue(sent.contains("[Alice] [Bob -> me] hello back"));
        assertTrue(sent.contains("[Bob] [Alice -> me] again"));

        // Alice's reply target is Bob, so once he ignores her both her /msg and her /reply are
        // refused and nothing with "psst" reaches him; a second /ignore undoes it.
        List<String> ignored = server.run("Bob /ignore Alice", "Alice /msg Bob psst", "Alice /reply psst");
        assertTrue(ignored.contains("[Bob] Now ignoring Alice."));
        assertEquals(2, ignored.stream().filter("[Alice] Bob is ignoring you."::equals).count());
        assertTrue(ignored.stream().noneMatch(line -> line.startsWith("[Bob]") && line.contains("psst")));
        List<String> unignored = server.run("Bob /ignore Alice", "Alice /msg Bob ok");
        assertTrue(unignored.contains("[Bob] No longer ignoring Alice."));
        assertTrue(unignored.contains("[Bob] [Alice -> me] ok"));

        // Carol has had no messages, so her /reply is refused. The other lines cover messaging or
        // ignoring herself, an offline Dave, a missing message and use from the console.
        List<String> errors = server.run("join Carol", "Carol /reply hi", "Carol /msg Carol hi", "Carol /ignore Carol",
                "Carol /msg Dave hi", "Carol /msg Bob", "/msg Bob hi");
        assertTrue(errors.contains("[Carol] You do not have anyone to reply to."));
        assertTrue(errors.contains("[Carol] You cannot message yourself."));
        assertTrue(errors.contains("[Carol] You cannot ignore yourself."));
        assertTrue(errors.contains("[Carol] That player is not online."));
        assertTrue(errors.contains("[Carol] Usage: /msg <player> <message>"));
        assertTrue(errors.contains("[console] Only players can use this command."));
    }

    @Test
    void kitsFromConfigAndCreatedKits() throws IOException {
        // Kit names match regardless of case, so MINER counts as the miner kit already claimed and
        // is refused until a restart.
        List<String> claimed = server.run("Bob /kit", "Bob /kit miner", "Bob /kit MINER", "Bob /kit nope");
        assertTrue(claimed.contains("[Bob] Available kits: miner, starter"));
        assertTrue(claimed.contains("[Bob] Claimed kit 'miner'."));
        assertTrue(claimed.contains("[Bob] You already claimed that kit this restart."));
        assertTrue(claimed.contains("[Bob] Unknown kit. Available kits: miner, starter"));
        assertTrue(shows("Bob", "STONE_PICKAXE x1") && shows("Bob", "TORCH x32") && shows("Bob", "BREAD x8"));

        server.run("give Alice IRON_SWORD", "give Alice COOKED_BEEF 10");
        // Bob lacks the right. Fighter is stored lowercase as fighter, with two stacks, the sword
        // and the beef, and a.b is answered with the usage line.
        List<String> created = server.run("Bob /createkit fighter", "Alice /createkit Fighter", "Alice /createkit a.b");
        assertTrue(created.contains("[Bob] " + DENIED));
        assertTrue(created.contains("[Alice] Created kit 'fighter' with 2 stack(s)."));
        assertTrue(created.contains("[Alice] Usage: /createkit <name>"));
        assertEquals(2, server.yaml("config.yml").getList("kits.fighter.items").size());
        // A kit written into the config by hand may have capitals in its name.
        YamlConfiguration config = server.yaml("config.yml");
        config.set("kits.VIP.items", config.getList("kits.fighter.items"));
        config.save(new File(server.dataFolder(), "config.yml"));

        // After the restart Bob must join again, and claims are reset, so he can claim miner a
        // second time.
        server.restart();
        server.run("join Bob");
        // showkit opens a 9-slot chest with the beef in slot 1, and /kit vip finds VIP regardless
        // of case and reports the name as stored.
        List<String> shown = server.run("Bob /showkit fighter", "close Bob", "Bob /kit fighter", "Bob /kit miner", "Bob /kit vip");
        assertTrue(shown.contains("[Bob] (open) Kit: fighter (CHEST, 9 slots)"), shown::toString);
        assertTrue(shown.contains("[Bob]   slot 1: COOKED_BEEF x10"));
        assertTrue(shown.contains("[Bob] Claimed kit 'fighter'."));
        assertTrue(shown.contains("[Bob] Claimed kit 'miner'."));
        assertTrue(shown.contains("[Bob] Claimed kit 'VIP'."));
        assertTrue(shows("Bob", "IRON_SWORD x1"));

        // Alice also has to rejoin and be made an operator again after the restart.
        server.run("join Alice", "op Alice");
        // A second delete of fighter finds nothing, the starter kit is protected, and vip deletes
        // VIP; fighter is then gone from /kit and from config.yml.
        List<String> deleted = server.run("Alice /delkit fighter", "Alice /delkit fighter", "Alice /delkit starter", "Alice /delkit vip",
                "Bob /kit fighter");
        assertTrue(deleted.contains("[Alice] Deleted kit 'fighter'."));
        assertTrue(deleted.contains("[Alice] That kit does not exist."));
        assertTrue(deleted.contains("[Alice] The built-in starter kit cannot be deleted."));
        assertTrue(deleted.contains("[Alice] Deleted kit 'VIP'."));
        assertTrue(deleted.contains("[Bob] Unknown kit. Available kits: miner, starter"));
        assertFalse(server.yaml("config.yml").contains("kits.fighter"));
    }
}
