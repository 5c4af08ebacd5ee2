// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A display: its pose is kept, while how a client draws it (interpolation, range, light) is not. */
public class Display extends Entity {
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1.0F, 1.0F, 1.0F), new Quaternionf());

    public Display(Location location, EntityType type) {
        super(location, type);
    }

    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public void setInterpolationDelay(int interpolationDelay) {
    }

    public void setInterpolationDuration(int interpolationDuration) {
    }

    public void setTeleportDuration(int teleportDuration) {
    }

    public void setViewRange(float viewRange) {
    }

    public void setShadowRadius(float shadowRadius) {
    }

    public void setBrightness(Brightness brightness) {
    }

    public record Brightness(int blockLight, int skyLight) {
    }
}
