// Stand-in for Minecraft 1.20.1's FluidState (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** getType */
    public Fluid m_76152_() {
        return fluid;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    /** isSource */
    public boolean m_76170_() {
        return !m_76178_();
    }
}
