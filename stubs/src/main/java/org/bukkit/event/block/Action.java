// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR }
