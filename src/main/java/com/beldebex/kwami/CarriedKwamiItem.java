package com.beldebex.kwami;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A kwami held as an item. The stack keeps the kwami's entity type id and a copy of its persistent
 * data, so CarriedKwamiEvents can bring the same kwami back.
 */
public class CarriedKwamiItem extends Item {
    private static final String TYPE_KEY = "BeldeBexCarriedKwamiType";
    private static final String DATA_KEY = "BeldeBexCarriedKwamiData";

    public CarriedKwamiItem(Properties properties) {
        super(properties);
    }

    /**
     * Reads the live entity, so it must run before the kwami is discarded.
     */
    public static ItemStack create(LivingEntity kwami, Item item) {
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TYPE_KEY, ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_()).toString());
        tag.m_128365_(DATA_KEY, kwami.getPersistentData().m_6426_());
        return stack;
    }

    /**
     * Null when the stack holds no kwami or its type does not parse.
     */
    public static ResourceLocation kwamiType(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128441_(TYPE_KEY) ? null : ResourceLocation.m_135820_(tag.m_128461_(TYPE_KEY));
    }

    /**
     * Never null: a stack without saved data gives an empty tag.
     */
    public static CompoundTag storedKwamiData(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? new CompoundTag() : tag.m_128469_(DATA_KEY);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!level.m_5776_() && entity instanceof ServerPlayer player) {
            CarriedKwamiEvents.tickCarriedKwami(player, stack);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client always answers success; the server passes when no kwami came out.
        boolean released = player instanceof ServerPlayer serverPlayer && CarriedKwamiEvents.releaseHeldKwami(serverPlayer, stack);
        return released || level.m_5776_() ? InteractionResultHolder.m_19092_(stack, level.m_5776_()) : InteractionResultHolder.m_19098_(stack);
    }
}
