// Stand-in for Minecraft 1.20.1's Direction (the six block faces) with its Axis and Plane.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps Minecraft's face data, opposites and rotations, but has no AxisDirection: a face gives
 * signed steps here, not a positive or negative axis direction.
 */
public enum Direction implements net.minecraft.util.StringRepresentable {
    DOWN(0, 1, -1, "down", Axis.Y, 0, -1, 0),
    UP(1, 0, -1, "up", Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, "north", Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, "south", Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, "west", Axis.X, -1, 0, 0),
    EAST(5, 4, 3, "east", Axis.X, 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final Axis axis;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int data3d, int oppositeIndex, int data2d, String name, Axis axis, int stepX, int stepY, int stepZ) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axis = axis;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /** get3DDataValue */
    public int m_122411_() { return data3d; }
    /** get2DDataValue */
    public int m_122416_() { return data2d; }
    /** getStepX */
    public int m_122429_() { return stepX; }
    /** getStepY */
    public int m_122430_() { return stepY; }
    /** getStepZ */
    public int m_122431_() { return stepZ; }
    /** getNormal */
    public Vec3i m_122436_() { return new Vec3i(stepX, stepY, stepZ); }
    /** getAxis */
    public Axis m_122434_() { return axis; }
    /** getName */
    public String m_122433_() { return name; }
    /** getSerializedName */
    @Override
    public String m_7912_() { return name; }
    public String getName() { return name; }

    /** getOpposite */
    public Direction m_122424_() { return values()[oppositeIndex]; }

    /** getClockWise (seen from above) */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** getCounterClockWise */
    public Direction m_122428_() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    /** toYRot */
    public float m_122435_() { return (float) ((data2d & 3) * 90); }

    /** from2DDataValue */
    public static Direction m_122407_(int value) { return BY_2D[Math.abs(value % BY_2D.length)]; }

    /** fromYRot(degrees) */
    public static Direction m_122364_(double yaw) { return m_122407_((int) Math.floor(yaw / 90.0D + 0.5D) & 3); }

    /** from3DDataValue */
    public static Direction m_122376_(int value) { return values()[Math.abs(value % values().length)]; }

    /** byName */
    public static Direction m_122402_(String name) {
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    /** getRandom(RandomSource) */
    public static Direction m_235672_(net.minecraft.util.RandomSource random) {
        return values()[random.m_188503_(values().length)];
    }

    @Override
    public String toString() { return name; }

    /**
     * Unlike Minecraft's Axis, this one is no Predicate of directions and has no getPlane.
     */
    public enum Axis implements net.minecraft.util.StringRepresentable {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        /** isVertical */
        public boolean m_122478_() { return this == Y; }
        /** isHorizontal */
        public boolean m_122479_() { return this != Y; }
        /** getName */
        public String m_122477_() { return name; }
        /** getSerializedName */
        @Override
        public String m_7912_() { return name; }

        /** choose(x, y, z) */
        public int m_7863_(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        /** choose(x, y, z) */
        public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }

        @Override
        public String toString() { return name; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) { this.faces = List.of(faces); }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }

        /** test(Direction) */
        public boolean test(Direction d) { return d != null && faces.contains(d); }

        /** getRandomDirection */
        public Direction m_235690_(net.minecraft.util.RandomSource random) {
            return faces.get(random.m_188503_(faces.size()));
        }

        /** stream */
        public java.util.stream.Stream<Direction> m_122557_() { return faces.stream(); }
    }
}
