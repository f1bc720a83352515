// Stand-in for Minecraft 1.20.1's Entity (plain stand-in: the engine is not rebuilt; no collision).
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;


import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public abstract class Entity extends CapabilityProvider<Entity> {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();

    private double x;
    private double y;
    private double z;
    /** xo, yo, zo: the position at the start of the tick. */
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    private float yRot;
    private float xRot;
    /** yRotO, xRotO */
    public float f_19859_;
    public float f_19860_;
    private Vec3 deltaMovement = Vec3.f_82478_;

    /** tickCount */
    public int f_19797_;
    /** noPhysics */
    public boolean f_19794_;
    /** hasImpulse */
    public boolean f_19864_;
    /** fallDistance */
    public float f_19789_;

    private boolean onGround;
    private boolean noGravity;
    private boolean invisible;
    private boolean silent;
    private boolean invulnerable;
    private boolean glowingTag;
    private boolean customNameVisible;
    private Component customName;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        // Only defineSynchedData runs here; Forge's game constructor also posts EntityConstructing
        // and gathers capabilities, which this stub skips.
        this.m_8097_();
    }

    // ----- abstract hooks (vanilla names) -----

    /** defineSynchedData */
    protected abstract void m_8097_();

    /** readAdditionalSaveData */
    protected abstract void m_7378_(CompoundTag tag);

    /** addAdditionalSaveData */
    protected abstract void m_7380_(CompoundTag tag);

    /** getAddEntityPacket: nothing is sent over a wire in the stand-in. */
    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    // ----- identity -----

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** setId */
    public void m_20234_(int id) {
        this.id = id;
    }

    /** getUUID */
    public UUID m_20148_() {
        return f_19820_;
    }

    /** setUUID */
    public void m_20084_(UUID uuid) {
        this.f_19820_ = uuid;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** setLevel */
    public void m_284535_(Level level) {
        this.level = level;
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
    }

    /** Forge: the entity's persistent data, saved with it under "ForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** sendSystemMessage: entities other than players ignore messages. */
    public void m_213846_(Component message) {
    }

    // ----- tags -----

    /** getTags */
    public Set<String> m_19880_() {
        return tags;
    }

    /** addTag */
    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    /** removeTag */
    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    // ----- names -----

    /** getName */
    public Component m_7755_() {
        return customName != null ? customName : m_5677_();
    }

    /** getTypeName */
    protected Component m_5677_() {
        return type.m_20676_();
    }

    /** getDisplayName */
    public Component m_5446_() {
        return m_7755_();
    }

    /** setCustomName */
    public void m_6593_(Component name) {
        this.customName = name;
    }

    /** getCustomName */
    public Component m_7770_() {
        return customName;
    }

    /** hasCustomName */
    public boolean m_8077_() {
        return customName != null;
    }

    /** setCustomNameVisible */
    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    /** isCustomNameVisible */
    public boolean m_20151_() {
        return customNameVisible;
    }

    // ----- flags -----

    /** setInvisible */
    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    /** isInvisible */
    public boolean m_20145_() {
        return invisible;
    }

    /** setNoGravity */
    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** isNoGravity */
    public boolean m_20068_() {
        return noGravity;
    }

    /** setSilent */
    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    /** isSilent */
    public boolean m_20067_() {
        return silent;
    }

    /** setInvulnerable */
    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** isInvulnerable */
    public boolean m_20147_() {
        return invulnerable;
    }

    /** setGlowingTag */
    public void m_146915_(boolean glowing) {
        this.glowingTag = glowing;
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** setOnGround */
    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    /** getPose */
    public Pose m_20089_() {
        return pose;
    }

    /** setPose */
    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    /** isShiftKeyDown */
    public boolean m_6144_() {
        // Crouching is read from the pose here; the game reads a shared flag, and its
        // setShiftKeyDown sets only that flag and leaves the pose alone.
        return pose == Pose.CROUCHING;
    }

    /** setShiftKeyDown */
    public void m_20260_(boolean down) {
        if (down) pose = Pose.CROUCHING;
        else if (pose == Pose.CROUCHING) pose = Pose.STANDING;
    }

    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    /** resetFallDistance */
    public void m_183634_() {
        this.f_19789_ = 0.0F;
    }

    // ----- removal -----

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        /** shouldDestroy */
        public boolean m_146965_() {
            return destroy;
        }

    }

    /** discard */
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** remove */
    public void m_142687_(RemovalReason reason) {
        // Only the first reason is recorded; unlike the game, nothing stops riding or tells the
        // level's entity callback about the removal.
        if (removalReason == null) {
            removalReason = reason;
            if (reason.m_146965_()) invalidateCaps();
        }
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removalReason != null;
    }

    /** Stand-in helper: brings a removed entity back (used when it moves between levels). */
    public void unsetRemoved() {
        this.removalReason = null;
    }

    /** isAlive */
    public boolean m_6084_() {
        return !m_213877_();
    }

    // ----- position -----

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    /** position */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        // Only the coordinates change; the game also moves the stored bounding box and block
        // position, which this stub works out from x, y and z on each call.
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** setPosRaw */
    public void m_20343_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    /** moveTo(x, y, z, yRot, xRot): sets the position and rotation, old values included. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
    }

    /** moveTo(x, y, z) */
    public void m_6027_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    /** teleportTo(x, y, z) */
    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    // ----- rotation -----

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    /** setYRot */
    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    /** getXRot */
    public float m_146909_() {
        return xRot;
    }

    /** setXRot */
    public void m_146926_(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }

    /** getYHeadRot */
    public float m_6080_() {
        return 0.0F;
    }

    /** setYHeadRot */
    public void m_5616_(float yHeadRot) {
    }

    /** setYBodyRot */
    public void m_5618_(float yBodyRot) {
    }

    /** getLookAngle */
    public Vec3 m_20154_() {
        return m_20171_(xRot, yRot);
    }

    /** calculateViewVector */
    protected final Vec3 m_20171_(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    // ----- motion -----

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement */
    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    /** setDeltaMovement(x, y, z) */
    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    // ----- size -----

    /** getBbWidth */
    public float m_20205_() {
        return type.m_20678_();
    }

    /** getBbHeight */
    public float m_20206_() {
        return type.m_20679_();
    }

    /** getEyeHeight */
    public float m_20192_() {
        return m_20206_() * 0.85F;
    }

    /** getEyeY */
    public double m_20188_() {
        return y + m_20192_();
    }

    /** getEyePosition(partialTick) */
    public Vec3 m_20299_(float partialTick) {
        double px = f_19854_ + (x - f_19854_) * partialTick;
        double py = f_19855_ + (y - f_19855_) * partialTick + m_20192_();
        double pz = f_19856_ + (z - f_19856_) * partialTick;
        return new Vec3(px, py, pz);
    }

    /** getBoundingBox: from the position and the type's size. */
    public AABB m_20191_() {
        double half = m_20205_() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    // ----- distances -----

    /** distanceTo */
    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    /** distanceToSqr(Entity) */
    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    /** distanceToSqr(x, y, z) */
    public double m_20275_(double ox, double oy, double oz) {
        double dx = x - ox;
        double dy = y - oy;
        double dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr(Vec3) */
    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    // ----- ticking -----

    /** tick: keeps the old position, counts the tick and moves by the motion. */
    public void m_8119_() {
        // In the game the server level records the old position and rotation and counts tickCount
        // before calling tick; here tick does both, so calling it directly still advances them.
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
        this.f_19797_++;
        m_6075_();
    }

    /** baseTick: the stand-in moves the entity by its motion (no collision) and applies drag. */
    public void m_6075_() {
        // The game's baseTick handles fire, water, portals and the world floor but never moves the
        // entity; this one only moves it.
        applyMotion();
    }

    /**
     * Stand-in movement: position += motion, one axis at a time, stopped by blocks with a collision
     * shape unless noPhysics is set; then drag, and gravity for the kinds of entity that fall.
     */
    protected void applyMotion() {
        if (!movesByMotion()) return;
        boolean falls = usesGravity() && !noGravity;
        if (falls) deltaMovement = deltaMovement.m_82520_(0.0D, -0.04D, 0.0D);
        Vec3 motion = deltaMovement;
        if (motion.f_82479_ == 0.0D && motion.f_82480_ == 0.0D && motion.f_82481_ == 0.0D) return;
        double mx = motion.f_82479_;
        double my = motion.f_82480_;
        double mz = motion.f_82481_;
        if (!f_19794_ && level != null) {
            if (my != 0.0D && collidesAt(x, y + my, z)) {
                if (my < 0.0D) {
                    onGround = true;
                    f_19789_ = 0.0F;
                    // Any non-empty collision shape counts as a full block, so a fall lands on top
                    // of the cell: falling from 65.2 by 0.8 onto a slab at 64 gives top 65 and a
                    // move of -0.2, ending at 65 where the game stops at 64.5.
                    double top = Math.floor(y + my) + 1.0D;
                    my = top <= y && !collidesAt(x, top, z) ? top - y : 0.0D;
                } else {
                    my = 0.0D;
                }
            } else if (my != 0.0D) {
                onGround = false;
            }
            if (mx != 0.0D && collidesAt(x + mx, y + my, z)) mx = 0.0D;
            if (mz != 0.0D && collidesAt(x + mx, y + my, z + mz)) mz = 0.0D;
        }
        if (my < 0.0D) f_19789_ -= (float) my;
        // Below this floor, the minimum build height minus 64 or -128 with no level, the entity is
        // held in place; the game removes or hurts it instead.
        double floor = (level == null ? -64 : level.m_141937_()) - 64;
        double ny = y + my;
        if (ny < floor) {
            ny = floor;
            my = 0.0D;
        }
        m_6034_(x + mx, ny, z + mz);
        double h = horizontalDrag();
        Vec3 next = new Vec3(mx * h, onGround && my <= 0.0D ? 0.0D : my * verticalDrag(), mz * h);
        if (Math.abs(next.f_82479_) < 1.0E-5D && Math.abs(next.f_82480_) < 1.0E-5D && Math.abs(next.f_82481_) < 1.0E-5D) next = Vec3.f_82478_;
        deltaMovement = next;
    }

    /**
     * Whether the entity's box at the given feet position would overlap a block with a collision
     * shape; as in the game, blocks the box already overlaps where it is now do not stop it.
     */
    protected boolean collidesAt(double px, double py, double pz) {
        double half = m_20205_() / 2.0D;
        AABB now = new AABB(x - half + 1.0E-4D, y + 1.0E-4D, z - half + 1.0E-4D, x + half - 1.0E-4D, y + m_20206_() - 1.0E-4D, z + half - 1.0E-4D);
        int minX = (int) Math.floor(px - half + 1.0E-4D);
        int maxX = (int) Math.floor(px + half - 1.0E-4D);
        int minY = (int) Math.floor(py + 1.0E-4D);
        int maxY = (int) Math.floor(py + m_20206_() - 1.0E-4D);
        int minZ = (int) Math.floor(pz - half + 1.0E-4D);
        int maxZ = (int) Math.floor(pz + half - 1.0E-4D);
        for (int bx = minX; bx <= maxX; bx++) {
            for (int by = minY; by <= maxY; by++) {
                for (int bz = minZ; bz <= maxZ; bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    if (now.m_82381_(new AABB(pos))) continue;
                    if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) return true;
                }
            }
        }
        return false;
    }

    /** Whether the tick moves this entity by its motion (mobs without AI stay put, as in the game). */
    protected boolean movesByMotion() {
        return true;
    }

    /** Whether the stand-in applies gravity to this kind of entity. */
    protected boolean usesGravity() {
        return false;
    }

    protected double horizontalDrag() {
        return 0.91D;
    }

    protected double verticalDrag() {
        return 0.91D;
    }

    // ----- damage -----

    /** damageSources */
    public DamageSources m_269291_() {
        // Each call makes a new factory whose sources hold only a message id; the game returns the
        // level's shared DamageSources with registered damage types.
        return new DamageSources();
    }

    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    // ----- interaction -----

    /** interact: the default does nothing. */
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** interactAt */
    public InteractionResult m_7111_(Player player, Vec3 vec, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** spawnAtLocation(ItemStack): drops the stack as an item entity at the entity's feet. */
    public ItemEntity m_19983_(ItemStack stack) {
        return m_5552_(stack, 0.0F);
    }

    /** spawnAtLocation(ItemStack, yOffset) */
    public ItemEntity m_5552_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level == null || level.m_5776_()) return null;
        // Forge's game puts the drop in the entity's captured-drops list when one is active; this
        // stub always adds it to the level.
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.m_32060_();
        level.m_7967_(item);
        return item;
    }

    // ----- saving -----

    /** saveWithoutId */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Air, Fire, PortalCooldown, TicksFrozen, HasVisualFire and Passengers are not written,
        // unlike the game.
        ListTag pos = new ListTag();
        pos.add(DoubleTag.m_128500_(x));
        pos.add(DoubleTag.m_128500_(y));
        pos.add(DoubleTag.m_128500_(z));
        tag.m_128365_("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.m_128500_(deltaMovement.f_82479_));
        motion.add(DoubleTag.m_128500_(deltaMovement.f_82480_));
        motion.add(DoubleTag.m_128500_(deltaMovement.f_82481_));
        tag.m_128365_("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(yRot));
        rotation.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", f_19820_);
        if (customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowingTag) tag.m_128379_("Glowing", true);
        if (invisible) tag.m_128379_("Invisible", true);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = serializeCaps();
        if (caps != null) tag.m_128365_("ForgeCaps", caps);
        if (!tags.isEmpty()) {
            ListTag tagList = new ListTag();
            for (String t : tags) tagList.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", tagList);
        }
        m_7380_(tag);
        return tag;
    }

    /** load */
    public void m_20258_(CompoundTag tag) {
        // A missing key leaves the current value, where the game reads it as zero or false, and
        // non-finite positions are not rejected as in the game.
        if (tag.m_128425_("Pos", 9)) {
            ListTag pos = tag.m_128437_("Pos", 6);
            if (pos.size() == 3) m_7678_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2), yRot, xRot);
        }
        if (tag.m_128425_("Motion", 9)) {
            ListTag motion = tag.m_128437_("Motion", 6);
            // Each motion axis is kept as loaded, where the game zeroes any axis whose size is
            // above 10.
            if (motion.size() == 3) m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        }
        if (tag.m_128425_("Rotation", 9)) {
            ListTag rotation = tag.m_128437_("Rotation", 5);
            if (rotation.size() == 2) {
                m_146922_(rotation.m_128775_(0));
                m_146926_(rotation.m_128775_(1));
            }
        }
        if (tag.m_128441_("FallDistance")) f_19789_ = tag.m_128457_("FallDistance");
        if (tag.m_128441_("OnGround")) onGround = tag.m_128471_("OnGround");
        if (tag.m_128441_("Invulnerable")) invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        if (tag.m_128425_("CustomName", 8)) customName = Component.Serializer.m_130701_(tag.m_128461_("CustomName"));
        if (tag.m_128441_("CustomNameVisible")) customNameVisible = tag.m_128471_("CustomNameVisible");
        if (tag.m_128441_("Silent")) silent = tag.m_128471_("Silent");
        if (tag.m_128441_("NoGravity")) noGravity = tag.m_128471_("NoGravity");
        if (tag.m_128441_("Glowing")) glowingTag = tag.m_128471_("Glowing");
        if (tag.m_128441_("Invisible")) invisible = tag.m_128471_("Invisible");
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128425_("ForgeCaps", 10)) deserializeCaps(tag.m_128469_("ForgeCaps"));
        if (tag.m_128425_("Tags", 9)) {
            tags.clear();
            ListTag tagList = tag.m_128437_("Tags", 8);
            // Every name is added, with none of the game's cap of 1024 tags on load.
            for (int i = 0; i < tagList.size(); i++) tags.add(tagList.m_128778_(i));
        }
        m_7378_(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + " id=" + id + " at " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }
}
