// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record Transformation(Vector3f getTranslation, Quaternionf getLeftRotation, Vector3f getScale, Quaternionf getRightRotation) {
}
