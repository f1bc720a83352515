// Stand-in for Minecraft 1.20.1's VoxelShape (a block's collision shape, kept as a list of boxes in block space).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    /** isEmpty */
    public boolean m_83281_() { return boxes.isEmpty(); }

    /** min(Axis): +infinity when empty, as Minecraft does */
    public double m_83288_(Direction.Axis axis) {
        double v = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) v = Math.min(v, b.m_82340_(axis));
        return v;
    }

    /** max(Axis): -infinity when empty, as Minecraft does */
    public double m_83297_(Direction.Axis axis) {
        double v = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) v = Math.max(v, b.m_82374_(axis));
        return v;
    }

    /** bounds: the box around all parts (throws when empty, as Minecraft does) */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB r = boxes.get(0);
        for (AABB b : boxes) r = r.m_82367_(b);
        return r;
    }

    /** toAabbs */
    public List<AABB> m_83299_() { return boxes; }

    /** move(x, y, z) */
    public VoxelShape m_83216_(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(b -> b.m_82386_(x, y, z)).toList());
    }

    @Override
    public String toString() { return "VoxelShape" + boxes; }
}
