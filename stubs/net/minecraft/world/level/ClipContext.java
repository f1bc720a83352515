// Stand-in for Minecraft 1.20.1's ClipContext (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    @Nullable
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    /** getFrom */
    public Vec3 m_45702_() {
        return from;
    }

    /** getTo */
    public Vec3 m_45693_() {
        return to;
    }

    @Nullable
    public Entity standInEntity() {
        return entity;
    }

    /** Stand-in: whether the ray stops in this block under this context's block and fluid modes. */
    public boolean standInBlocks(BlockGetter level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        boolean fluidBlock = !state.m_60819_().m_76178_();
        if (fluidBlock) {
            // Every fluid mode but NONE stops at any fluid here, whereas the game's SOURCE_ONLY
            // stops only at source blocks and WATER only at water.
            return fluid != Fluid.NONE;
        }
        return switch (block) {
            case COLLIDER -> state.m_60734_().standInHasCollision();
            // OUTLINE and VISUAL stop at any non-air block, not only where the game's outline or
            // visual shape is non-empty.
            case OUTLINE, VISUAL -> true;
            case FALLDAMAGE_RESETTING -> state.m_60734_().standInHasCollision();
        };
    }

    static Direction standInNearest(double dx, double dy, double dz) {
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (ax == 0 && ay == 0 && az == 0) {
            return Direction.UP;
        }
        if (ax >= ay && ax >= az) {
            return dx > 0 ? Direction.EAST : Direction.WEST;
        }
        if (ay >= az) {
            return dy > 0 ? Direction.UP : Direction.DOWN;
        }
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
