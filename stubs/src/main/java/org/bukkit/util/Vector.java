// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.util;

/**
 * Changes itself in place; with no equals override it compares by identity, unlike Bukkit's
 * Vector, which compares coordinates.
 */
public final class Vector implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector add(Vector other) {
        x += other.x;
        y += other.y;
        z += other.z;
        return this;
    }

    public Vector subtract(Vector other) {
        return add(other.clone().multiply(-1.0D));
    }

    public Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    public double dot(Vector other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public double lengthSquared() {
        return dot(this);
    }

    public Vector normalize() {
        return multiply(1.0D / Math.sqrt(lengthSquared()));
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }
}
