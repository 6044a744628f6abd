/* Stand-in for Minecraft (net.minecraft.world.phys.shapes), which cannot be had here: a block's shape as a set of boxes. */
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * This is a plain list of boxes, while the game's class is abstract and keeps its shape as a voxel
 * grid.
 */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); }
    public boolean isEmpty() { return m_83281_(); }
    public List<AABB> m_83299_() { return boxes; }
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB all = boxes.get(0);
        for (AABB b : boxes) all = all.m_82323_(b);
        return all;
    }
    public double m_83297_(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = m_83215_();
        return axis == Direction.Axis.X ? b.f_82291_ : axis == Direction.Axis.Y ? b.f_82292_ : b.f_82293_;
    }
}
