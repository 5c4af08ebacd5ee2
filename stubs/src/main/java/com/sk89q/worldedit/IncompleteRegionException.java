// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit;

public final class IncompleteRegionException extends Exception {
}
