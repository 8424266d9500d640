/*
 * Exercises the economy menus end to end by feeding text commands to a TestServer, asserting on
 * the chat and inventory lines each run call returns, and then reading the saved YAML files to
 * check what was stored. Each test gets a fresh server in its own temporary folder, with Alice and
 * Bob already joined, so balances always start from the same point. Clicks use raw slot numbers,
 * so the size of the open menu decides which number reaches a player's hotbar.
 */
package me.miretec.ghostsmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * The auction house, buy orders, the shop, the gem shop and gem
 * balances, driven through the console as players would. Players start with $100. In a 27-slot
 * menu hotbar slot 0 is raw slot 54, in a 54-slot menu raw slot 81; with no menu open it is 36.
 */
class MarketJobsTest {

    /**
     * JUnit supplies a new empty folder for each test, so no YAML state carries over between
     * tests.
     */
    @TempDir
    File folder;

    private TestServer server;

    /**
     * Runs before every test, so every test starts with the same two accounts.
     */
    @BeforeEach
    void start() {
        server = new TestServer(folder);
        server.run("join Alice", "join Bob");
    }

    /**
     * Runs after each test, even one whose assertion failed, so every server is closed.
     */
    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void auctionListingIsPricedInChatAndBought() {
        // give puts the diamond in hotbar slot 0, which raw slot 54 reaches in a 27-slot menu, so
        // that click hands it to the create menu before the chat price prompt.
        server.run("give Alice DIAMOND 1", "Alice /ah", "click Alice 22", "click Alice 54", "click Alice 15");
        // Each chat answer is followed by a tick before its reply is expected; a non-number is
        // refused and the prompt stays open, so the next answer of 50 is accepted.
        List<String> refused = server.run("Alice says abc", "tick");
        assertTrue(refused.contains("[Alice] Enter a valid positive price, or type 'cancel'."));
        assertTrue(server.run("Alice says 50", "tick").contains("[Alice] Auction listing created for $50.00."));

        // Bob places his purchase through raw slot 81, hotbar slot 0 of a 54-slot menu. Balances:
        // Alice 100 + 50 = 150, Bob 100 − 50 = 50.
        List<String> bought = server.run("Bob /auction", "click Bob 11", "click Bob 0", "click Bob 81",
                "Alice /bal", "Bob /bal", "show Bob", "close Alice", "show Alice");
        assertTrue(bought.contains("[Bob] Purchased listing for $50.00. Place it in your inventory."));
        assertTrue(bought.contains("[Alice] Balance: $150.00"));
        assertTrue(bought.contains("[Bob] Balance: $50.00"));
        assertTrue(bought.stream().anyMatch(line -> line.startsWith("[show Bob]   slot 0: DIAMOND x1")));
        // Even after her menu closes, Alice has no diamond, so the listed item is not handed back
        // once it sells.
        assertFalse(bought.stream().anyMatch(line -> line.startsWith("[show Alice]") && line.contains("DIAMOND")));
        // Sales are stored under the seller's UUID string and indexed from 0, so the first sale is
        // at "0".
        ConfigurationSection sales = server.yaml("auctions.yml").getConfigurationSection("sale-history." + id("Alice"));
        assertEquals("Bob", sales.getString("0.buyer-name"));
        assertEquals(50.0, sales.getDouble("0.price"));
    }

    @Test
    void closingTheCreateMenuReturnsTheItem() {
        // Closing the create menu before any price is typed must return the diamond to hotbar slot
        // 0.
        List<String> lines = server.run("give Alice DIAMOND 1", "Alice /ah", "click Alice 22", "click Alice 54",
                "close Alice", "show Alice");
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[show Alice]   slot 0: DIAMOND x1")));
    }

    @Test
    void orderIsEscrowedDeliveredWithWorthLoreAndCollected() {
        // Chat answers pick stone, then an amount of 10 and a unit price of 2. The escrow is 10 ×
        // 2 = $20, taken from Alice's $100 as soon as the order is created, which leaves 80 in
        // balances.yml.
        server.run("Alice /order", "click Alice 15", "click Alice 48", "Alice says stone", "tick",
                "click Alice 11", "click Alice 15", "click Alice 15", "Alice says 10", "tick",
                "click Alice 11", "Alice says 2", "tick");
        assertTrue(server.run("click Alice 22").contains("[Alice] Order created. Escrowed $20.00."));
        assertEquals(80.0, server.yaml("balances.yml").getDouble(id("Alice")));

        // The stone gets its "Worth:" lore when Bob opens the menu; it must still match the order.
        List<String> delivered = server.run("give Bob STONE 10", "Bob /orders", "click Bob 11", "click Bob 0",
                "click Bob 81", "tick", "click Bob 53", "Bob /bal");
        assertFalse(delivered.contains("[Bob] That item does not match this order."));
        assertTrue(delivered.contains("[Bob] Delivered 10 item(s) for $20.00."));
        assertTrue(delivered.contains("[Bob] Balance: $120.00"));

        // Collecting puts the 10 stone in Alice's slot 0 and empties the orders section, so an
        // order that is fully delivered and collected is removed.
        List<String> collected = server.run("Alice /order", "click Alice 13", "click Alice 0", "click Alice 15",
                "show Alice");
        assertTrue(collected.contains("[Alice] Collected 10 item(s)."));
        assertTrue(collected.stream().anyMatch(line -> line.startsWith("[show Alice]   slot 0: STONE x10")));
        assertTrue(server.yaml("orders.yml").getConfigurationSection("orders").getKeys(false).isEmpty());
    }

