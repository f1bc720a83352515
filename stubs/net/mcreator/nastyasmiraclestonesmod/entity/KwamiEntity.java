// Stand-in for Nastya's Miracle Stones' kwami entities (one shared class: a tamable flying mob that records its animation).
package net.mcreator.nastyasmiraclestonesmod.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class KwamiEntity extends TamableAnimal {
    private String animation = "empty";
    private final List<String> animationHistory = new ArrayList<>();

    public KwamiEntity(EntityType<? extends KwamiEntity> type, Level level) {
        super(type, level);
    }

    /** Nastya's kwamis play a named animation ("fly", "empty", "eat", ...); the stand-in records it. */
    public void setAnimation(String animation) {
        this.animation = animation == null ? "empty" : animation;
        animationHistory.add(this.animation);
    }

    /** Stand-in helper: the animation last set. */
    public String getAnimation() {
        return animation;
    }

    /** Stand-in helper: every animation set on this kwami, in order. */
    public List<String> getAnimationHistory() {
        return Collections.unmodifiableList(animationHistory);
    }

    /** Kwamis fly. */
    @Override
    protected boolean usesGravity() {
        return false;
    }

    /** The kwami's own name ("Tikki", "Mei Shi", "Tikki Sad"), made from its registry id. */
    @Override
    protected Component m_5677_() {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(m_6095_());
        if (id == null || !"nastyas_miracle_stones_mod".equals(id.m_135827_())) {
            return super.m_5677_();
        }
        StringBuilder name = new StringBuilder();
        for (String word : id.m_135815_().split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.m_237113_(name.toString());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("NastyaAnimation", animation);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("NastyaAnimation")) {
            animation = tag.m_128461_("NastyaAnimation");
        }
    }
}
