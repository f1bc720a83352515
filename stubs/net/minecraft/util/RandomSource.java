// Stand-in for Minecraft 1.20.1's RandomSource (a seedable random number source, backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;

/**
 * Every source here wraps java.util.Random; the game's interface also offers positional forking
 * and thread-safe or Xoroshiro sources, which this stub lacks, and its unseeded create draws its
 * seed from another Random.
 */
public interface RandomSource {
    /** create(): a randomly seeded source */
    static RandomSource m_216327_() { return new JavaRandom(new Random().nextLong()); }

    /** create(seed) */
    static RandomSource m_216335_(long seed) { return new JavaRandom(seed); }

    /** fork */
    RandomSource m_213769_();

    /** setSeed */
    void m_188584_(long seed);

    /** nextInt() */
    int m_188502_();

    /** nextInt(bound) */
    int m_188503_(int bound);

    /** nextIntBetweenInclusive(min, max) */
    default int m_216332_(int min, int max) { return m_188503_(max - min + 1) + min; }

    /** nextInt(origin, bound) */
    default int m_216339_(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + m_188503_(bound - origin);
    }

    /** nextLong */
    long m_188505_();

    /** nextBoolean */
    boolean m_188499_();

    /** nextFloat */
    float m_188501_();

    /** nextDouble */
    double m_188500_();

    /** nextGaussian */
    double m_188583_();

    /** triangle(mode, deviation) */
    default double m_216328_(double mode, double deviation) { return mode + deviation * (m_188500_() - m_188500_()); }

    /** consumeCount */
    default void m_190110_(int count) {
        for (int i = 0; i < count; i++) m_188502_();
    }

    /** The plain implementation. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        public JavaRandom(long seed) { this.random = new Random(seed); }

        @Override public RandomSource m_213769_() { return new JavaRandom(random.nextLong()); }
        @Override public void m_188584_(long seed) { random.setSeed(seed); }
        @Override public int m_188502_() { return random.nextInt(); }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public long m_188505_() { return random.nextLong(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public double m_188583_() { return random.nextGaussian(); }
    }
}
