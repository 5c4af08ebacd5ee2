// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.block.data;

import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

final class FacingData extends PlainData implements MultipleFacing {
    private static final Set<BlockFace> ALLOWED = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN);
    private EnumSet<BlockFace> faces = EnumSet.copyOf(ALLOWED);

    FacingData(Material material) {
        super(material);
    }

    @Override
    public Set<BlockFace> getAllowedFaces() {
        return ALLOWED;
    }

    @Override
    public boolean hasFace(BlockFace face) {
        return faces.contains(face);
    }

    @Override
    public void setFace(BlockFace face, boolean has) {
        if (has) {
            faces.add(face);
        } else {
            faces.remove(face);
        }
    }

    @Override
    public FacingData clone() {
        FacingData copy = (FacingData) super.clone();
        copy.faces = EnumSet.copyOf(faces);
        return copy;
    }

    @Override
    public String toString() {
        Set<String> flags = new TreeSet<>();
        ALLOWED.forEach(face -> flags.add(face.name().toLowerCase() + "=" + faces.contains(face)));
        return super.toString() + flags.toString().replace(" ", "");
    }
}
