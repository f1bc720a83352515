// Stand-in for Minecraft 1.20.1's PathNavigation (plain stand-in: no path finding; the mob moves straight at its target).
package net.minecraft.world.entity.ai.navigation;


import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    /** moveTo(x, y, z, speed): sets the point that the mob's tick moves it towards. */
    public boolean m_26519_(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    /** stop */
    public void m_26573_() {
        this.target = null;
    }

    /** isDone */
    public boolean m_26571_() {
        return target == null;
    }

    /** Stand-in helper: the current target point, or null when done. */
    public Vec3 getTargetStandIn() {
        return target;
    }

    /**
     * tick: when the mob is not already moving by its own motion, steps it straight towards the
     * target; the navigation is done within 0.5 blocks of it.
     */
    public void m_7638_() {
        if (target == null) return;
        Vec3 motion = f_26494_.m_20184_();
        if (motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_ + (walks() ? 0.0D : motion.f_82480_ * motion.f_82480_) < 1.0E-4D) {
            f_26494_.stepTowardsStandIn(target.f_82479_, target.f_82480_, target.f_82481_, speed);
        }
        double dx = target.f_82479_ - f_26494_.m_20185_();
        double dy = walks() ? 0.0D : target.f_82480_ - f_26494_.m_20186_();
        double dz = target.f_82481_ - f_26494_.m_20189_();
        if (dx * dx + dy * dy + dz * dz < 0.25D) target = null;
    }

    private boolean walks() {
        return f_26494_.walksStandIn();
    }
}
