// Stand-in for Minecraft 1.20.1's ParticleType (a kind of particle; plain stand-in, nothing is drawn).
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;
    private final String name;

    public ParticleType(boolean overrideLimiter) { this(overrideLimiter, "unnamed"); }

    /** Stand-in constructor with a name for reading recorded particles. */
    public ParticleType(boolean overrideLimiter, String name) {
        this.overrideLimiter = overrideLimiter;
        this.name = name;
    }

    /** getOverrideLimiter */
    public boolean m_123742_() { return overrideLimiter; }

    /** Stand-in: the name given at creation. */
    public String name() { return name; }

    @Override
    public String toString() { return name; }
}
