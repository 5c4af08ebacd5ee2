// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Display extends Entity {
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1.0F, 1.0F, 1.0F), new Quaternionf());
    private int interpolationDelay;
    private int interpolationDuration;
    private int teleportDuration;
    private float viewRange = 1.0F;
    private float shadowRadius;
    private Brightness brightness;

    public Display(Location location, EntityType type) {
        super(location, type);
    }

    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public int getInterpolationDelay() {
        return interpolationDelay;
    }

    public void setInterpolationDelay(int interpolationDelay) {
        this.interpolationDelay = interpolationDelay;
    }

    public int getInterpolationDuration() {
        return interpolationDuration;
    }

    public void setInterpolationDuration(int interpolationDuration) {
        this.interpolationDuration = interpolationDuration;
    }

    public int getTeleportDuration() {
        return teleportDuration;
    }

    public void setTeleportDuration(int teleportDuration) {
        this.teleportDuration = teleportDuration;
    }

    public float getViewRange() {
        return viewRange;
    }

    public void setViewRange(float viewRange) {
        this.viewRange = viewRange;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public Brightness getBrightness() {
        return brightness;
    }

    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }

    public record Brightness(int blockLight, int skyLight) {
    }
}
