/*
 * The item is bound to one kwami type and drives three interactions, with the server doing the
 * work and the client only returning SUCCESS early. Used on a block, it maps statue blocks to a
 * kwami type, tells the player about a mismatch, and on a match sends the memory lines and grants
 * the matching kwagatama unless one is already held. Used on an entity in the KWAMIS tag with the
 * same type, it toggles control through AncientKwamiControlEvents. Used in the air while the
 * player controls any kwami, it stops that control.
 */
package com.beldebex.ancient;

import com.beldebex.bond.KwamiBond;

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
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class AncientKwagatamaItem extends Item {
    /**
     * Stored in the form returned by KwamiBond.normalizeKwamiType, and it is the value that statue
     * types and entity registry keys are compared against with equals.
     */
    private final ResourceLocation kwamiType;

    public AncientKwagatamaItem(Properties properties, ResourceLocation kwamiType) {
        super(properties);
        this.kwamiType = KwamiBond.normalizeKwamiType(kwamiType);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // The clicked block is resolved to a kwami type by statueKwamiType, so any block that is
        // not one of the listed statues gives null and the use passes on.
        ResourceLocation statueKwamiType = statueKwamiType(context.m_43725_().m_8055_(context.m_8083_()).m_60734_());
        if (statueKwamiType == null) {
            return InteractionResult.PASS;
        }
        var player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        // The client returns SUCCESS before the type check, so messages, cooldown and the reward
        // all come from the server side only.
        if (context.m_43725_().m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (!statueKwamiType.equals(kwamiType)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.ancient.wrong_statue"));
            return InteractionResult.CONSUME;
        }

        // kwagatamaFor switches on the path alone, so the namespace plays no part; an unknown path
        // ends the use with CONSUME and no cooldown.
        Item rewardItem = kwagatamaFor(kwamiType);
        if (rewardItem == null) {
            return InteractionResult.CONSUME;
        }
        // The 20-tick cooldown and the two memory messages come before the duplicate check, so a
        // player who already holds the reward still sees the memory and waits out the cooldown.
        player.m_36335_().m_41524_(this, 20);
        player.m_213846_(Component.m_237115_("message.kwami_plus.ancient.statue_memory_intro"));
        player.m_213846_(Component.m_237115_(statueMemoryKey(kwamiType)));
        // While any slot holds the reward item, no second copy is granted and only the duplicate
        // message is sent.
        if (hasKwagatama(player, rewardItem)) {
            player.m_213846_(Component.m_237110_("message.kwami_plus.ancient.statue_duplicate", new ItemStack(rewardItem).m_41786_()));
            return InteractionResult.CONSUME;
        }

        ItemStack reward = new ItemStack(rewardItem);
        // If the inventory insert does not take the stack, it is passed to the player's drop call
        // instead.
        if (!player.m_150109_().m_36054_(reward)) {
            player.m_36176_(reward, false);
        }
        // The inventory insert empties the stack, so name a fresh one
        player.m_213846_(Component.m_237110_("message.kwami_plus.ancient.statue_reward", new ItemStack(rewardItem).m_41786_()));
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Entities outside the KWAMIS tag return PASS, leaving the interaction to other handlers.
        if (!target.m_6095_().m_204039_(com.beldebex.registry.BeldeBexTags.KWAMIS)) {
            return InteractionResult.PASS;
        }
        if (player.m_9236_().m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // A missing registry key is treated like a different kwami and gets the same wrong_kwami
        // message.
        ResourceLocation targetType = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (targetType == null || !KwamiBond.normalizeKwamiType(targetType).equals(kwamiType)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.ancient.wrong_kwami"));
            return InteractionResult.CONSUME;
        }

        AncientKwamiControlEvents.toggleControl(serverPlayer, target, kwamiType);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // This runs only on the server and only while the player controls some kwami; every other
        // case returns the stack through the second holder without stopping anything.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer && AncientKwamiControlEvents.isControllingAny(serverPlayer)) {
            AncientKwamiControlEvents.stopControl(serverPlayer);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    /**
     * Blocks are compared by identity with the registered statue blocks. The eleven matches all
     * use the fixed namespace from kwami, and any other block gives null.
     */
    private static ResourceLocation statueKwamiType(Block block) {
        if (block == com.beldebex.BeldeBex.TIKKI_STATUE.get()) return kwami("tikki");
        if (block == com.beldebex.BeldeBex.PLAGG_STATUE.get()) return kwami("plagg");
        if (block == com.beldebex.BeldeBex.NOOROO_STATUE.get()) return kwami("nooroo");
        if (block == com.beldebex.BeldeBex.DUUSU_STATUE.get()) return kwami("duusu");
        if (block == com.beldebex.BeldeBex.TRIXX_STATUE.get()) return kwami("trixx");
        if (block == com.beldebex.BeldeBex.POLLEN_STATUE.get()) return kwami("pollen");
        if (block == com.beldebex.BeldeBex.WAYZZ_STATUE.get()) return kwami("wayzz");
        if (block == com.beldebex.BeldeBex.LUUNA_STATUE.get()) return kwami("luuna");
        if (block == com.beldebex.BeldeBex.MEI_SHI_STATUE.get()) return kwami("mei_shi");
        if (block == com.beldebex.BeldeBex.CROAAK_STATUE.get()) return kwami("croaak");
        if (block == com.beldebex.BeldeBex.SASS_STATUE.get()) return kwami("sass");
        return null;
    }

    /**
     * The case labels are the same paths that statueKwamiType produces, so every statue type has a
     * reward.
     */
    private static Item kwagatamaFor(ResourceLocation kwamiType) {
        return switch (kwamiType.m_135815_()) {
            case "tikki" -> com.beldebex.BeldeBex.TIKKI_KWAGATAMA.get();
            case "plagg" -> com.beldebex.BeldeBex.PLAGG_KWAGATAMA.get();
            case "nooroo" -> com.beldebex.BeldeBex.NOOROO_KWAGATAMA.get();
            case "duusu" -> com.beldebex.BeldeBex.DUUSU_KWAGATAMA.get();
            case "trixx" -> com.beldebex.BeldeBex.TRIXX_KWAGATAMA.get();
            case "pollen" -> com.beldebex.BeldeBex.POLLEN_KWAGATAMA.get();
            case "wayzz" -> com.beldebex.BeldeBex.WAYZZ_KWAGATAMA.get();
            case "luuna" -> com.beldebex.BeldeBex.LUUNA_KWAGATAMA.get();
            case "mei_shi" -> com.beldebex.BeldeBex.MEI_SHI_KWAGATAMA.get();
            case "croaak" -> com.beldebex.BeldeBex.CROAAK_KWAGATAMA.get();
            case "sass" -> com.beldebex.BeldeBex.SASS_KWAGATAMA.get();
            default -> null;
        };
    }

    private static boolean hasKwagatama(Player player, Item rewardItem) {
        // Scans every index from 0 up to the inventory's reported size and stops at the first slot
        // holding the item.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_150930_(rewardItem)) {
                return true;
            }
        }
        return false;
    }

    private static String statueMemoryKey(ResourceLocation kwamiType) {
        // For example, a type with path "tikki" gives
        // "message.kwami_plus.ancient.statue_memory.tikki".
        return "message.kwami_plus.ancient.statue_memory." + kwamiType.m_135815_();
    }

    private static ResourceLocation kwami(String path) {
        return new ResourceLocation("nastyas_miracle_stones_mod", path);
    }
}
