// Stand-in for the Bukkit API (org.bukkit.block.BlockState): a type only, named by XSeries' Profileable.of overloads.
package org.bukkit.block;

public interface BlockState {
}
