/*
 * Checks the chat placeholders that show an item, an inventory or an ender chest. The receiver's
 * line carries a hover and a click that runs /qcview with a snapshot id, and that command opens a
 * menu of the snapshot. Alice and Bob join once for the class, and viewId pulls the id from the
 * output so Bob can open it. Clicking inside a view must produce no output line containing took.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** [item], <inv> and <ec> in chat, and /qcview opening the read-only snapshot. */
class ChatItemTest extends ServerTest {

    @BeforeAll
    static void startServer() throws Exception {
        prepare("chat-items");
        start();
        run("join Alice", "join Bob");
    }

    @Test
    void itemInChatShowsNameAndOpensReadOnlyView() {
        // An empty hand is refused. The held DIAMOND_SWORD named &bBlade then shows as amount and
        // name in brackets, and its hover repeats the name.
        List<String> out = run("chat Alice empty [item]", "hold Alice DIAMOND_SWORD 1 &bBlade", "chat Alice look [item]");
        assertTrue(out.contains("[Alice] §cYou have nothing in your hand."), joined(out));
        String id = viewId(out);
        assertEquals(chatLine("Bob", "Alice", "§7look §f§8[§31x §bBlade§8]") + " {hover: §f§bBlade}"
                + " {click: RUN_COMMAND /qcview " + id + "}", linesOf(out, "[Bob] ").get(0), joined(out));

        // Bob clicks slot 4, where the item sits, and this must log nothing about taking it.
        out = run("chat Bob /qcview " + id, "click Bob 4");
        assertTrue(out.containsAll(List.of("[Bob menu] §8Alice's Item", "  4: DIAMOND_SWORD §bBlade")), joined(out));
        assertTrue(out.stream().noneMatch(l -> l.contains("took")), joined(out));
        run("close Bob");
    }

    @Test
    void inventoryAndEnderChestInChatOpenTheirSnapshots() {
        List<String> out = run("give Alice STONE 5", "chat Alice my <inv>");
        String id = viewId(out);
        assertEquals(chatLine("Bob", "Alice", "§7my §f§8[§bAlice's Inventory§8]") + " {hover: §f§e» Click to view Alice's inventory.}"
                + " {click: RUN_COMMAND /qcview " + id + "}", linesOf(out, "[Bob] ").get(0), joined(out));
        // The stone given to Alice shows at slot 28 of the inventory view, and slot 49 holds the
        // pane marking the offhand.
        out = run("chat Bob /qcview " + id, "click Bob 28");
        assertTrue(out.containsAll(List.of("[Bob menu] §8Alice's Inventory", "  28: STONE x5", "  49: LIGHT_BLUE_STAINED_GLASS_PANE §7Offhand")),
                joined(out));
        assertTrue(out.stream().noneMatch(l -> l.contains("took")), joined(out));

        out = run("ender Alice GOLD_INGOT 3", "chat Alice my <ec>");
        id = viewId(out);
        assertEquals(chatLine("Bob", "Alice", "§7my §f§8[§dAlice's Ender Chest§8]") + " {hover: §f§e» Click to view Alice's Ender Chest.}"
                + " {click: RUN_COMMAND /qcview " + id + "}", linesOf(out, "[Bob] ").get(0), joined(out));
        // The ender chest view has its own title colour, §5, unlike the §d label in chat, and it
        // shows the ingots at slot 0.
        out = run("chat Bob /qcview " + id);
        assertTrue(out.containsAll(List.of("[Bob menu] §5Alice's Ender Chest", "  0: GOLD_INGOT x3")), joined(out));
        run("close Bob");
    }

    @Test
    void missingPermissionUnknownAndExpiredSnapshotIds() throws Exception {
        List<String> out = run("join Carl", "perm Carl quickchat.item false", "perm Carl quickchat.inventory false",
                "perm Carl quickchat.enderchest false", "chat Carl see [item]", "chat Carl see <inv>", "chat Carl see <ec>",
                "chat Bob /qcview nope1234");
        assertEquals(List.of("[Carl] §cYou don't have permission to show items in chat.",
                "[Carl] §cYou don't have permission to show your inventory in chat.",
                "[Carl] §cYou don't have permission to show your ender chest in chat."),
                linesOf(out, "[Carl] §c"), joined(out));
        assertTrue(out.contains("[Bob] §cThis snapshot has expired or does not exist."), joined(out));

        // A snapshot older than five minutes is refused: age the new one by moving its creation time back.
        out = run("chat Alice again <inv>");
        String id = viewId(out);
        // Reaches the private map snapshots and the entry's createdAt field by reflection.
        // Renaming either field makes this test throw NoSuchFieldException. A map not keyed by the
        // shown id gives a null entry and a NullPointerException. The time is moved back 5 * 60 *
        // 1000 + 1000 = 301000 ms, one second past the limit.
        Object manager = ((Quickchat) Bukkit.getPluginManager().getPlugin("Quickchat")).getChatItemManager();
        Field snapshots = manager.getClass().getDeclaredField("snapshots");
        snapshots.setAccessible(true);
        Object snapshot = ((Map<?, ?>) snapshots.get(manager)).get(id);
        Field createdAt = snapshot.getClass().getDeclaredField("createdAt");
        createdAt.setAccessible(true);
        createdAt.setLong(snapshot, System.currentTimeMillis() - 5 * 60 * 1000L - 1000L);
        out = run("chat Bob /qcview " + id);
        assertEquals(List.of("[Bob] §cThis snapshot has expired or does not exist."), linesOf(out, "[Bob"), joined(out));
    }
}
