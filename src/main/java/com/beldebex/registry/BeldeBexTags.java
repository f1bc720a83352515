/*
 * Declares three tag keys in the shared forge namespace, for entity types, items and blocks, so
 * membership is set by tag data rather than by code.
 */
package com.beldebex.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BeldeBexTags {
    public static final TagKey<EntityType<?>> KWAMIS = TagKey.m_203882_(
            Registries.f_256939_,
            new ResourceLocation("forge", "kwamis"));

    /**
     * The tag path is kwami_any_food, which differs from the field name, so tag data files must
     * use that path.
     */
    public static final TagKey<Item> KWAMI_FOODS = TagKey.m_203882_(
            Registries.f_256913_,
            new ResourceLocation("forge", "kwami_any_food"));

    public static final TagKey<Block> MIRACLE_BOXES = TagKey.m_203882_(
            Registries.f_256747_,
            new ResourceLocation("forge", "miracle_boxes"));

    private BeldeBexTags() {
    }
}
