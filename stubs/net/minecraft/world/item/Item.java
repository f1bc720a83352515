// Stand-in for Minecraft 1.20.1's Item (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.item;


import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final FoodProperties foodProperties;
    private final Rarity rarity;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.foodProperties = properties.foodProperties;
        this.rarity = properties.rarity;
    }

    /** asItem */
    @Override
    public Item m_5456_() {
        return this;
    }

    /** use: an edible item starts being eaten (see getUseDuration); others pass. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (m_41472_()) {
            // Passes false where Minecraft passes the food's always-edible flag, so nothing is
            // eaten on a full hunger bar.
            if (player.m_36391_(false)) {
                player.m_6672_(hand);
                return InteractionResultHolder.m_19096_(stack);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    /** getUseDuration: 32 ticks for food, 0 otherwise. */
    public int m_8105_(ItemStack stack) {
        // Minecraft uses 16 ticks for fast foods; this stub gives every food 32.
        return m_41472_() ? 32 : 0;
    }

    /** releaseUsing: letting go before the use finished does nothing by default. */
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
    }

    /** useOn */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** interactLivingEntity */
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** inventoryTick */
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    /** finishUsingItem: food is eaten (one of the stack is used). */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (m_41472_()) {
            // Adds only nutrition and saturation; Minecraft's eating also applies the food's
            // effects.
            if (entity instanceof Player player) player.m_36324_().m_38707_(foodProperties.m_38744_(), foodProperties.m_38745_());
            if (!(entity instanceof Player player && player.m_150110_().f_35937_)) stack.m_41774_(1);
        }
        return stack;
    }

    /** isFoil */
    public boolean m_5812_(ItemStack stack) {
        // Always false; Minecraft's default glints for enchanted stacks.
        return false;
    }

    /** getName(ItemStack) */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    /** getDescriptionId(ItemStack) */
    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    /** getDescriptionId: item.<namespace>.<path> of the registry id. */
    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
            descriptionId = id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** isEdible */
    public boolean m_41472_() {
        return foodProperties != null;
    }

    /** getRarity */
    public Rarity m_41460_(ItemStack stack) {
        // Minecraft raises the rarity of enchanted stacks; this returns the base rarity.
        return rarity;
    }

    /** byBlock */
    public static Item m_41439_(net.minecraft.world.level.block.Block block) {
        Item item = BlockItem.BY_BLOCK.get(block);
        return item == null ? Items.f_41852_ : item;
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? getClass().getSimpleName() : id.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        FoodProperties foodProperties;
        Rarity rarity = Rarity.COMMON;

        public Properties() {
        }

        /** stacksTo */
        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }

        /** food */
        public Properties m_41489_(FoodProperties food) {
            this.foodProperties = food;
            return this;
        }

        /** rarity */
        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        /** Forge: setNoRepair */
        public Properties setNoRepair() {
            // Ignored here; Forge's setNoRepair marks the item as not repairable.
            return this;
        }
    }
}
