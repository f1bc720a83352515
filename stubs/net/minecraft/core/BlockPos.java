// Stand-in for Minecraft 1.20.1's BlockPos (an integer block position) and its MutableBlockPos.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    private static final int PACKED_X_LENGTH = 26;
    private static final int PACKED_Z_LENGTH = 26;
    private static final int PACKED_Y_LENGTH = 12;
    private static final long PACKED_X_MASK = (1L << PACKED_X_LENGTH) - 1L;
    private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
    private static final long PACKED_Z_MASK = (1L << PACKED_Z_LENGTH) - 1L;
    private static final int Z_OFFSET = PACKED_Y_LENGTH;
    private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_Z_LENGTH;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public BlockPos(Vec3i v) { this(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

    /** containing(x, y, z): the block holding that point. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** containing(Position) */
    public static BlockPos m_274446_(Position p) {
        return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_());
    }

    /** asLong */
    public long m_121878_() { return m_121882_(x, y, z); }

    /** asLong(x, y, z) */
    public static long m_121882_(int x, int y, int z) {
        return ((long) x & PACKED_X_MASK) << X_OFFSET | ((long) y & PACKED_Y_MASK) | ((long) z & PACKED_Z_MASK) << Z_OFFSET;
    }

    /** of(long) */
    public static BlockPos m_122022_(long packed) {
        int px = (int) (packed << (64 - X_OFFSET - PACKED_X_LENGTH) >> (64 - PACKED_X_LENGTH));
        int py = (int) (packed << (64 - PACKED_Y_LENGTH) >> (64 - PACKED_Y_LENGTH));
        int pz = (int) (packed << (64 - Z_OFFSET - PACKED_Z_LENGTH) >> (64 - PACKED_Z_LENGTH));
        return new BlockPos(px, py, pz);
    }

    /** offset(dx, dy, dz) */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    /** offset(Vec3i) */
    public BlockPos m_121955_(Vec3i v) { return m_7918_(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

    /** subtract(Vec3i) */
    public BlockPos m_121996_(Vec3i v) { return m_7918_(-v.m_123341_(), -v.m_123342_(), -v.m_123343_()); }

    /** multiply(int) */
    public BlockPos m_175288_(int f) { return new BlockPos(x * f, y * f, z * f); }

    /** above */
    public BlockPos m_7494_() { return m_121945_(Direction.UP); }
    /** above(n) */
    public BlockPos m_6630_(int n) { return m_5484_(Direction.UP, n); }
    /** below */
    public BlockPos m_7495_() { return m_121945_(Direction.DOWN); }
    /** below(n) */
    public BlockPos m_6625_(int n) { return m_5484_(Direction.DOWN, n); }
    /** north */
    public BlockPos m_122012_() { return m_121945_(Direction.NORTH); }
    /** north(n) */
    public BlockPos m_122013_(int n) { return m_5484_(Direction.NORTH, n); }
    /** south */
    public BlockPos m_122019_() { return m_121945_(Direction.SOUTH); }
    /** south(n) */
    public BlockPos m_122020_(int n) { return m_5484_(Direction.SOUTH, n); }
    /** west */
    public BlockPos m_122024_() { return m_121945_(Direction.WEST); }
    /** west(n) */
    public BlockPos m_122025_(int n) { return m_5484_(Direction.WEST, n); }
    /** east */
    public BlockPos m_122029_() { return m_121945_(Direction.EAST); }
    /** east(n) */
    public BlockPos m_122030_(int n) { return m_5484_(Direction.EAST, n); }

    /** relative(Direction) */
    public BlockPos m_121945_(Direction d) {
        return new BlockPos(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_());
    }

    /** relative(Direction, n) */
    public BlockPos m_5484_(Direction d, int n) {
        return n == 0 ? this : new BlockPos(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n);
    }

    /** immutable */
    public BlockPos m_7949_() { return this; }

    /** mutable */
    public MutableBlockPos m_122032_() { return new MutableBlockPos(x, y, z); }

    /** center */
    public net.minecraft.world.phys.Vec3 m_252807_() { return net.minecraft.world.phys.Vec3.m_82512_(this); }

    /**
     * betweenClosed(a, b): every position in the box spanned by the two corners (inclusive),
     * x fastest, then y, then z; like Minecraft, the iterator hands out one MutableBlockPos that it
     * moves (callers use m_7949_ to keep a position).
     */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return m_121976_(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
                Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    /** betweenClosed(minX, minY, minZ, maxX, maxY, maxZ) */
    public static Iterable<BlockPos> m_121976_(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Sizes and count are longs here, so a huge box cannot overflow, unlike Minecraft's int
        // product.
        long sx = maxX - minX + 1L;
        long sy = maxY - minY + 1L;
        long sz = maxZ - minZ + 1L;
        long total = sx * sy * sz;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override
            public boolean hasNext() { return index < total; }

            @Override
            public BlockPos next() {
                if (index >= total) throw new NoSuchElementException();
                long i = index++;
                int ix = (int) (i % sx);
                int iy = (int) (i / sx % sy);
                int iz = (int) (i / sx / sy);
                return cursor.m_122178_(minX + ix, minY + iy, minZ + iz);
            }
        };
    }

    /** betweenClosedStream(a, b) as fresh immutable positions */
    public static java.util.stream.Stream<BlockPos> m_121990_(BlockPos a, BlockPos b) {
        // Each element here is its own immutable position; Minecraft's betweenClosedStream hands
        // out one moving MutableBlockPos, so its callers copy with immutable.
        return java.util.stream.StreamSupport.stream(m_121940_(a, b).spliterator(), false).map(BlockPos::m_7949_);
    }

    /** A BlockPos whose coordinates can be changed. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos(double x, double y, double z) {
            this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        /** set(x, y, z) */
        public MutableBlockPos m_122178_(int nx, int ny, int nz) {
            this.x = nx;
            this.y = ny;
            this.z = nz;
            return this;
        }

        /** set(double x, y, z) */
        public MutableBlockPos m_122169_(double nx, double ny, double nz) {
            return m_122178_((int) Math.floor(nx), (int) Math.floor(ny), (int) Math.floor(nz));
        }

        /** set(Vec3i) */
        public MutableBlockPos m_122190_(Vec3i v) { return m_122178_(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

        /** setWithOffset(Vec3i, Direction) */
        public MutableBlockPos m_122159_(Vec3i v, Direction d) {
            return m_122178_(v.m_123341_() + d.m_122429_(), v.m_123342_() + d.m_122430_(), v.m_123343_() + d.m_122431_());
        }

        /** setWithOffset(Vec3i, dx, dy, dz) */
        public MutableBlockPos m_122154_(Vec3i v, int dx, int dy, int dz) {
            return m_122178_(v.m_123341_() + dx, v.m_123342_() + dy, v.m_123343_() + dz);
        }

        /** move(Direction) */
        public MutableBlockPos m_122173_(Direction d) { return m_122175_(d, 1); }

        /** move(Direction, n) */
        public MutableBlockPos m_122175_(Direction d, int n) {
            return m_122178_(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n);
        }

        /** move(dx, dy, dz) */
        public MutableBlockPos m_122184_(int dx, int dy, int dz) { return m_122178_(x + dx, y + dy, z + dz); }

        /** setX */
        public MutableBlockPos m_142451_(int nx) { this.x = nx; return this; }
        /** setY */
        public MutableBlockPos m_142448_(int ny) { this.y = ny; return this; }
        /** setZ */
        public MutableBlockPos m_142443_(int nz) { this.z = nz; return this; }

        /** immutable: a fixed copy */
        @Override
        public BlockPos m_7949_() { return new BlockPos(x, y, z); }

        // offsets of a mutable position give fresh immutable positions, as in Minecraft
        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }

        @Override
        public BlockPos m_5484_(Direction d, int n) {
            return new BlockPos(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n);
        }
    }
}
