// Stand-in for Minecraft 1.20.1's BlockEntityRendererProvider (plain: a factory taking a context).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(Context context);

    class Context {
        public Context() {
        }
    }
}
