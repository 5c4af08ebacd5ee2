/*
 * Describes one displayed model part: its index, bone id, the bone chain that animates it and its
 * rest position. The chain is copied into an unmodifiable list. The shorter constructor builds a
 * one-bone chain pivoting at the part's position, or an empty chain for a null or blank bone id.
 */
package hu.eldalio.shard.entity;

import java.util.List;

public record EntityModelPart(int index, String boneId, List<EntityModelBone> boneChain, float translationX, float translationY, float translationZ) {
    public EntityModelPart {
        boneChain = List.copyOf(boneChain);
    }

    public EntityModelPart(int index, String boneId, float translationX, float translationY, float translationZ) {
        this(
            index,
            boneId,
            boneId == null || boneId.isBlank() ? List.of() : List.of(new EntityModelBone(boneId, translationX, translationY, translationZ)),
            translationX,
            translationY,
            translationZ
        );
    }
}
