// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit;

public enum FluidCollisionMode { NEVER }
