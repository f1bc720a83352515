// Stand-in for Minecraft 1.20.1's Player (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;


import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final FoodData foodData = new FoodData();
    private final GameProfile gameProfile;
    /** inventoryMenu */
    public final InventoryMenu f_36095_;
    /** containerMenu */
    public AbstractContainerMenu f_36096_;
    private List<ItemEntity> capturedDrops;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        // When the profile has no id, the game derives an offline UUID from the name; this stub
        // takes the id as it is.
        m_20084_(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.f_36095_ = new InventoryMenu(inventory, !level.m_5776_(), this);
        this.f_36096_ = f_36095_;
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
        this.f_20885_ = yRot;
        this.f_20883_ = yRot;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    /** getCooldowns */
    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    /** getFoodData */
    public FoodData m_36324_() {
        return foodData;
    }

    /** canEat */
    public boolean m_36391_(boolean canAlwaysEat) {
        return abilities.f_35934_ || canAlwaysEat || foodData.m_38721_() || abilities.f_35937_;
    }

    /** isSpectator */
    @Override
    public abstract boolean m_5833_();

    /** isCreative */
    public abstract boolean m_7500_();

    /** getName: the profile's name. */
    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    /** getDisplayName */
    @Override
    public Component m_5446_() {
        return m_8077_() ? m_7770_() : m_7755_();
    }

    @Override
    public float m_20192_() {
        return switch (m_20089_()) {
            case CROUCHING -> 1.27F;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case SLEEPING -> 0.2F;
            default -> 1.62F;
        };
    }

    // ----- items -----

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    /**
     * drop(stack, includeThrowerName): throws the stack in front of the player as an item entity
     * (pickup delay 40, thrower = this player) and adds it to the level; null for an empty stack.
     */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        return m_7197_(stack, false, includeThrowerName);
    }

    /** drop(stack, dropAround, includeThrowerName) */
    public ItemEntity m_7197_(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        double y = m_20188_() - 0.3D;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), y, m_20189_(), stack);
        item.m_32010_(40);
        if (includeThrowerName) item.m_32052_(m_20148_());
        if (dropAround) {
            double angle = m_9236_().f_46441_.m_188501_() * Math.PI * 2.0D;
            double speed = m_9236_().f_46441_.m_188501_() * 0.5D;
            item.m_20334_(-Math.sin(angle) * speed, 0.2D, Math.cos(angle) * speed);
        } else {
            float yaw = m_146908_() * ((float) Math.PI / 180F);
            float pitch = m_146909_() * ((float) Math.PI / 180F);
            // The game adds a small random spread to this forward throw; here the velocity follows
            // the look direction exactly.
            item.m_20334_(-Math.sin(yaw) * Math.cos(pitch) * 0.3D, -Math.sin(pitch) * 0.3D + 0.1D, Math.cos(yaw) * Math.cos(pitch) * 0.3D);
        }
        if (capturedDrops != null) capturedDrops.add(item);
        else m_9236_().m_7967_(item);
        return item;
    }

    /** Forge: captureDrops(list) — while set, dropped item entities are collected instead of added. */
    public List<ItemEntity> captureDrops(List<ItemEntity> list) {
        List<ItemEntity> old = capturedDrops;
        capturedDrops = list;
        return old;
    }

    /** take: the pickup animation; nothing to do in the stand-in. */
    public void m_7938_(Entity entity, int amount) {
    }

    /** closeContainer */
    public void m_6915_() {
        f_36096_ = f_36095_;
    }

    @Override
    protected List<ItemStack> collectDeathDrops() {
        // The game keeps the inventory when the keepInventory rule is on and destroys
        // vanishing-cursed items first; this stub takes everything.
        List<ItemStack> drops = new ArrayList<>(inventory.takeAllStandIn());
        return drops;
    }

    // ----- ticking -----

    /**
     * tick: TickEvent.PlayerTickEvent START, the living tick (LivingTickEvent, movement, effects,
     * inventory ticks, picking up touched items), the open menu's validity check, cooldowns, then END.
     */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        this.f_19794_ = m_5833_();
        super.m_8119_();
        if (!m_9236_().m_5776_() && f_36096_ != null && !f_36096_.m_6875_(this)) {
            m_6915_();
            f_36096_ = f_36095_;
        }
        // The game's tick also runs the food tick on the server, so in this stub hunger and
        // saturation never change over time.
        cooldowns.m_41518_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /** aiStep: inventory ticks and touching items lying within reach. */
    @Override
    public void m_8107_() {
        super.m_8107_();
        inventory.m_36068_();
        if (m_6084_() && !m_5833_() && !m_9236_().m_5776_()) {
            AABB reach = m_20191_().m_82377_(1.0D, 0.5D, 1.0D);
            // The game touches every entity in reach, such as experience orbs and arrows, and
            // widens the box over the vehicle when riding; here only item entities are touched.
            for (ItemEntity item : m_9236_().m_6443_(ItemEntity.class, reach, e -> !e.m_213877_())) {
                item.m_6123_(this);
            }
        }
    }

    /** Players are moved by their client, so the server stand-in applies no gravity to them. */
    @Override
    protected boolean usesGravity() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The game still lets damage sources that bypass invulnerability through; here an
        // invulnerable player takes no damage at all.
        if (abilities.f_35934_) return false;
        return super.m_6469_(source, amount);
    }

    // ----- saving -----

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Inventory")) inventory.m_36035_(tag.m_128437_("Inventory", 10));
        if (tag.m_128441_("SelectedItemSlot")) inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
    }
}
