/*
 * Holds a bone's id, its animation track id and its pivot; the short constructor uses the id for
 * both.
 */
package hu.eldalio.shard.entity;

public record EntityModelBone(String id, String animationId, float originX, float originY, float originZ) {
    public EntityModelBone(String id, float originX, float originY, float originZ) {
        this(id, id, originX, originY, originZ);
    }
}
