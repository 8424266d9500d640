/*
 * Boots the plugin in the test server and checks how it is wired at startup: command executors,
 * tab completers, generated permission nodes and their defaults, the permission tree and the
 * registered listeners. The other tests cover persistence across stop and restart, join balances
 * and chat formatting, worth lore, the balance ranking, checks, price commands, timed market
 * expiry and gem admin. Unlike the sibling test class, these tests construct TestServer directly
 * and call close() at the end. A failing assertion therefore skips the close. assertHas matches
 * whole lines exactly, and id gives the key that the YAML stores use for a player.
 */
package me.miretec.ghostsmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import me.miretec.ghostsmp.auction.AuctionListing;
import me.miretec.ghostsmp.utils.CommandPermissionUtils;

import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPluginManager;
import standin.StandinServer;

/**
 * Start and stop, joining and chat, and the economy and market commands.
 */
final class StartupEconomyJobsTest {
    /**
     * The YAML stores the plugin keeps in its data folder. The first test deletes each one and
     * expects stop to write it again.
     */
    private static final List<String> DATA_FILES = List.of("balances.yml", "ender-chests.yml", "auctions.yml",
            "handcuffs.yml", "sell-history.yml", "orders.yml", "gems.yml", "homes.yml", "warps.yml", "bounties.yml",
            "checks.yml", "crates.yml", "smart-spawners.yml");
    /**
     * Commands whose node must default to OP even though plugin.yml gives them no permission
     * entry.
     */
    private static final Set<String> OP_DEFAULT = Set.of("enderchest", "gmc", "gms", "gma", "gms2");
    /**
     * Commands expected to have no Bukkit command permission at all, so getPermission() returns
     * null. Every other command must carry its generated node.
     */
    private static final Set<String> INTERNALLY_GATED = Set.of("enderchest", "gamemode", "gmc", "gms", "gma", "gms2");

    @TempDir
    File folder;

    private static String id(String name) {
        return StandinServer.offlineId(name).toString();
    }

