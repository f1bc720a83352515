// Stand-in for Minecraft 1.20.1's AABB (an axis-aligned box; min corner inclusive, max exclusive for contains).
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    /** The unit box of a block. */
    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    /** The box between two block corners (their low corners, as Minecraft does). */
    public AABB(BlockPos a, BlockPos b) {
        this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
    }

    /** of(BoundingBox)-like: unitCubeFromLowerCorner */
    public static AABB m_82333_(Vec3 v) { return new AABB(v.f_82479_, v.f_82480_, v.f_82481_, v.f_82479_ + 1, v.f_82480_ + 1, v.f_82481_ + 1); }

    /** ofSize(center, xSize, ySize, zSize) */
    public static AABB m_165882_(Vec3 c, double xs, double ys, double zs) {
        return new AABB(c.f_82479_ - xs / 2.0D, c.f_82480_ - ys / 2.0D, c.f_82481_ - zs / 2.0D, c.f_82479_ + xs / 2.0D, c.f_82480_ + ys / 2.0D, c.f_82481_ + zs / 2.0D);
    }

    /** min(Axis) */
    public double m_82340_(Direction.Axis axis) { return axis.m_6150_(f_82288_, f_82289_, f_82290_); }
    /** max(Axis) */
    public double m_82374_(Direction.Axis axis) { return axis.m_6150_(f_82291_, f_82292_, f_82293_); }

    /** getXsize */
    public double m_82362_() { return f_82291_ - f_82288_; }
    /** getYsize */
    public double m_82376_() { return f_82292_ - f_82289_; }
    /** getZsize */
    public double m_82385_() { return f_82293_ - f_82290_; }
    /** getSize: mean edge length */
    public double m_82309_() { return (m_82362_() + m_82376_() + m_82385_()) / 3.0D; }

    /** contract(x, y, z): moves the side the signs point at */
    public AABB m_82310_(double x, double y, double z) {
        double x1 = f_82288_, y1 = f_82289_, z1 = f_82290_, x2 = f_82291_, y2 = f_82292_, z2 = f_82293_;
        if (x < 0) x1 -= x; else if (x > 0) x2 -= x;
        if (y < 0) y1 -= y; else if (y > 0) y2 -= y;
        if (z < 0) z1 -= z; else if (z > 0) z2 -= z;
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    /** expandTowards(Vec3) */
    public AABB m_82369_(Vec3 v) { return m_82363_(v.f_82479_, v.f_82480_, v.f_82481_); }

    /** expandTowards(x, y, z) */
    public AABB m_82363_(double x, double y, double z) {
        double x1 = f_82288_, y1 = f_82289_, z1 = f_82290_, x2 = f_82291_, y2 = f_82292_, z2 = f_82293_;
        if (x < 0) x1 += x; else if (x > 0) x2 += x;
        if (y < 0) y1 += y; else if (y > 0) y2 += y;
        if (z < 0) z1 += z; else if (z > 0) z2 += z;
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    /** inflate(x, y, z) */
    public AABB m_82377_(double x, double y, double z) {
        return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    /** inflate(d) */
    public AABB m_82400_(double d) { return m_82377_(d, d, d); }

    /** deflate(d) */
    public AABB m_82406_(double d) { return m_82400_(-d); }

    /** intersect(other): the overlap */
    public AABB m_82323_(AABB o) {
        return new AABB(Math.max(f_82288_, o.f_82288_), Math.max(f_82289_, o.f_82289_), Math.max(f_82290_, o.f_82290_),
                Math.min(f_82291_, o.f_82291_), Math.min(f_82292_, o.f_82292_), Math.min(f_82293_, o.f_82293_));
    }

    /** minmax(other): the union box */
    public AABB m_82367_(AABB o) {
        return new AABB(Math.min(f_82288_, o.f_82288_), Math.min(f_82289_, o.f_82289_), Math.min(f_82290_, o.f_82290_),
                Math.max(f_82291_, o.f_82291_), Math.max(f_82292_, o.f_82292_), Math.max(f_82293_, o.f_82293_));
    }

    /** move(x, y, z) */
    public AABB m_82386_(double x, double y, double z) {
        return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    /** move(BlockPos) */
    public AABB m_82338_(BlockPos p) { return m_82386_(p.m_123341_(), p.m_123342_(), p.m_123343_()); }

    /** move(Vec3) */
    public AABB m_82383_(Vec3 v) { return m_82386_(v.f_82479_, v.f_82480_, v.f_82481_); }

    /** intersects(AABB) */
    public boolean m_82381_(AABB o) { return m_82314_(o.f_82288_, o.f_82289_, o.f_82290_, o.f_82291_, o.f_82292_, o.f_82293_); }

    /** intersects(x1, y1, z1, x2, y2, z2) */
    public boolean m_82314_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return f_82288_ < x2 && f_82291_ > x1 && f_82289_ < y2 && f_82292_ > y1 && f_82290_ < z2 && f_82293_ > z1;
    }

    /** intersects(Vec3 a, Vec3 b) */
    public boolean m_82335_(Vec3 a, Vec3 b) {
        return m_82314_(Math.min(a.f_82479_, b.f_82479_), Math.min(a.f_82480_, b.f_82480_), Math.min(a.f_82481_, b.f_82481_),
                Math.max(a.f_82479_, b.f_82479_), Math.max(a.f_82480_, b.f_82480_), Math.max(a.f_82481_, b.f_82481_));
    }

    /** contains(Vec3) */
    public boolean m_82390_(Vec3 v) { return m_82393_(v.f_82479_, v.f_82480_, v.f_82481_); }

    /** contains(x, y, z) */
    public boolean m_82393_(double x, double y, double z) {
        return x >= f_82288_ && x < f_82291_ && y >= f_82289_ && y < f_82292_ && z >= f_82290_ && z < f_82293_;
    }

    /** getCenter */
    public Vec3 m_82399_() {
        return new Vec3((f_82288_ + f_82291_) / 2.0D, (f_82289_ + f_82292_) / 2.0D, (f_82290_ + f_82293_) / 2.0D);
    }

    /** hasNaN */
    public boolean m_82392_() {
        return Double.isNaN(f_82288_) || Double.isNaN(f_82289_) || Double.isNaN(f_82290_) || Double.isNaN(f_82291_) || Double.isNaN(f_82292_) || Double.isNaN(f_82293_);
    }

    /** clip(from, to): the first point where the segment enters the box, if it does. */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        // With t0 starting at 0, a segment that begins inside the box gives back its start point
        // here; Minecraft's clip only finds faces crossed from outside and gives empty in that
        // case.
        double t0 = 0.0D, t1 = 1.0D;
        double[] p0 = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] d = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
        double[] mn = {f_82288_, f_82289_, f_82290_};
        double[] mx = {f_82291_, f_82292_, f_82293_};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12D) {
                if (p0[i] < mn[i] || p0[i] > mx[i]) return Optional.empty();
            } else {
                double a = (mn[i] - p0[i]) / d[i];
                double b = (mx[i] - p0[i]) / d[i];
                if (a > b) { double t = a; a = b; b = t; }
                t0 = Math.max(t0, a);
                t1 = Math.min(t1, b);
                if (t0 > t1) return Optional.empty();
            }
        }
        return Optional.of(new Vec3(p0[0] + d[0] * t0, p0[1] + d[1] * t0, p0[2] + d[2] * t0));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AABB b)) return false;
        return Double.compare(b.f_82288_, f_82288_) == 0 && Double.compare(b.f_82289_, f_82289_) == 0 && Double.compare(b.f_82290_, f_82290_) == 0
                && Double.compare(b.f_82291_, f_82291_) == 0 && Double.compare(b.f_82292_, f_82292_) == 0 && Double.compare(b.f_82293_, f_82293_) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_);
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
