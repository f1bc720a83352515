// Stand-in for Minecraft 1.20.1's LivingEntity (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;

public abstract class LivingEntity extends Entity {
    /** yBodyRot, yBodyRotO, yHeadRot, yHeadRotO */
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    /** swinging, swingingArm */
    public boolean f_20911_;
    public InteractionHand f_20912_;
    /** hurtTime, deathTime */
    public int f_20916_;
    public int f_20919_;

    private final NonNullList<ItemStack> handItems = NonNullList.m_122780_(2, ItemStack.f_41583_);
    private final NonNullList<ItemStack> armorItems = NonNullList.m_122780_(4, ItemStack.f_41583_);
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    /** useItem, useItemRemaining */
    protected ItemStack f_20935_ = ItemStack.f_41583_;
    protected int f_20936_;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private float health;
    private boolean dead;
    private DamageSource lastHurtSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    @Override
    protected void m_8097_() {
    }

    // ----- rotation -----

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    // ----- health -----

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** setHealth */
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    /** getMaxHealth */
    public float m_21233_() {
        return 20.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    /** Stand-in helper: whether die() has run. */
    public boolean isDeadStandIn() {
        return dead;
    }

    /**
     * Stand-in for LivingEntity.die: health to zero, the drops (for players their whole inventory)
     * become item entities, LivingDropsEvent is posted with them, and unless it is cancelled they are
     * added to the level. Returns the drops.
     */
    public List<ItemEntity> dieStandIn() {
        return dieWith(lastHurtSource != null ? lastHurtSource : m_269291_().m_269264_());
    }

    private List<ItemEntity> dieWith(DamageSource source) {
        if (dead) return List.of();
        dead = true;
        health = 0.0F;
        m_20124_(Pose.DYING);
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : collectDeathDrops()) {
            if (stack.m_41619_()) continue;
            ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack);
            item.m_32010_(40);
            drops.add(item);
        }
        net.minecraftforge.event.entity.living.LivingDropsEvent event = new net.minecraftforge.event.entity.living.LivingDropsEvent(this, source, drops, 0, true);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            for (ItemEntity item : event.getDrops()) m_9236_().m_7967_(item);
        }
        return drops;
    }

    /**
     * hurt: health goes down by the amount (nothing for invulnerable, removed or dead entities); at
     * zero the entity dies. No armour, no knockback.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_20147_() || m_213877_() || dead || amount <= 0.0F || m_9236_() == null || m_9236_().m_5776_()) return false;
        lastHurtSource = source;
        m_21153_(health - amount);
        f_20916_ = 10;
        if (health <= 0.0F) m_6667_(source);
        return true;
    }

    /** die: drops as in dieStandIn; a mob that is not a player is then removed. */
    public void m_6667_(DamageSource source) {
        dieWith(source);
        if (!(this instanceof net.minecraft.world.entity.player.Player)) m_142687_(RemovalReason.KILLED);
    }

    /** The stacks this entity drops when it dies (taken out of it). */
    protected List<ItemStack> collectDeathDrops() {
        List<ItemStack> drops = new ArrayList<>();
        for (int i = 0; i < handItems.size(); i++) {
            drops.add(handItems.get(i));
            handItems.set(i, ItemStack.f_41583_);
        }
        for (int i = 0; i < armorItems.size(); i++) {
            drops.add(armorItems.get(i));
            armorItems.set(i, ItemStack.f_41583_);
        }
        return drops;
    }

    // ----- items -----

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return slot.m_20743_() == EquipmentSlot.Type.HAND ? handItems.get(slot.m_20749_()) : armorItems.get(slot.m_20749_());
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) handItems.set(slot.m_20749_(), stack);
        else armorItems.set(slot.m_20749_(), stack);
    }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    /** getOffhandItem */
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    /** swing(hand, updateSelf) */
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        this.f_20911_ = true;
        this.f_20912_ = hand;
    }

    // ----- using items (eating) -----

    /** startUsingItem */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        this.f_20935_ = stack;
        this.f_20936_ = stack.m_41720_().m_8105_(stack);
        this.usedHand = hand;
    }

    /** isUsingItem */
    public boolean m_6117_() {
        return !f_20935_.m_41619_();
    }

    /** releaseUsingItem: the button was let go; the item's releaseUsing runs. */
    public void m_21253_() {
        if (m_6117_()) f_20935_.m_41720_().m_5551_(f_20935_, m_9236_(), this, f_20936_);
        m_5810_();
    }

    /** stopUsingItem */
    public void m_5810_() {
        this.f_20935_ = ItemStack.f_41583_;
        this.f_20936_ = 0;
    }

    /** completeUsingItem: the item's finishUsingItem result goes into the hand. */
    protected void m_8095_() {
        if (!m_6117_()) return;
        ItemStack result = f_20935_.m_41671_(m_9236_(), this);
        m_21008_(usedHand, result);
        m_5810_();
    }

    /** Counts the use down each tick; the use finishes when it runs out (or stops when the item left the hand). */
    private void updateUsingItem() {
        if (!m_6117_()) return;
        if (m_21120_(usedHand) != f_20935_) {
            m_5810_();
            return;
        }
        if (--f_20936_ <= 0) m_8095_();
    }

    // ----- effects -----

    /** addEffect */
    public boolean m_7292_(MobEffectInstance effect) {
        return m_147207_(effect, null);
    }

    /** addEffect(effect, source) */
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        MobEffectInstance current = activeEffects.get(effect.m_19544_());
        if (current == null) {
            activeEffects.put(effect.m_19544_(), new MobEffectInstance(effect));
            return true;
        }
        return current.m_19558_(effect);
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    /** getEffect */
    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    /** removeEffect */
    public boolean m_21195_(MobEffect effect) {
        return activeEffects.remove(effect) != null;
    }

    /** getActiveEffects */
    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    /** tickEffects: counts every effect down and drops the finished ones. */
    protected void m_21217_() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().m_19552_()) it.remove();
        }
    }

    // ----- ticking -----

    /**
     * tick: posts LivingEvent.LivingTickEvent first (a cancelled event skips the tick, as Forge does),
     * then the entity tick (old position, tick count, movement), effects and the AI step.
     */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        this.f_20884_ = f_20883_;
        this.f_20886_ = f_20885_;
        super.m_8119_();
        m_21217_();
        if (!m_9236_().m_5776_()) updateUsingItem();
        m_8107_();
        if (f_20916_ > 0) f_20916_--;
    }

    /** aiStep: the stand-in does the living entity's own work here (mobs move towards their targets). */
    public void m_8107_() {
    }

    @Override
    protected boolean usesGravity() {
        return true;
    }

    // ----- saving -----

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
    }
}
