// Stand-in for Minecraft 1.20.1's BlockEntity (plain stand-in: position, state, level, persistent data, capabilities, save/load).
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class BlockEntity extends CapabilityProvider<BlockEntity> {
    private final BlockEntityType<?> f_58855_;
    @Nullable
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;
    private BlockState f_58856_;
    @Nullable
    private CompoundTag customData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(BlockEntity.class);
        this.f_58855_ = type;
        this.f_58858_ = pos.m_7949_();
        this.f_58856_ = state;
        this.gatherCapabilities();
    }

    /** getType */
    public BlockEntityType<?> m_58903_() {
        return f_58855_;
    }

    /** getLevel */
    @Nullable
    public Level m_58904_() {
        return f_58857_;
    }

    /** setLevel */
    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    /** hasLevel */
    public boolean m_58898_() {
        return f_58857_ != null;
    }

    /** getBlockPos */
    public BlockPos m_58899_() {
        return f_58858_;
    }

    /** getBlockState */
    public BlockState m_58900_() {
        return f_58856_;
    }

    /** setBlockState */
    public void m_155250_(BlockState state) {
        this.f_58856_ = state;
    }

    /** setChanged */
    public void m_6596_() {
    }

    /** isRemoved */
    public boolean m_58901_() {
        return f_58859_;
    }

    /** setRemoved */
    public void m_7651_() {
        this.f_58859_ = true;
        this.invalidateCaps();
    }

    /** clearRemoved */
    public void m_6339_() {
        this.f_58859_ = false;
        this.reviveCaps();
    }

    /** triggerEvent: a block event (Level.blockEvent) reached this block entity. */
    public boolean m_7531_(int id, int param) {
        return false;
    }

    /** Forge: data kept with the block entity across saves ("ForgeData"). */
    public CompoundTag getPersistentData() {
        if (customData == null) {
            customData = new CompoundTag();
        }
        return customData;
    }

    /** load */
    public void m_142466_(CompoundTag tag) {
        if (tag.m_128441_("ForgeData")) {
            customData = tag.m_128469_("ForgeData");
        }
        if (tag.m_128441_("ForgeCaps")) {
            deserializeCaps(tag.m_128469_("ForgeCaps"));
        }
    }

    /** saveAdditional */
    protected void m_183515_(CompoundTag tag) {
        if (customData != null) {
            tag.m_128365_("ForgeData", customData.m_6426_());
        }
        CompoundTag caps = serializeCaps();
        if (caps != null && !caps.m_128456_()) {
            tag.m_128365_("ForgeCaps", caps);
        }
    }

    /** saveWithoutMetadata */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** saveWithFullMetadata: with the type id and the position. */
    public CompoundTag m_187480_() {
        CompoundTag tag = m_187482_();
        ResourceLocation id = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(f_58855_);
        // An unregistered type just leaves out the id here; Minecraft throws when the type has no
        // registry key.
        if (id != null) {
            tag.m_128359_("id", id.toString());
        }
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /** getUpdateTag */
    public CompoundTag m_5995_() {
        return new CompoundTag();
    }
}
