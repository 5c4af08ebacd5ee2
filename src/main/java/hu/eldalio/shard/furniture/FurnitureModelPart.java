/*
 * Immutable value holding one furniture model part's index plus its X/Y/Z translation, scale and
 * rotation.
 */
package hu.eldalio.shard.furniture;

public record FurnitureModelPart(
        int index,
        float translationX,
        float translationY,
        float translationZ,
        float scaleX,
        float scaleY,
        float scaleZ,
        float rotationX,
        float rotationY,
        float rotationZ
) {
}
