// Stand-in for Minecraft 1.20.1's Display entities (plain stand-in: keeps the NBT it is given; draws nothing).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private CompoundTag transformation = new CompoundTag();

    public Display(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
    }

    /** Displays do not move by themselves. */
    @Override
    protected boolean movesByMotion() {
        return false;
    }

    /** Stand-in helper: the "transformation" compound last loaded. */
    public CompoundTag getTransformationStandIn() {
        return transformation;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Only the transformation compound is kept, copied undecoded; the game decodes it and also
        // loads the billboard, brightness, view range, shadow, glow and interpolation fields,
        // which this stub drops.
        if (tag.m_128441_("transformation") && tag.m_128423_("transformation") instanceof CompoundTag compound) {
            transformation = compound.m_6426_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("transformation", transformation.m_6426_());
    }

    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.f_41583_;
        private ItemDisplayContext itemTransform = ItemDisplayContext.NONE;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        /** getItemStack */
        public ItemStack m_269568_() {
            return item;
        }

        /** getItemTransform */
        public ItemDisplayContext m_269386_() {
            return itemTransform;
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
            super.m_7378_(tag);
            if (tag.m_128441_("item")) item = ItemStack.m_41712_(tag.m_128469_("item"));
            if (tag.m_128441_("item_display")) itemTransform = ItemDisplayContext.byName(tag.m_128461_("item_display"));
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
            super.m_7380_(tag);
            tag.m_128365_("item", item.m_41739_(new CompoundTag()));
            tag.m_128359_("item_display", itemTransform.m_7912_());
        }
    }
}