    /**
     * The failure message lists the whole output, which shows nearby lines when a message is
     * missing.
     */
    private static void assertHas(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing " + line + " in " + out);
        }
    }

    @Test
    void enablesWithStoresCommandsNodesAndListenersAndSavesOnStop() throws IOException {
        TestServer server = new TestServer(folder);
        assertTrue(server.output().contains("[GhostSMP] INFO GhostSMP enabled successfully."), server.output()::toString);

        // The plugin at index 0 is cast to GhostSMP.
        GhostSMP plugin = (GhostSMP) server.server().getPlugins().get(0);
        StandinPluginManager manager = server.server().getPluginManager();
        Map<String, Map<String, Object>> commands = plugin.getDescription().getCommands();
        for (String name : commands.keySet()) {
            PluginCommand command = plugin.getCommand(name);
            assertNotNull(command.getExecutor(), name);
            assertNotNull(command.getTabCompleter(), name);
            String node = CommandPermissionUtils.commandPermissionNode(name);
            Permission permission = manager.getPermission(node);
            assertNotNull(permission, node);
            // A node defaults to OP when plugin.yml declares a permission for the command or the
            // name is in OP_DEFAULT; otherwise it defaults to TRUE.
            boolean op = commands.get(name).get("permission") != null || OP_DEFAULT.contains(name);
            assertEquals(op ? PermissionDefault.OP : PermissionDefault.TRUE, permission.getDefault(), node);
            assertEquals(INTERNALLY_GATED.contains(name) ? null : node, command.getPermission(), name);
        }
        // The legacy admin node lists the generated setworth node as a child, which is what grants
        // it.
        assertTrue(manager.getPermission("ghostsmp.blockprice.admin").getChildren().containsKey("ghostsmp.command.setworth"));
        // Each gamemode node defaults to OP and is a child of both the gamemode parent and the
        // moderation group.
        for (String mode : List.of("survival", "creative", "adventure", "spectator")) {
            String node = "ghostsmp.command.gamemode." + mode;
            assertEquals(PermissionDefault.OP, manager.getPermission(node).getDefault());
            assertTrue(manager.getPermission("ghostsmp.command.gamemode").getChildren().containsKey(node));
            assertTrue(manager.getPermission("ghostsmp.moderation").getChildren().containsKey(node));
        }
        // Holding the creative gamemode node also grants flyspeed.
        assertTrue(manager.getPermission("ghostsmp.command.gamemode.creative").getChildren()
                .containsKey("ghostsmp.command.flyspeed"));
        // Collecting simple class names into a set would merge two registrations of the same
        // class.
        Set<String> listeners = manager.getRegisteredListeners().stream()
                .map(listener -> listener.getClass().getSimpleName()).collect(Collectors.toSet());
        // Each of the 24 registrations is a class of its own.
        assertEquals(24, listeners.size());
        assertTrue(listeners.containsAll(Set.of("TeleportService", "PlayerJoinListener", "ItemWorthListener",
                "ChatFormatListener", "EssentialsCommand")), listeners::toString);

        // A legacy node grants the generated node it parents; a player without either is refused.
        server.run("join Bob", "perm Bob ghostsmp.blockprice.admin true", "join Cara");
        assertHas(server.run("Bob /setworth DIRT 3", "Cara /setworth DIRT 9"),
                "[Bob] Set DIRT worth to $3.00.",
                "[Cara] I'm sorry, but you do not have permission to perform this command.");

        // Every store was created on enable; each is written again on stop.
        for (String file : DATA_FILES) {
            // Removes every store after enable, so only the save on stop can bring the files back.
            Files.delete(new File(server.dataFolder(), file).toPath());
        }
        server.run("stop");
        for (String file : DATA_FILES) {
            assertTrue(new File(server.dataFolder(), file).isFile(), file);
        }
        // Bob never had his balance changed, so the 100.0 written on stop is the default starting
        // balance, stored under his UUID at the top level.
        assertEquals(100.0, server.yaml("balances.yml").getDouble(id("Bob")));
    }

    @Test
    void restartKeepsKnownPlayersTheirItemsBansAndBlocks() {
        TestServer server = new TestServer(folder);
        server.run("join Alice", "join Bob", "join Carl", "op Alice", "/eco set 300 Bob", "Alice /ban Carl griefing",
                "give Alice DIAMOND 5", "setblock 3 64 3 HOPPER");
        server.restart();
        // 300 + 5 = 305 puts Bob first on /baltop. Carl's ban, Alice's diamonds and the balance
        // all survived the restart.
        assertHas(server.run("join Alice", "/bal Bob", "Alice /pay Bob 5", "/baltop", "join Carl", "show Alice"),
                "[console] Bob's balance: $300.00", "[Alice] Paid $5.00 to Bob.", "[console] #1 Bob - $305.00",
                "[Carl] (refused) You are banned from this server. Reason: griefing", "[show Alice]   slot 0: DIAMOND x5");
        assertEquals(Material.HOPPER, server.server().getWorld("world").getBlockAt(3, 64, 3).getType());
        server.close();
    }

    @Test
    void joinOpensAccountAtStartingBalanceAndChatCarriesLuckPermsMeta() throws IOException {
        File dataFolder = new File(folder, "plugins/GhostSMP");
        dataFolder.mkdirs();
        // The config is written before the server starts, so enable reads a starting balance of
        // 250. The file holds only this one key.
        Files.writeString(new File(dataFolder, "config.yml").toPath(), "economy:\n  starting-balance: 250.0\n");
        TestServer server = new TestServer(folder);
        server.run("join Alice", "join Bob");
        assertEquals(250.0, server.yaml("balances.yml").getDouble(id("Alice")));
        assertHas(server.run("Alice /bal"), "[Alice] Balance: $250.00");

        // With no meta the format is "name: message", sent to other players and to the console.
        assertHas(server.run("Alice says hello there"), "[Bob] Alice: hello there", "[console] Alice: hello there");
        server.run("lp Alice prefix &c[Admin]", "lp Alice suffix &7*");
        // The recorded line shows the prefix and suffix around Alice's name without the & colour
        // codes. Bob has no meta, so his line stays plain.
        assertHas(server.run("Alice says hi", "Bob says yo"), "[Bob] [Admin]Alice*: hi", "[Alice] Bob: yo");
        server.close();
    }

    @Test
    void worthLoreFollowsPricesOnJoinChangeAndRemoval() throws IOException {
        TestServer server = new TestServer(folder);
        // The closing tick lets the worth lore be applied to the given items.
        server.run("join Alice", "op Alice", "give Alice STONE 10", "join Bob", "give Bob STONE 2", "tick");
        assertHas(server.run("show Bob"), "[show Bob]   slot 0: STONE x2 [Worth: $1.00 each]");

        // A price change refreshes online players at once, and an offline player on joining.
        server.run("quit Bob", "Alice /blockprice set STONE 4");
        assertHas(server.run("show Alice"), "[show Alice]   slot 0: STONE x10 [Worth: $4.00 each]");
        // Bob was offline during the price change, and his stack is refreshed after he joins and a
        // tick passes.
        assertHas(server.run("join Bob", "tick", "show Bob"), "[show Bob]   slot 0: STONE x2 [Worth: $4.00 each]");

        // An item with lore of its own keeps it; the worth line goes when the item stops selling.
        server.run("Alice /writecheck 5", "Alice /setworth PAPER 2");
        // The worth is appended after the check's own Amount line, separated by " | ".
        assertHas(server.run("show Alice"),
                "[show Alice]   slot 1: PAPER x1 \"check\" [Amount: $5.00 | Worth: $2.00 each]");
        File config = new File(server.dataFolder(), "config.yml");
        // Removes the PAPER sell price from config.yml; the reload below makes the plugin drop it.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replaceAll("\n  PAPER: 2.0", ""));
        server.run("Alice /ghostsmp reload");
        assertHas(server.run("show Alice"), "[show Alice]   slot 1: PAPER x1 \"check\" [Amount: $5.00]");
        server.run("hold Alice 1");
        // The check still cashes after its lore was rewritten twice.
        assertHas(server.run("Alice /cashcheck"), "[Alice] Cashed a check for $5.00.");
        server.close();
    }

    @Test
    void balTopPagesByRank() {
        TestServer server = new TestServer(folder);
        assertHas(server.run("/baltop"), "[console] No balances have been recorded yet.");
        // Creates P01 to P12 with balances of 10 to 120.
        for (int index = 1; index <= 12; index++) {
            String name = String.format("P%02d", index);
            server.run("join " + name, "/eco set " + index * 10 + " " + name);
        }
        // P12 is offline but still ranked first, so the ranking reads stored balances, not online
        // players.
        server.run("quit P12");
        List<String> first = server.run("/baltop");
        // Page 1 is a header, 10 ranks and a hint line. With 12 players that makes 2 pages.
        assertEquals("[console] Top Balances (Page 1/2)", first.get(0));
        assertEquals("[console] #1 P12 - $120.00", first.get(1));
        assertEquals("[console] #10 P03 - $30.00", first.get(10));
        assertEquals("[console] Type /baltop 2 to view page 2.", first.get(11));
        // The alias /balancetop behaves like /baltop, and page 2 shows ranks 11 and 12.
        assertEquals(List.of("[P01] Top Balances (Page 2/2)", "[P01] #11 P02 - $20.00", "[P01] #12 P01 - $10.00"),
                server.run("P01 /balancetop 2"));
        assertEquals(List.of("[console] Page 3 does not exist. There are only 2 page(s).",
                "[console] Page must be greater than zero.", "[console] Page must be a whole number.",
                "[console] Usage: /baltop [page]"),
                server.run("/baltop 3", "/baltop 0", "/baltop 1.5", "/balancetop 1 2"));
        server.close();
    }

    @Test
    void checkHandedOnIsCashedOnceOnly() {
        TestServer server = new TestServer(folder);
        server.run("join Alice", "join Bob", "op Alice", "op Bob");
        // A $30 check takes Alice from 100 to 70. $1000 is more than she has, 0 is not positive,
        // and /cashcheck takes no arguments.
        assertHas(server.run("Alice /writecheck 30", "Alice /writecheck 1000", "Alice /writecheck 0",
                        "Alice /cashcheck 1"),
                "[Alice] Wrote a check for $30.00.",
                "[Alice] You do not have enough money to write that check.",
                "[Alice] Amount must be a valid positive number.",
                "[Alice] Usage: /cashcheck");
        assertEquals(1, server.yaml("checks.yml").getConfigurationSection("checks").getKeys(false).size());

        // Alice copies the check with /more, and Bob takes half of the copies out of her inventory.
        server.run("Alice /more", "Bob /invsee Alice", "click Bob 0 RIGHT", "click Bob 68", "close Bob");
        // All 64 copies share one check id. The first cash spends it, so Bob keeps 31 and Alice
        // keeps 32, and every later attempt is refused.
        assertHas(server.run("Bob /cashcheck", "Bob /cashcheck", "Alice /cashcheck", "show Bob", "show Alice"),
                "[Bob] Cashed a check for $30.00.",
                "[Bob] That check is no longer valid or has already been cashed.",
                "[Alice] That check is no longer valid or has already been cashed.",
                "[show Bob]   slot 0: PAPER x31 \"check\" [Amount: $30.00]",
                "[show Alice]   slot 0: PAPER x32 \"check\" [Amount: $30.00]");
        YamlConfiguration balances = server.yaml("balances.yml");
        assertEquals(70.0, balances.getDouble(id("Alice")));
        // Bob's 100 plus the $30 check gives 130.
        assertEquals(130.0, balances.getDouble(id("Bob")));
        assertTrue(server.yaml("checks.yml").getConfigurationSection("checks").getKeys(false).isEmpty());

        // Bob's slot 1 holds no check, and the console cannot write checks.
        assertHas(server.run("hold Bob 1", "Bob /cashcheck", "/writecheck 5"),
                "[Bob] Hold a valid check in your main hand.", "[console] Only players can use this command.");
        server.close();
    }

    @Test
    void priceCommandsChangeWorthAndSellMenuAndRefuseNonOps() {
        TestServer server = new TestServer(folder);
        server.run("join Alice", "join Bob", "op Alice", "give Bob STONE 3");
        // assertHas only proves the refusal appears at least once across the three commands.
        assertHas(server.run("Bob /blockprice set STONE 9", "Bob /itemprice set COAL 9", "Bob /setworth STONE 9"),
                "[Bob] I'm sorry, but you do not have permission to perform this command.");
        assertHas(server.run("/worth STONE"), "[console] Stone is worth $1.00 each.");

        // Adding $1,250.50 to COAL's $3.00 gives 1253.50, shown in short form as $1.25K. The same
        // value is stored in config.yml.
        assertHas(server.run("Alice /blockprice set STONE 5", "Alice /itemprice add COAL $1,250.50",
                        "Alice /setworth DIAMOND 250"),
                "[Alice] Stone sell price changed from $1.00 to $5.00 each.",
                "[Alice] Item description now shows: Worth: $5.00 each.",
                "[Alice] Coal sell price changed from $3.00 to $1.25K each.",
                "[Alice] Set DIAMOND worth to $250.00.");
        // The material name is matched without regard to case ("coal").
        assertHas(server.run("/worth STONE", "/worth coal", "/worth DIAMOND"),
                "[console] Stone is worth $5.00 each.", "[console] Coal is worth $1.25K each.",
                "[console] Diamond is worth $250.00 each.");
        assertEquals(1253.5, server.yaml("config.yml").getDouble("sell-prices.COAL"));

        server.run("Bob /sell", "click Bob 81 SHIFT_LEFT");
        assertHas(server.run("show Bob"),
                "[show Bob]   slot 0: STONE x3 [Worth: $5.00 each | Value: $5.00 each | Stack Value: $15.00]");
        assertHas(server.run("click Bob 49"), "[Bob] Sold 3 item(s) across 1 stack(s) for $15.00.");

        // Taking 6 from 5 would give -1. COAL is not a block and STONE is not a non-block item.
        // "raise" is not a subcommand. Taking exactly 5 down to $0.00 is allowed.
        assertHas(server.run("Alice /blockprice take STONE 6", "Alice /blockprice set COAL 1",
                        "Alice /itemprice set STONE 1", "Alice /blockprice raise STONE 1", "Alice /blockprice take STONE 5"),
                "[Alice] That would make the block price go below zero.",
                "[Alice] Block must be a valid placeable block item.",
                "[Alice] Item must be a valid non-block item. Use /blockprice for blocks.",
                "[Alice] Unknown subcommand. Use add, set, or take.",
                "[Alice] Stone sell price changed from $5.00 to $0.00 each.");
        server.close();
    }

    @Test
    void hourlyMarketExpiryRunsOnTicks() throws IOException, InterruptedException {
        File dataFolder = new File(folder, "plugins/GhostSMP");
        dataFolder.mkdirs();
        // a1 and the order expire in 3 s; a2 expired 80 days less 3 s ago, so its claim time ends then.
        long soon = System.currentTimeMillis() + 3000L;
        // Puts a2's expiry one claim period before soon, so its claim time runs out at the same
        // moment a1 expires.
        long claimEnd = soon - AuctionListing.CLAIM_PERIOD_MILLIS;
        // A serialized Bukkit ItemStack in the YAML form that the stores load.
        String item = "    item: {==: org.bukkit.inventory.ItemStack, v: 3953, type: DIAMOND, amount: 2}\n";
        // %s is the listing id and %d its expires-at.
        String listing = "  %s:\n    seller-id: " + id("Alice") + "\n    price: 40.0\n    expires-at: %d\n" + item;
        Files.writeString(new File(dataFolder, "auctions.yml").toPath(),
                "active-listings:\n" + listing.formatted("a1", soon) + listing.formatted("a2", claimEnd));
        Files.writeString(new File(dataFolder, "orders.yml").toPath(), "orders:\n  o1:\n    buyer-id: " + id("Bob")
                + "\n" + item + "    requested-amount: 10\n    price-per-item: 2.0\n    expires-at: " + soon
                + "\n    status: ACTIVE\n");
        TestServer server = new TestServer(folder);
        // a1 is still live at startup, so expired-at is absent and reads as 0.
        assertEquals(0L, server.yaml("auctions.yml").getLong("active-listings.a1.expired-at"));
        // a2 is already past its expiry on load, so enable marks it expired at its own expires-at.
        assertEquals(claimEnd, server.yaml("auctions.yml").getLong("active-listings.a2.expired-at"));

        // Sleeps until 50 ms after soon, so a1, a2's claim time and the order are all due.
        Thread.sleep(Math.max(0L, soon - System.currentTimeMillis() + 50L));
        // 1199 ticks do not reach the pass: nothing is changed even though all three are due.
        server.run("tick 1199");
        assertEquals(0L, server.yaml("auctions.yml").getLong("active-listings.a1.expired-at"));
        assertTrue(server.yaml("auctions.yml").contains("active-listings.a2"));
        assertEquals("ACTIVE", server.yaml("orders.yml").getString("orders.o1.status"));

        // The 1200th tick runs the pass. a1 is marked expired at its expires-at, a2 is removed
        // because its claim time is over, and the order becomes EXPIRED.
        server.run("tick");
        assertEquals(soon, server.yaml("auctions.yml").getLong("active-listings.a1.expired-at"));
        assertFalse(server.yaml("auctions.yml").contains("active-listings.a2"));
        YamlConfiguration orders = server.yaml("orders.yml");
        assertEquals("EXPIRED", orders.getString("orders.o1.status"));
        assertEquals(soon, orders.getLong("orders.o1.expired-at"));
        server.close();
    }

    @Test
    void gemEcoChangesGemsAndRefuses() {
        TestServer server = new TestServer(folder);
        server.run("join Alice", "join Bob", "op Alice");
        // Removing 80 from 50 stops at 0. "bob" in lower case finds Bob. With no player given, set
        // acts on the sender.
        assertHas(server.run("Alice /gemeco add 50 Bob", "Alice /gemeco remove 80 bob", "Alice /gemeco set 7"),
                "[Alice] Gems for Bob: 0 -> 50.", "[Bob] Your gems were updated: 0 -> 50.",
                "[Alice] Gems for Bob: 50 -> 0.", "[Alice] Gems for Alice: 0 -> 7.");
        // A sender changing their own gems gets only the one line, with no separate notice.
        assertEquals(List.of("[Alice] Gems for Alice: 7 -> 12."), server.run("Alice /gemeco add 5 Alice"));
        server.run("quit Bob");
        // The console can set gems for an offline player who has joined before.
        assertHas(server.run("/gemeco set 3 Bob"), "[console] Gems for Bob: 0 -> 3.");

        // A zero amount and 1.5 both fail the positive whole number check. "take" and a missing
        // amount both get the usage line. From the console, a missing player name gives the same
        // "not joined" error as an unknown name.
        assertEquals(List.of("[Bob] I'm sorry, but you do not have permission to perform this command.",
                        "[Alice] Amount must be a positive whole number.", "[Alice] Amount must be a positive whole number.",
                        "[Alice] Usage: /gemeco <add|set|remove> <amount> [player]",
                        "[Alice] Usage: /gemeco <add|set|remove> <amount> [player]",
                        "[console] That player has not joined this server.",
                        "[console] That player has not joined this server."),
                server.run("join Bob", "Bob /gemeco add 5", "Alice /gemeco set 0 Bob", "Alice /gemeco add 1.5",
                        "Alice /gemeco take 5", "Alice /gemeco add", "/gemeco add 5", "/gemeco add 5 Nobody")
                        .stream().filter(line -> !line.startsWith("[server]")).toList());
        YamlConfiguration gems = server.yaml("gems.yml");
        // None of the refused commands changed Bob's 3 or Alice's 12, and no entry was made for an
        // unknown name.
        assertEquals(3L, gems.getLong(id("Bob")));
        assertEquals(12L, gems.getLong(id("Alice")));
        assertFalse(gems.contains(id("Nobody")));
        server.close();
    }
}
