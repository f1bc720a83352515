/*
 * An item bound to one Kwami type that opens a Kwagatama menu through KwamiBondNetwork, and it
 * does that work only on a server-side player. Using it in the air opens the menu directly. Using
 * it on an entity first requires the target to be in the KWAMIS tag and to normalize to the same
 * type, and then opens the menu with an extra true argument. On the client, both paths return a
 * success result without doing any work.
 */
package com.beldebex.kwagatama;

import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.registry.BeldeBexTags;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class KwagatamaItem extends Item {
    /**
     * This is stored as given, and comparisons normalize it first, so any ids that normalize to
     * the same value count as a match.
     */
    private final ResourceLocation kwamiType;

    public KwagatamaItem(Properties properties, ResourceLocation kwamiType) {
        super(properties);
        this.kwamiType = kwamiType;
    }

    public ResourceLocation kwamiType() {
        return kwamiType;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Untagged entities return PASS, so this item takes no action on them.
        if (!target.m_6095_().m_204039_(BeldeBexTags.KWAMIS)) return InteractionResult.PASS;
        if (player.m_9236_().m_5776_()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        ResourceLocation targetType = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // A missing registry key or a normalized type mismatch both send the wrong-kwami message
        // and consume the interaction without opening a menu.
        if (targetType == null || !KwamiBond.normalizeKwamiType(targetType).equals(KwamiBond.normalizeKwamiType(kwamiType))) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.wrong_kwami"));
            return InteractionResult.CONSUME;
        }
        // The stack's hover name is passed as a string, so a renamed Kwagatama hands its custom
        // name to the menu.
        KwamiBondNetwork.openKwagatamaMenu(serverPlayer, kwamiType, stack.m_41786_().getString(), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            KwamiBondNetwork.openKwagatamaMenu(serverPlayer, kwamiType, stack.m_41786_().getString());
        }
        // The returned holder keeps the same stack, with a result chosen by whether the level is
        // client-side.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }
}
