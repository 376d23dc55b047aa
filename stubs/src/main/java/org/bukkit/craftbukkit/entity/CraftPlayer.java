// Stand-in for the server's player (org.bukkit.entity.Player, CraftBukkit's CraftPlayer with getHandle()):
// everything the player receives is printed as a [Name ...] line.
package org.bukkit.craftbukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.netty.channel.embedded.EmbeddedChannel;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Item;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.inventory.CraftPlayerInventory;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class CraftPlayer extends CraftEntity implements Player {
    private final String name;
    private final int port;
    private final ServerPlayer handle;
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private final CraftPlayerInventory inventory = new CraftPlayerInventory(this);
    private final CraftInventory enderChest = new CraftInventory(this, 27, "Ender Chest");
    private final CraftInventoryView crafting = new CraftInventoryView(new CraftInventory(this, 5, "Crafting"));
    private volatile CraftInventoryView open;
    private List<String> printedMenu;
    private ItemStack cursor;
    private volatile boolean online;

    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            sendComponents(ChatMessageType.CHAT, components);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            sendComponents(position, components);
        }

        @Override
        public void sendMessage(ChatMessageType position, UUID sender, BaseComponent... components) {
            sendComponents(position, components);
        }
    };

    public CraftPlayer(CraftServer server, String name, Location location, int port) {
        super(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
        this.port = port;
        this.handle = new ServerPlayer(new ServerGamePacketListenerImpl(
                new Connection(channel, packet -> print("packet", String.valueOf(packet)))));
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    public EmbeddedChannel getChannel() {
        return channel;
    }

    @Override
    public String describe() {
        return name;
    }

    /** Prints "[Name kind] text", or "[Name] text" when kind is null, one line per line of text. */
    public void print(String kind, String text) {
        String prefix = "[" + name + (kind == null ? "" : " " + kind) + "] ";
        for (String line : String.valueOf(text).split("\n", -1)) {
            server.print(prefix + line);
        }
    }

    private void sendComponents(ChatMessageType position, BaseComponent... components) {
        if (position == ChatMessageType.ACTION_BAR) {
            print("actionbar", BaseComponent.toLegacyText(components));
        } else {
            print(null, describe(components));
        }
    }

    /** A component as its legacy text, then each hover and click it carries. */
    public static String describe(BaseComponent... components) {
        StringBuilder text = new StringBuilder(BaseComponent.toLegacyText(components));
        List<Object> seen = new ArrayList<>();
        for (BaseComponent component : components) {
            describeEvents(component, text, seen);
        }
        return text.toString();
    }

    private static void describeEvents(BaseComponent component, StringBuilder text, List<Object> seen) {
        HoverEvent hover = component.getHoverEvent();
        if (hover != null && seen.stream().noneMatch(o -> o == hover)) {
            seen.add(hover);
            StringBuilder value = new StringBuilder();
            for (Content content : hover.getContents()) {
                if (content instanceof Text) {
                    Object v = ((Text) content).getValue();
                    value.append(v instanceof BaseComponent[] ? BaseComponent.toLegacyText((BaseComponent[]) v) : String.valueOf(v));
                } else if (content instanceof Item) {
                    value.append("item ").append(((Item) content).getId());
                } else {
                    value.append(content);
                }
            }
            text.append(" {hover: ").append(value.toString().replace("\n", "\\n")).append("}");
        }
        ClickEvent click = component.getClickEvent();
        if (click != null && seen.stream().noneMatch(o -> o == click)) {
            seen.add(click);
            text.append(" {click: ").append(click.getAction()).append(" ").append(click.getValue()).append("}");
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                describeEvents(extra, text, seen);
            }
        }
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    // ---- CommandSender, OfflinePlayer, Player

    public void sendMessage(String message) {
        print(null, message);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Always the loopback address with the port given at construction, whereas the server gives
     * the client's real remote address.
     */
    public InetSocketAddress getAddress() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    /**
     * Only the sound's name is printed; location, volume and pitch are ignored here, while the
     * server sends all of them to the client.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        print("sound", sound.name());
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        print("sound", sound);
    }

    public Spigot spigot() {
        return spigot;
    }

    // ---- inventories and menus

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public InventoryView getOpenInventory() {
        CraftInventoryView view = open;
        return view != null ? view : crafting;
    }

    public InventoryView openInventory(Inventory inventory) {
        if (open != null) {
            closeInventory();
        }
        // No InventoryOpenEvent is fired here, unlike the server, where a handler can cancel the
        // opening before the view is set.
        open = new CraftInventoryView((CraftInventory) inventory);
        printMenu(false);
        return open;
    }

    public void closeInventory() {
        CraftInventoryView view = open;
        if (view != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view, this));
            open = null;
            print("menu", "closed");
        }
    }

    /** Prints the open menu again if it changed since it was last printed. */
    public void updateInventory() {
        if (open != null) {
            printMenu(true);
        }
    }

    private void printMenu(boolean onlyIfChanged) {
        CraftInventoryView view = open;
        List<String> lines = new ArrayList<>();
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                lines.add("  " + slot + ": " + describe(item));
            }
        }
        lines.add(0, view.getTitle());
        if (onlyIfChanged && lines.equals(printedMenu)) {
            return;
        }
        printedMenu = lines;
        print("menu", lines.get(0));
        for (String line : lines.subList(1, lines.size())) {
            server.print(line);
        }
    }

    /** An item as "MATERIAL [xN] [name] [| lore line]...". */
    public static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) {
            text.append(" x").append(item.getAmount());
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            text.append(" ").append(meta.getDisplayName());
        }
        if (meta != null && meta.hasLore()) {
            for (String line : meta.getLore()) {
                text.append(" | ").append(line);
            }
        }
        return text.toString();
    }

    /** The console's click: fires InventoryClickEvent; a click left to go ahead takes the item out of the menu. */
    public void click(int rawSlot) {
        CraftInventoryView view = open;
        if (view == null) {
            server.getConsoleSender().sendMessage(name + " has no menu open");
            return;
        }
        Inventory top = view.getTopInventory();
        ItemStack current;
        if (rawSlot < top.getSize()) {
            current = top.getItem(rawSlot);
        } else {
            int index = rawSlot - top.getSize();
            current = index < 27 ? inventory.getItem(index + 9) : index < 36 ? inventory.getItem(index - 27) : null;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, this, rawSlot, current);
        server.getPluginManager().callEvent(event);
        if (open == view) {
            // A menu its handlers filled again in place shows the change at once.
            printMenu(true);
        }
        // Only an item in a top-menu slot goes to the cursor, and it replaces whatever the cursor
        // held; on the server a click in the player's own inventory picks items up too, and the
        // cursor's earlier item is placed or swapped into the slot.
        if (!event.isCancelled() && current != null && rawSlot < top.getSize() && open == view) {
            top.setItem(rawSlot, null);
            cursor = current;
            print("menu", "took " + describe(current) + " from slot " + rawSlot);
        }
    }

    public ItemStack getItemOnCursor() {
        return cursor != null ? cursor : new ItemStack(Material.AIR);
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }
}
