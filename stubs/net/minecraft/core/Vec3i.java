// Stand-in for Minecraft 1.20.1's Vec3i (an integer x/y/z triple).
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i f_123288_ = new Vec3i(0, 0, 0);

    // not final: BlockPos.MutableBlockPos changes them
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int m_123341_() { return x; }
    /** getY */
    public int m_123342_() { return y; }
    /** getZ */
    public int m_123343_() { return z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    /** distSqr(Vec3i) */
    public double m_123331_(Vec3i other) {
        return m_203202_(other.x, other.y, other.z);
    }

    /** distToLowCornerSqr(x, y, z) */
    public double m_203202_(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distToCenterSqr(x, y, z) */
    public double m_203198_(double px, double py, double pz) {
        double dx = x + 0.5D - px;
        double dy = y + 0.5D - py;
        double dz = z + 0.5D - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distToCenterSqr(Position) */
    public double m_203193_(Position p) {
        return m_203198_(p.m_7096_(), p.m_7098_(), p.m_7094_());
    }

    /** closerThan(Vec3i, distance) */
    public boolean m_123314_(Vec3i other, double distance) {
        return m_123331_(other) < distance * distance;
    }

    /** distManhattan */
    public int m_123333_(Vec3i other) {
        return Math.abs(other.x - x) + Math.abs(other.y - y) + Math.abs(other.z - z);
    }

    /** get(Axis) */
    public int m_123304_(Direction.Axis axis) {
        return switch (axis) {
            case X -> x;
            case Y -> y;
            case Z -> z;
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i v)) return false;
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    /**
     * Orders by y, then z, then x, as the game does, but it uses Integer.compare where the game
     * subtracts coordinates, so the sign stays right for far-apart values.
     */
    @Override
    public int compareTo(Vec3i o) {
        if (y != o.y) return Integer.compare(y, o.y);
        if (z != o.z) return Integer.compare(z, o.z);
        return Integer.compare(x, o.x);
    }

    /** toShortString */
    public String m_123344_() { return x + ", " + y + ", " + z; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
