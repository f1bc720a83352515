// Stand-in for Minecraft 1.20.1's Fluid (plain stand-in: only "empty", "water" and "lava").
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;

    public Fluid(String name) {
        this.name = name;
    }

    /** defaultFluidState */
    public FluidState m_76145_() {
        return new FluidState(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
