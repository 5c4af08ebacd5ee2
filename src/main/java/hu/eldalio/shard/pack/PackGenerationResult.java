/*
 * Immutable pair of a zip file and a SHA-1 hex string, passed around as one value.
 */
package hu.eldalio.shard.pack;

import java.io.File;

public record PackGenerationResult(File zipFile, String sha1Hex) {
}
