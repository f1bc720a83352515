// Stand-in for Minecraft 1.20.1's Mob (plain stand-in: no goals; navigation moves straight to its target).
package net.minecraft.world.entity;


import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected MoveControl f_21342_;
    protected PathNavigation f_21344_;
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.f_21344_ = m_6037_(level);
        m_8099_();
    }

    /** createNavigation */
    protected PathNavigation m_6037_(Level level) {
        return new PathNavigation(this, level);
    }

    /** registerGoals: the stand-in has no goal system. */
    protected void m_8099_() {
    }

    /** getNavigation */
    public PathNavigation m_21573_() {
        return f_21344_;
    }

    /** getMoveControl */
    public MoveControl m_21566_() {
        return f_21342_;
    }

    /** setNoAi */
    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    /** isNoAi */
    public boolean m_21525_() {
        return noAi;
    }

    /** setPersistenceRequired */
    public void m_21530_() {
        this.persistenceRequired = true;
    }

    /** isPersistenceRequired */
    public boolean m_21532_() {
        return persistenceRequired;
    }

    /** setTarget */
    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    /** getTarget */
    public LivingEntity m_5448_() {
        return target;
    }

    /** interact: mobs answer through mobInteract. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!m_6084_()) return InteractionResult.PASS;
        return m_6071_(player, hand);
    }

    /** mobInteract */
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** A mob without AI does not move, as in the game. */
    @Override
    protected boolean movesByMotion() {
        return !noAi;
    }

    /** aiStep: the navigation and the move control steer the mob (when it has AI). */
    @Override
    public void m_8107_() {
        super.m_8107_();
        if (noAi) return;
        f_21344_.m_7638_();
        f_21342_.m_8126_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        if (noAi) tag.m_128379_("NoAI", true);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("PersistenceRequired")) persistenceRequired = tag.m_128471_("PersistenceRequired");
        if (tag.m_128441_("NoAI")) noAi = tag.m_128471_("NoAI");
    }

    /** Stand-in helper: whether this mob falls (and so only walks), rather than flies. */
    public boolean walksStandIn() {
        return usesGravity() && !m_20068_();
    }

    /**
     * Stand-in step towards a point: moves straight at it by up to speed * 0.3 blocks a tick
     * (through blocks only when noPhysics is set; mobs that fall only walk horizontally). Returns
     * the distance left.
     */
    public double stepTowardsStandIn(double tx, double ty, double tz, double speed) {
        boolean walks = walksStandIn();
        double dx = tx - m_20185_();
        double dy = walks ? 0.0D : ty - m_20186_();
        double dz = tz - m_20189_();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance < 1.0E-4D) return 0.0D;
        double step = Math.min(distance, Math.max(0.05D, speed * 0.3D));
        double nx = m_20185_() + dx / distance * step;
        double ny = m_20186_() + dy / distance * step;
        double nz = m_20189_() + dz / distance * step;
        if (!f_19794_ && m_9236_() != null && collidesAt(nx, ny, nz)) return distance;
        m_6034_(nx, ny, nz);
        m_146922_((float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F);
        m_5616_(m_146908_());
        m_5618_(m_146908_());
        return distance - step;
    }
}
