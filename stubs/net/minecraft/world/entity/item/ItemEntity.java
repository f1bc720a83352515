// Stand-in for Minecraft 1.20.1's ItemEntity (plain stand-in: falls, ages, is picked up by players it touches).
package net.minecraft.world.entity.item;

import java.util.UUID;


import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.Event;

public class ItemEntity extends Entity {
    private static final int NEVER_PICKUP = 32767;
    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private UUID thrower;
    /** Forge: lifespan */
    public int lifespan = LIFETIME;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack,
                level == null ? 0.0D : level.f_46441_.m_188500_() * 0.2D - 0.1D,
                0.2D,
                level == null ? 0.0D : level.f_46441_.m_188500_() * 0.2D - 0.1D);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        m_20334_(dx, dy, dz);
        m_32045_(stack);
    }

    @Override
    protected void m_8097_() {
    }

    /** getItem */
    public ItemStack m_32055_() {
        return item;
    }

    /** setItem */
    public void m_32045_(ItemStack stack) {
        this.item = stack;
    }

    /** getAge */
    public int m_32059_() {
        return age;
    }

    /** setPickUpDelay */
    public void m_32010_(int ticks) {
        this.pickupDelay = ticks;
    }

    /** setDefaultPickUpDelay */
    public void m_32060_() {
        this.pickupDelay = 10;
    }

    /** Stand-in helper: the ticks left before it can be picked up. */
    public int getPickUpDelayStandIn() {
        return pickupDelay;
    }

    /** setThrower */
    public void m_32052_(UUID thrower) {
        this.thrower = thrower;
    }

    /** Stand-in helper: the thrower's UUID (Forge's getThrower in older versions). */
    public UUID getThrowerStandIn() {
        return thrower;
    }

    @Override
    public Component m_7755_() {
        return m_8077_() ? super.m_7755_() : item.m_41786_();
    }

    @Override
    public void m_8119_() {
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        // Unlike the game's tick, this one never merges with nearby stacks of the same item, and
        // when the lifespan runs out it discards the entity at once, without Forge's
        // ItemExpireEvent, which could extend it.
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != NEVER_PICKUP) pickupDelay--;
        if (age != -32768) age++;
        if (age >= lifespan && !m_9236_().m_5776_()) m_146870_();
    }

    @Override
    protected boolean usesGravity() {
        return true;
    }

    @Override
    protected double horizontalDrag() {
        // On the ground the game multiplies the friction of the block underneath by 0.98; this
        // stub always uses 0.6.
        return m_20096_() ? 0.6D * 0.98D : 0.98D;
    }

    @Override
    protected double verticalDrag() {
        return 0.98D;
    }

    /**
     * playerTouch: the player picks the stack up as Forge does: EntityItemPickupEvent first (cancelled
     * = left lying; ALLOW = taken whole even without room), then the inventory takes what fits.
     */
    public void m_6123_(Player player) {
        if (m_9236_().m_5776_() || m_213877_() || pickupDelay > 0) return;
        ItemStack stack = m_32055_();
        int count = stack.m_41613_();
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, this);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        boolean allowed = event.getResult() == Event.Result.ALLOW;
        // The game also requires the item's target owner to be unset or to be this player; this
        // stub keeps no owner, so that check always passes.
        if (pickupDelay == 0 && true
                && (allowed || count <= 0 || player.m_150109_().m_36054_(stack))) {
            if (allowed && !stack.m_41619_()) {
                player.m_150109_().m_36054_(stack);
                stack.m_41764_(0);
            }
            player.m_7938_(this, count);
            if (stack.m_41619_()) {
                m_146870_();
                stack.m_41764_(count);
            }
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        tag.m_128405_("Lifespan", lifespan);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) pickupDelay = tag.m_128448_("PickupDelay");
        if (tag.m_128441_("Lifespan")) lifespan = tag.m_128451_("Lifespan");
        if (tag.m_128403_("Thrower")) thrower = tag.m_128342_("Thrower");
        m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (item.m_41619_()) m_146870_();
    }
}
