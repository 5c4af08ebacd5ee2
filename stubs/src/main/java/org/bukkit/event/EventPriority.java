// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority { NORMAL, HIGHEST }
