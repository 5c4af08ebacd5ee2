// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.util;

import org.bukkit.block.Block;

public record RayTraceResult(Vector getHitPosition, Block getHitBlock) {
}
