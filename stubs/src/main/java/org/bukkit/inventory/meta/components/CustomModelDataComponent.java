// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.inventory.meta.components;

import java.util.List;

public final class CustomModelDataComponent {
    private List<Float> floats = List.of();

    public List<Float> getFloats() {
        return floats;
    }

    public void setFloats(List<Float> floats) {
        this.floats = List.copyOf(floats);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CustomModelDataComponent that && that.floats.equals(floats);
    }

    @Override
    public int hashCode() {
        return floats.hashCode();
    }
}
