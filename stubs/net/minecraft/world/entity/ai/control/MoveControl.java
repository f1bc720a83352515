// Stand-in for Minecraft 1.20.1's MoveControl (plain stand-in: a wanted point is stepped towards once).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    private boolean wanted;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    /** setWantedPosition */
    public void m_6849_(double x, double y, double z, double speed) {
        this.f_24975_ = x;
        this.f_24976_ = y;
        this.f_24977_ = z;
        this.f_24978_ = speed;
        this.wanted = true;
    }

    /**
     * tick: when the navigation is idle and the mob has no motion of its own, one step towards the
     * wanted point; the wish is then spent, as in the game.
     */
    public void m_8126_() {
        if (!wanted) return;
        wanted = false;
        net.minecraft.world.phys.Vec3 motion = f_24974_.m_20184_();
        if (f_24974_.m_21573_().m_26571_() && motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_ < 1.0E-4D) {
            f_24974_.stepTowardsStandIn(f_24975_, f_24976_, f_24977_, f_24978_);
        }
    }
}
