/*
 * Runs the balance, payment, admin economy and selling commands through a TestServer in a
 * temporary folder. It compares the exact ordered lines from each run and then reads balances.yml
 * and sell-history.yml. Balances and history are keyed by the offline UUID built from the player
 * name, which id produces. Every account here starts at $100.00, and each test closes its server
 * at the end.
 */
package me.miretec.ghostsmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Balances, paying, /eco and selling.
 */
final class EconomySellJobsTest {
    @TempDir
    File folder;

    /**
     * The offline UUID as a string, which is the key that balances.yml and the sell history use
     * for a player.
     */
    private static String id(String name) {
        return StandinServer.offlineId(name).toString();
    }

    /**
     * Checks only that each line is present, not order or count, and names the first missing line
     * in the failure.
     */
    private static void assertHas(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing " + line + " in " + out);
        }
    }

    /**
     * History is stored under history.<uuid>, with entries keyed 0, 1 and so on, newest first.
     */
    private static ConfigurationSection history(TestServer server, String name) {
        return server.yaml("sell-history.yml").getConfigurationSection("history." + id(name));
    }

    @Test
    void balanceShowsOwnAndKnownPlayersOnly() {
        TestServer server = new TestServer(folder);
        // Bob joined once and left, so he counts as a known player while offline.
        server.run("join Alice", "join Bob", "quit Bob");
        // The console may look up a named player, but a bare /bal needs a player sender. Two
        // arguments give the usage line.
        assertEquals(List.of("[Alice] Balance: $100.00", "[Alice] Bob's balance: $100.00",
                "[console] Alice's balance: $100.00", "[console] That player has not joined this server.",
                "[console] Only players can use this command.", "[Alice] Usage: /balance [player]"),
                server.run("Alice /bal", "Alice /bal Bob", "/balance Alice", "/bal Nobody", "/bal", "Alice /balance a b"));
        // Asking about an unknown name opens no account for it.
        assertFalse(server.yaml("balances.yml").contains(StandinServer.offlineId("Nobody").toString()));
        server.close();
    }

    @Test
    void payMovesMoneyAndRefusesBadPayments() {
        TestServer server = new TestServer(folder);
        server.run("join Alice", "join Bob");
        // The payer's line comes first, then the payee's.
        assertEquals(List.of("[Alice] Paid $25.00 to Bob.", "[Bob] You received $25.00 from Alice."),
                server.run("Alice /pay Bob 25"));
        // After paying 25, Alice has 75.00, so 75.01 is one cent too much. Negative and zero
        // amounts both get the same message.
        assertEquals(List.of("[Alice] Amount must be a valid positive number.",
                "[Alice] Amount must be a valid positive number.", "[Alice] Usage: /pay <player> <amount>",
                "[Alice] You cannot pay yourself.", "[Alice] That player has not joined this server.",
                "[Alice] You do not have enough money.", "[console] Only players can use this command."),
                server.run("Alice /pay Bob -5", "Alice /pay Bob 0", "Alice /pay Bob", "Alice /pay Alice 5",
                        "Alice /pay Nobody 5", "Alice /pay Bob 75.01", "/pay Bob 5"));
        // An offline player who has played before can still be paid.
        server.run("quit Bob", "/eco add 1000 Alice");
        // 1k parses as 1000 and is printed back in short form as $1K.
        assertEquals(List.of("[Alice] Paid $1K to Bob."), server.run("Alice /pay Bob 1k"));
        YamlConfiguration balances = server.yaml("balances.yml");
        // Alice: 100 − 25 + 1000 − 1000 = 75. Bob: 100 + 25 + 1000 = 1125.
        assertEquals(75.0, balances.getDouble(id("Alice")));
        assertEquals(1125.0, balances.getDouble(id("Bob")));
        server.close();
    }

    @Test
    void ecoChangesMoneyForAdminsOnly() {
        TestServer server = new TestServer(folder);
        // Cara gets the admin permission directly, without being an operator.
        server.run("join Alice", "join Bob", "join Cara", "perm Cara ghostsmp.eco.admin true");
        assertEquals(List.of("[Bob] I'm sorry, but you do not have permission to perform this command."),
                server.run("Bob /eco add 5"));
        // The admin and the target each get a line showing the old and new balance.
        assertEquals(List.of("[Cara] Balance for Bob: $100.00 -> $150.50.", "[Bob] Your balance was updated: $100.00 -> $150.50."),
                server.run("Cara /eco add 50.5 Bob"));
        // Removing 150.51 from 150.50 is refused rather than going below zero. Without a player
        // name, the target is the sender, which the console cannot be. add 0 is rejected, though
        // set 0 is allowed.
        assertEquals(List.of("[console] Bob does not have that much money.", "[console] Balance for Bob: $150.50 -> $0.50.",
                        "[Bob] Your balance was updated: $150.50 -> $0.50.", "[Cara] Balance for Cara: $100.00 -> $0.00.",
                        "[console] Amount must be a valid positive number.", "[console] That player has not joined this server.",
                        "[console] That player has not joined this server.",
                        "[console] Usage: /eco <add|set|remove> <amount> [player]"),
                server.run("/eco remove 150.51 Bob", "/eco remove 150 Bob", "Cara /eco set 0", "/eco add 0 Bob",
                        "/eco add 5", "/eco add 5 Nobody", "/eco give 5 Bob"));
        // 150.50 − 150 = 0.50 is left after the allowed removal.
        assertEquals(0.5, server.yaml("balances.yml").getDouble(id("Bob")));
        server.close();
    }

    @Test
    void sellMenuSellsPlacedStacksAndReturnsTheRestOnClose() {
        TestServer server = new TestServer(folder);
        server.run("join Alice", "give Alice STONE 64", "give Alice DIRT 10", "give Alice DIAMOND_SWORD", "give Alice COAL 3",
                "Alice /sell");
        // Raw slots 81..84 are hotbar slots 0..3 under the 54-slot menu.
        assertEquals(List.of("[Alice] That item cannot be sold."),
                server.run("click Alice 81 SHIFT_LEFT", "click Alice 82", "click Alice 83", "click Alice 84"));
        // Coal taken back out of the menu loses the preview lines and lands in the first free slot.
        server.run("click Alice 2");
        // 74 items is 64 stone and 10 dirt, and 64 × 1.00 + 10 × 0.25 = 66.50. The coal is no
        // longer counted because it was taken back.
        assertHas(server.run("show Alice"), "[show Alice]   slot 1: DIRT x10 [Worth: $0.25 each | Value: $0.25 each | Stack Value: $2.50]",
                "[show Alice]   slot 47: PAPER x1 \"Sale Summary\" [Items: 74 | Stacks: 2 | Total: $66.50"
                        + " | Left-click or shift-click sellable items | from your inventory to add them.]",
                "[show Alice]   slot 0: COAL x3 [Worth: $3.00 each]");
        // Slot 49 confirms the sale.
        assertEquals(List.of("[Alice] Sold 74 item(s) across 2 stack(s) for $66.50."), server.run("click Alice 49"));
        // 100.00 + 66.50 = 166.50.
        assertEquals(166.5, server.yaml("balances.yml").getDouble(id("Alice")));
        ConfigurationSection sale = history(server, "Alice").getConfigurationSection("0");
        assertEquals(List.of(66.5, 74, 2, "sell"), List.of(sale.getDouble("total-earned"), sale.getInt("item-count"),
                sale.getInt("stack-count"), sale.getString("source")));

        // The close button hands back what is still in the menu.
        server.run("click Alice 81", "click Alice 53");
        assertEquals(List.of("[show Alice] inventory, held slot 0", "[show Alice]   slot 0: COAL x3 [Worth: $3.00 each]",
                "[show Alice]   slot 2: DIAMOND_SWORD x1"), server.run("show Alice").subList(0, 3));
        server.close();
    }

    @Test
    void sellMenuListenerLeavesOtherWindowsAlone() {
        TestServer server = new TestServer(folder);
        server.run("join Alice", "give Alice STONE 4");
        // In the player's own window the hotbar is 36..44: picking up and spreading still work.
        server.run("click Alice 36", "drag Alice 37,38");
        assertHas(server.run("show Alice"), "[show Alice]   slot 1: STONE x2",
                "[show Alice]   slot 2: STONE x2");
        // Closing another player's inventory hands none of it over.
        server.run("join Bob", "give Bob DIRT 5", "op Alice", "Alice /invsee Bob", "close Alice");
        assertHas(server.run("show Bob"), "[show Bob]   slot 0: DIRT x5 [Worth: $0.25 each]");
        assertFalse(server.run("show Alice").toString().contains("DIRT"));
        server.close();
    }

    @Test
    void sellHandAndSellAllPayAndRecord() {
        TestServer server = new TestServer(folder);
        // Hotbar slot 1 holds the sword, which cannot be sold.
        server.run("join Alice", "give Alice STONE 5", "give Alice DIAMOND_SWORD", "give Alice DIRT 3", "hold Alice 1");
        assertEquals(List.of("[Alice] That item cannot be sold.", "[console] Only players can use this command."),
                server.run("Alice /sellhand", "/sellhand"));
        // Five stone at $1.00 each.
        assertEquals(List.of("[Alice] Sold 5 item(s) across 1 stack(s) for $5.00."), server.run("hold Alice 0", "Alice /sellhand"));
        server.run("give Alice COBBLESTONE 64", "give Alice COBBLESTONE 2");
        // sellall takes 66 cobblestone at $0.50 and 3 dirt at $0.25, so 69 items in 3 stacks for
        // 33.00 + 0.75 = 33.75. The second call finds nothing left to sell.
        assertEquals(List.of("[Alice] Sold 69 item(s) across 3 stack(s) for $33.75.", "[Alice] You have no sellable items."),
                server.run("Alice /sellall", "Alice /sellall"));
        assertHas(server.run("show Alice"), "[show Alice]   slot 1: DIAMOND_SWORD x1");
        // 100 + 5 + 33.75 = 138.75.
        assertEquals(138.75, server.yaml("balances.yml").getDouble(id("Alice")));
        ConfigurationSection history = history(server, "Alice");
        assertEquals("sellall", history.getString("0.source"));
        assertEquals("sellhand", history.getString("1.source"));
        server.close();
    }

    @Test
    void sellHistoryPagesAndSurvivesRestart() {
        TestServer server = new TestServer(folder);
        server.run("join Alice");
        // Sale n sells n stone for $n, so there are 51 sales in all.
        for (int sale = 1; sale <= 51; sale++) {
            server.run("give Alice STONE " + sale, "Alice /sellhand");
        }
        // Fifty entries at most are kept, newest first.
        assertEquals(50, history(server, "Alice").getKeys(false).size());
        // Entry 49 is the oldest one kept, which is sale 2. Sale 1 fell off the fifty-entry limit.
        assertEquals(2, history(server, "Alice").getInt("49.item-count"));
        // Restarting keeps the folder, so the history is read back from the file.
        server.restart();

        server.run("join Alice");
        List<String> first = server.run("Alice /sellhistory");
        // Fifty entries shown ten per page make five pages.
        assertEquals("[Alice] Sell History (Page 1/5)", first.get(0));
        assertTrue(first.get(1).matches("\\[Alice] \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2} sellhand - 51 item\\(s\\), 1 stack\\(s\\) \\$51\\.00"),
                first.get(1));
        // The header, ten entries and the next-page hint make twelve lines.
        assertEquals(12, first.size());
        assertEquals("[Alice] Type /sellhistory 2 to view page 2.", first.get(11));
        // Page 5 holds the ten oldest entries, ending with sale 2 at index 10 after the header.
        assertTrue(server.run("Alice /sellhistory 5").get(10).contains(" sellhand - 2 item(s), 1 stack(s) $2.00"));
        assertEquals(List.of("[Alice] Page 6 does not exist. There are only 5 page(s).", "[Alice] Page must be greater than zero.",
                        "[Alice] Page must be a whole number.", "[Alice] Usage: /sellhistory [page]"),
                server.run("Alice /sellhistory 6", "Alice /sellhistory 0", "Alice /sellhistory x", "Alice /sellhistory 1 2"));
        server.run("join Bob");
        // A player with no history gets a single line.
        assertEquals(List.of("[Bob] You have not sold anything yet."), server.run("Bob /sellhistory"));
        server.close();
    }

    @Test
    void worthPricesHeldAndNamedItems() {
        TestServer server = new TestServer(folder);
        server.run("join Alice", "give Alice COAL 20", "give Alice DIAMOND_SWORD");
        // With no argument, the held stack of 20 coal is priced at 20 × 3.00 = 60.00, and a
        // namespaced id also resolves. Holding an empty slot and then asking with no name gives
        // the hint line.
        assertEquals(List.of("[Alice] Coal is worth $3.00 each, $60.00 for 20.", "[Alice] Gold Ingot is worth $15.00 each.",
                        "[Alice] Diamond Sword cannot be sold.", "[Alice] Unknown item.",
                        "[Alice] Hold an item or specify an item name.", "[console] Only players can use this command.",
                        "[Alice] Usage: /worth [item]"),
                server.run("Alice /worth", "Alice /worth minecraft:gold_ingot", "Alice /worth DIAMOND_SWORD", "Alice /worth nothing",
                        "hold Alice 5", "Alice /worth", "/worth", "Alice /worth a b"));
        server.close();
    }
}
