// Stand-in for Minecraft 1.20.1's Mth (math helpers the mod and the stand-ins use).
package net.minecraft.util;

/**
 * Unlike the game, whose sin and cos read a precomputed lookup table, these call Math.sin and
 * Math.cos directly, so results can differ slightly from in-game values.
 */
public final class Mth {
    public static final float f_144830_ = (float) Math.PI;
    public static final float f_13994_ = (float) (Math.PI / 180.0D);

    private Mth() { }

    /** sin(float) */
    public static float m_14031_(float v) { return (float) Math.sin(v); }
    /** cos(float) */
    public static float m_14089_(float v) { return (float) Math.cos(v); }
    /** sqrt(float) */
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    /** floor(float) */
    public static int m_14143_(float v) { return (int) Math.floor(v); }
    /** floor(double) */
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    /** lfloor(double) */
    public static long m_14134_(double v) { return (long) Math.floor(v); }
    /** ceil(float) */
    public static int m_14167_(float v) { return (int) Math.ceil(v); }
    /** ceil(double) */
    public static int m_14165_(double v) { return (int) Math.ceil(v); }
    /** abs(float) */
    public static float m_14154_(float v) { return Math.abs(v); }
    /** abs(int) */
    public static int m_14040_(int v) { return Math.abs(v); }
    /** clamp(int) */
    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); }
    /** clamp(float) */
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    /** clamp(double) */
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    /** atan2 */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    /** square(double) */
    public static double m_144952_(double v) { return v * v; }
    /** lerp(float delta, float start, float end) */
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }
    /** lerp(double delta, double start, double end) */
    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }

    /** rotLerp(delta, start, end): shortest way round, in degrees */
    public static float m_14189_(float delta, float start, float end) { return start + delta * m_14177_(end - start); }

    /** wrapDegrees(float): into [-180, 180) */
    public static float m_14177_(float v) {
        float f = v % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    /** wrapDegrees(double) */
    public static double m_14175_(double v) {
        double d = v % 360.0D;
        if (d >= 180.0D) d -= 360.0D;
        if (d < -180.0D) d += 360.0D;
        return d;
    }

    /** wrapDegrees(int) */
    public static int m_14098_(int v) {
        int i = v % 360;
        if (i >= 180) i -= 360;
        if (i < -180) i += 360;
        return i;
    }

    /** degreesDifference(a, b) */
    public static float m_14118_(float a, float b) { return m_14177_(b - a); }

    /** approachDegrees(current, target, maxStep) */
    public static float m_14148_(float current, float target, float step) {
        // The game's approachDegrees takes the step's absolute value; here a negative step goes to
        // the clamp as given, with its bounds reversed.
        float diff = m_14118_(current, target);
        return current + m_14036_(diff, -step, step);
    }

    /** nextInt(random, min, max) inclusive */
    public static int m_216271_(RandomSource random, int min, int max) {
        return min >= max ? min : random.m_188503_(max - min + 1) + min;
    }

    /** nextFloat(random, min, max) */
    public static float m_216283_(RandomSource random, float min, float max) {
        return min >= max ? min : random.m_188501_() * (max - min) + min;
    }

    /** nextDouble(random, min, max) */
    public static double m_216263_(RandomSource random, double min, double max) {
        return min >= max ? min : random.m_188500_() * (max - min) + min;
    }
}
