// Stand-in for Minecraft 1.20.1's BlockBehaviour and its Properties (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties f_60439_;

    protected BlockBehaviour(Properties properties) {
        this.f_60439_ = properties;
    }

    /** Stand-in: this block's properties. */
    public Properties standInProperties() {
        return f_60439_;
    }

    /** getRenderShape */
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** use: a player right-clicks the block (the host calls it when no handler took the click). */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** onPlace */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
    }

    /** onRemove */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
    }

    public static class Properties {
        private float destroyTime;
        private float explosionResistance;
        private boolean hasCollision = true;
        private boolean canOcclude = true;
        private boolean isAir;
        private boolean replaceable;
        private boolean liquid;
        private boolean fullSolid = true;
        private boolean requiresCorrectTool;
        private boolean randomTicks;
        private ToIntFunction<BlockState> lightEmission = state -> 0;
        private SoundType soundType = SoundType.f_56742_;
        private MapColor mapColor = MapColor.f_283808_;

        protected Properties() {
        }

        /** of */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** copy */
        public static Properties m_60926_(BlockBehaviour block) {
            Properties source = block.f_60439_;
            Properties copy = new Properties();
            copy.destroyTime = source.destroyTime;
            copy.explosionResistance = source.explosionResistance;
            copy.hasCollision = source.hasCollision;
            copy.canOcclude = source.canOcclude;
            copy.isAir = source.isAir;
            copy.replaceable = source.replaceable;
            copy.liquid = source.liquid;
            copy.fullSolid = source.fullSolid;
            copy.requiresCorrectTool = source.requiresCorrectTool;
            copy.randomTicks = source.randomTicks;
            copy.lightEmission = source.lightEmission;
            copy.soundType = source.soundType;
            copy.mapColor = source.mapColor;
            return copy;
        }

        /** strength(destroyTime, explosionResistance) */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        /** strength(both) */
        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        /** instabreak */
        public Properties m_60966_() {
            return m_60913_(0.0F, 0.0F);
        }

        /** noCollission */
        public Properties m_60910_() {
            this.hasCollision = false;
            this.canOcclude = false;
            this.fullSolid = false;
            return this;
        }

        /** noOcclusion */
        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        /** air */
        public Properties m_60996_() {
            this.isAir = true;
            return this;
        }

        /** replaceable */
        public Properties m_280170_() {
            this.replaceable = true;
            return this;
        }

        /** liquid */
        public Properties m_278788_() {
            this.liquid = true;
            return this;
        }

        /** requiresCorrectToolForDrops */
        public Properties m_60999_() {
            this.requiresCorrectTool = true;
            return this;
        }

        /** randomTicks */
        public Properties m_60977_() {
            this.randomTicks = true;
            return this;
        }

        /** lightLevel */
        public Properties m_60953_(ToIntFunction<BlockState> light) {
            this.lightEmission = light;
            return this;
        }

        /** sound */
        public Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        /** mapColor */
        public Properties m_284180_(MapColor color) {
            this.mapColor = color;
            return this;
        }

        /** noLootTable */
        public Properties m_222994_() {
            // The properties come back unchanged; Minecraft's noLootTable sets the block's loot
            // table to the empty one, so the block drops nothing.
            return this;
        }

        /** Stand-in: the block is not a full solid cube (lanterns, chests, slabs...). */
        public Properties standInNotFull() {
            this.fullSolid = false;
            return this;
        }

        public float standInDestroyTime() {
            return destroyTime;
        }

        public float standInExplosionResistance() {
            return explosionResistance;
        }

        public boolean standInHasCollision() {
            return hasCollision && !isAir;
        }

        public boolean standInIsAir() {
            return isAir;
        }

        public boolean standInReplaceable() {
            return replaceable || isAir;
        }

        public boolean standInIsLiquid() {
            return liquid;
        }

        public boolean standInIsFullSolid() {
            return fullSolid && hasCollision && !isAir && !liquid;
        }

        public boolean standInCanOcclude() {
            return canOcclude;
        }

        public boolean standInRequiresCorrectTool() {
            return requiresCorrectTool;
        }

        public int standInLight(BlockState state) {
            return lightEmission.applyAsInt(state);
        }

        public SoundType standInSoundType() {
            return soundType;
        }

        public MapColor standInMapColor() {
            return mapColor;
        }
    }
}
