// Stand-in for Minecraft 1.20.1's Vec3 (an immutable double x/y/z vector).
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

public class Vec3 implements Position {
    public static final Vec3 f_82478_ = new Vec3(0.0D, 0.0D, 0.0D);

    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }

    public Vec3(org.joml.Vector3f v) { this(v.x(), v.y(), v.z()); }

    /** atLowerCornerOf */
    public static Vec3 m_82528_(Vec3i v) { return new Vec3(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

    /** atCenterOf */
    public static Vec3 m_82512_(Vec3i v) { return new Vec3(v.m_123341_() + 0.5D, v.m_123342_() + 0.5D, v.m_123343_() + 0.5D); }

    /** atBottomCenterOf */
    public static Vec3 m_82539_(Vec3i v) { return new Vec3(v.m_123341_() + 0.5D, v.m_123342_(), v.m_123343_() + 0.5D); }

    /** upFromBottomCenterOf(v, dy) */
    public static Vec3 m_82514_(Vec3i v, double dy) { return new Vec3(v.m_123341_() + 0.5D, v.m_123342_() + dy, v.m_123343_() + 0.5D); }

    /**
     * directionFromRotation(pitch, yaw) in degrees: the unit look vector (yaw 0 looks to +z,
     * yaw 90 to -x, pitch 90 straight down).
     */
    public static Vec3 m_82498_(float pitch, float yaw) {
        // The direction is computed in double with Math.sin and Math.cos, while Minecraft works in
        // float with its table-based Mth.sin and Mth.cos, so the components can differ slightly
        // from the game's. Pitch 0 and yaw 0 still give (0, 0, 1), up to rounding.
        double yawRad = -yaw * (Math.PI / 180.0D) - Math.PI;
        double pitchRad = -pitch * (Math.PI / 180.0D);
        double cosYaw = Math.cos(yawRad);
        double sinYaw = Math.sin(yawRad);
        double cosPitch = -Math.cos(pitchRad);
        double sinPitch = Math.sin(pitchRad);
        return new Vec3(sinYaw * cosPitch, sinPitch, cosYaw * cosPitch);
    }

    /** vectorTo(other): other - this */
    public Vec3 m_82505_(Vec3 other) { return new Vec3(other.f_82479_ - f_82479_, other.f_82480_ - f_82480_, other.f_82481_ - f_82481_); }

    /** normalize (zero for very short vectors) */
    public Vec3 m_82541_() {
        double len = Math.sqrt(f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_);
        return len < 1.0E-4D ? f_82478_ : new Vec3(f_82479_ / len, f_82480_ / len, f_82481_ / len);
    }

    /** dot */
    public double m_82526_(Vec3 o) { return f_82479_ * o.f_82479_ + f_82480_ * o.f_82480_ + f_82481_ * o.f_82481_; }

    /** cross */
    public Vec3 m_82537_(Vec3 o) {
        return new Vec3(f_82480_ * o.f_82481_ - f_82481_ * o.f_82480_, f_82481_ * o.f_82479_ - f_82479_ * o.f_82481_, f_82479_ * o.f_82480_ - f_82480_ * o.f_82479_);
    }

    /** subtract(Vec3) */
    public Vec3 m_82546_(Vec3 o) { return m_82492_(o.f_82479_, o.f_82480_, o.f_82481_); }

    /** subtract(x, y, z) */
    public Vec3 m_82492_(double x, double y, double z) { return m_82520_(-x, -y, -z); }

    /** add(Vec3) */
    public Vec3 m_82549_(Vec3 o) { return m_82520_(o.f_82479_, o.f_82480_, o.f_82481_); }

    /** add(x, y, z) */
    public Vec3 m_82520_(double x, double y, double z) { return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z); }

    /** closerThan(Position, distance) */
    public boolean m_82509_(Position p, double distance) { return m_82531_(p.m_7096_(), p.m_7098_(), p.m_7094_()) < distance * distance; }

    /** distanceTo */
    public double m_82554_(Vec3 o) { return Math.sqrt(m_82557_(o)); }

    /** distanceToSqr(Vec3) */
    public double m_82557_(Vec3 o) { return m_82531_(o.f_82479_, o.f_82480_, o.f_82481_); }

    /** distanceToSqr(x, y, z) */
    public double m_82531_(double x, double y, double z) {
        double dx = x - f_82479_;
        double dy = y - f_82480_;
        double dz = z - f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** scale */
    public Vec3 m_82490_(double f) { return m_82542_(f, f, f); }

    /** reverse */
    public Vec3 m_82548_() { return m_82490_(-1.0D); }

    /** multiply(Vec3) */
    public Vec3 m_82559_(Vec3 o) { return m_82542_(o.f_82479_, o.f_82480_, o.f_82481_); }

    /** multiply(x, y, z) */
    public Vec3 m_82542_(double x, double y, double z) { return new Vec3(f_82479_ * x, f_82480_ * y, f_82481_ * z); }

    /** length */
    public double m_82553_() { return Math.sqrt(m_82556_()); }

    /** lengthSqr */
    public double m_82556_() { return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_; }

    /** horizontalDistance */
    public double m_165924_() { return Math.sqrt(m_165925_()); }

    /** horizontalDistanceSqr */
    public double m_165925_() { return f_82479_ * f_82479_ + f_82481_ * f_82481_; }

    /** lerp(to, delta) */
    public Vec3 m_165921_(Vec3 to, double delta) {
        return new Vec3(f_82479_ + (to.f_82479_ - f_82479_) * delta, f_82480_ + (to.f_82480_ - f_82480_) * delta, f_82481_ + (to.f_82481_ - f_82481_) * delta);
    }

    /** xRot(radians) */
    public Vec3 m_82496_(float angle) {
        // Math.cos and Math.sin are cast to float here, while Minecraft reads Mth.cos and Mth.sin
        // from a lookup table, so rotated vectors can differ slightly from the game's.
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        return new Vec3(f_82479_, f_82480_ * c + f_82481_ * s, f_82481_ * c - f_82480_ * s);
    }

    /** yRot(radians) */
    public Vec3 m_82524_(float angle) {
        // This has the same precision difference from Minecraft's Mth-based yRot as xRot above.
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        return new Vec3(f_82479_ * c + f_82481_ * s, f_82480_, f_82481_ * c - f_82479_ * s);
    }

    /** get(Axis) */
    public double m_82507_(Direction.Axis axis) { return axis.m_6150_(f_82479_, f_82480_, f_82481_); }

    /** with(Axis, value) */
    public Vec3 m_193103_(Direction.Axis axis, double value) {
        return new Vec3(axis == Direction.Axis.X ? value : f_82479_, axis == Direction.Axis.Y ? value : f_82480_, axis == Direction.Axis.Z ? value : f_82481_);
    }

    /** toVector3f */
    public org.joml.Vector3f m_252839_() { return new org.joml.Vector3f((float) f_82479_, (float) f_82480_, (float) f_82481_); }

    @Override public double m_7096_() { return f_82479_; }
    @Override public double m_7098_() { return f_82480_; }
    @Override public double m_7094_() { return f_82481_; }

    public double x() { return f_82479_; }
    public double y() { return f_82480_; }
    public double z() { return f_82481_; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.f_82479_, f_82479_) == 0 && Double.compare(v.f_82480_, f_82480_) == 0 && Double.compare(v.f_82481_, f_82481_) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(f_82479_);
        int r = (int) (h ^ h >>> 32);
        h = Double.doubleToLongBits(f_82480_);
        r = 31 * r + (int) (h ^ h >>> 32);
        h = Double.doubleToLongBits(f_82481_);
        return 31 * r + (int) (h ^ h >>> 32);
    }

    @Override
    public String toString() { return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")"; }
}