    @Test
    void heldItemOrderDialogKeepsTheItem() {
        // With nothing held, the held-item shortcut refuses before any prompt starts.
        assertTrue(server.run("Bob /order create").contains("[Bob] Hold the item you want to order."));
        // Opening a menu first gives the held stone its worth lore, so the template carries it.
        server.run("give Bob STONE 5", "Bob /order", "close Bob");
        // A second start while the first prompt is still open is refused, so each player runs only
        // one order prompt at a time.
        List<String> started = server.run("Bob /order create", "Bob /order create");
        assertTrue(started.contains("[Bob] Type the amount you want to order."));
        assertTrue(started.contains("[Bob] Finish your current order prompt first."));
        // "ten" is rejected and the prompt waits. Then 10 is the amount and 3 the unit price, so
        // $30 is escrowed and Bob keeps $70, while his 5 stone stay in slot 0.
        List<String> created = server.run("Bob says ten", "tick", "Bob says 10", "tick", "Bob says 3", "tick",
                "Bob /bal", "show Bob");
        assertTrue(created.contains("[Bob] Enter a valid whole number amount, or type 'cancel'."));
        assertTrue(created.contains("[Bob] Order created. Escrowed $30.00."));
        assertTrue(created.contains("[Bob] Balance: $70.00"));
        assertTrue(created.stream().anyMatch(line -> line.startsWith("[show Bob]   slot 0: STONE x5")));

        // The order is open to deliveries of the same item from another player.
        List<String> delivered = server.run("give Alice STONE 4", "Alice /order", "click Alice 11",
                "click Alice 0", "click Alice 81", "click Alice 53");
        assertTrue(delivered.contains("[Alice] Delivered 4 item(s) for $12.00."));
    }

    @Test
    void shopSellsAStackAndRefusesTooLittleMoney() {
        // 64 End Stone cost $32, which is $0.50 each and leaves $68. The later buy costs more than
        // that and is refused without a charge, since the final balance is still $68.
        List<String> lines = server.run("Alice /shop", "click Alice 10", "click Alice 1", "click Alice 81",
                "click Alice 0", "Alice /bal", "show Alice");
        assertTrue(lines.contains("[Alice] Bought 64x End Stone for $32.00. Place it in your inventory."));
        assertTrue(lines.contains("[Alice] You do not have enough money to buy that item."));
        assertTrue(lines.contains("[Alice] Balance: $68.00"));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[show Alice]   slot 0: END_STONE x64")));
    }

    @Test
    void gemShopSellsAKeyAndGemsShowBalances() {
        // The console grants 250 gems. The first Common Key costs 200, which leaves 50, too few
        // for a second key.
        List<String> lines = server.run("/gemeco add 250 Alice", "Alice /gemshop", "click Alice 21",
                "click Alice 21", "Alice /gems", "Bob /shards Alice", "Bob /gems Nobody", "/gems", "show Alice");
        assertTrue(lines.contains("[Alice] Bought Common Key for 200 gems."));
        assertTrue(lines.contains("[Alice] You do not have enough gems to buy that."));
        assertTrue(lines.contains("[Alice] Gems: 50"));
        assertTrue(lines.contains("[Bob] Alice's gems: 50"));
        assertTrue(lines.contains("[Bob] That player has not joined this server."));
        // /gems from the console has no player of its own to report on, so it is refused.
        assertTrue(lines.contains("[console] Only players can use this command."));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[show Alice]   slot 0: TRIPWIRE_HOOK x1 \"Common Key\"")));
        // Gem balances are saved as whole numbers keyed by UUID string.
        assertEquals(50L, server.yaml("gems.yml").getLong(id("Alice")));
    }

    /**
     * Turns a name into the offline UUID string that the save files use as keys.
     */
    private static String id(String name) {
        return StandinServer.offlineId(name).toString();
    }
}
