// Stand-in for the LuckPerms plug-in: registers a net.luckperms.api.LuckPerms service that answers
// the calls Quickchat makes (a user's primary group, a group's display name) from what the console set.
package org.bukkit.craftbukkit.standin;

import java.lang.reflect.Proxy;
import java.util.UUID;
import java.util.function.BiFunction;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsStandIn extends JavaPlugin {

    @Override
    public void onEnable() {
        CraftServer server = (CraftServer) getServer();
        UserManager users = answer(UserManager.class, (name, args) -> {
            // Only getUser by UUID answers; LuckPerms's getUser by user name throws here.
            if (name.equals("getUser") && args[0] instanceof UUID) {
                Player player = server.getPlayer((UUID) args[0]);
                return player == null ? null : user(server, player);
            }
            throw new UnsupportedOperationException(name);
        });
        GroupManager groups = answer(GroupManager.class, (name, args) -> {
            if (name.equals("getGroup")) {
                return group(server, ((String) args[0]).toLowerCase());
            }
            throw new UnsupportedOperationException(name);
        });
        LuckPerms luckPerms = answer(LuckPerms.class, (name, args) -> {
            if (name.equals("getUserManager")) {
                return users;
            }
            if (name.equals("getGroupManager")) {
                return groups;
            }
            throw new UnsupportedOperationException(name);
        });
        getServer().getServicesManager().register(LuckPerms.class, luckPerms, this, ServicePriority.Normal);
    }

    private static User user(CraftServer server, Player player) {
        return answer(User.class, (name, args) -> {
            if (name.equals("getPrimaryGroup")) {
                return server.getPrimaryGroup(player.getUniqueId());
            }
            throw new UnsupportedOperationException(name);
        });
    }

    private static Group group(CraftServer server, String groupName) {
        if (!server.isGroup(groupName)) {
            return null;
        }
        return answer(Group.class, (name, args) -> {
            if (name.equals("getDisplayName")) {
                return server.getGroupDisplayName(groupName);
            }
            throw new UnsupportedOperationException(name);
        });
    }

    /** A proxy of type whose calls go to answers, by method name. */
    private static <T> T answer(Class<T> type, BiFunction<String, Object[], Object> answers) {
        // The proxy also sends Object's equals, hashCode and toString to answers, so on these
        // objects they throw UnsupportedOperationException like any unhandled method, unlike
        // LuckPerms's own objects.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.apply(method.getName(), args)));
    }
}
