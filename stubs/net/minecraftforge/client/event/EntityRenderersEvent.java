// Stand-in for Forge 1.20.1's EntityRenderersEvent.RegisterRenderers (records the renderer providers; nothing renders).
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {}

    public static class RegisterRenderers extends EntityRenderersEvent {
        private static final Map<EntityType<?>, EntityRendererProvider<?>> ENTITY = new LinkedHashMap<>();
        private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> BLOCK_ENTITY = new LinkedHashMap<>();

        public RegisterRenderers() {}

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
            // The provider is only kept in this class's static map, which entityRenderers() reads
            // back. Forge instead passes it on to EntityRenderers.
            ENTITY.put(entityType, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
            // The provider is likewise only kept in the static map that blockEntityRenderers()
            // reads, not passed on to BlockEntityRenderers.
            BLOCK_ENTITY.put(type, provider);
        }

        /** Stand-in helper: entity renderer providers registered so far. */
        public static Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() { return Collections.unmodifiableMap(ENTITY); }

        /** Stand-in helper: block entity renderer providers registered so far. */
        public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers() { return Collections.unmodifiableMap(BLOCK_ENTITY); }
    }
}
