// Stand-in for Minecraft 1.20.1's EntityType (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.entity;


import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    // Vanilla types the mod names. Simple creatures stand in for the animals (no vanilla AI).
    public static final EntityType<ItemEntity> f_20461_ = register("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<FallingBlockEntity> f_20450_ = register("falling_block", Builder.<FallingBlockEntity>m_20704_(FallingBlockEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    public static final EntityType<Display.ItemDisplay> f_268643_ = register("item_display", Builder.<Display.ItemDisplay>m_20704_(Display.ItemDisplay::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<Player> f_20532_ = register("player", Builder.<Player>m_20710_(MobCategory.MISC).m_20699_(0.6F, 1.8F));
    public static final EntityType<VanillaCreature> f_20452_ = creature("fox", 0.6F, 0.7F, false);
    public static final EntityType<VanillaCreature> f_20517_ = creature("rabbit", 0.4F, 0.5F, false);
    public static final EntityType<VanillaCreature> f_20520_ = creature("sheep", 0.9F, 1.3F, false);
    public static final EntityType<VanillaCreature> f_20529_ = creature("parrot", 0.5F, 0.9F, true);
    public static final EntityType<VanillaCreature> f_20555_ = creature("chicken", 0.4F, 0.7F, false);
    public static final EntityType<VanillaCreature> f_20558_ = creature("cow", 0.9F, 1.4F, false);
    public static final EntityType<VanillaCreature> f_217012_ = creature("frog", 0.5F, 0.5F, false);
    public static final EntityType<VanillaCreature> f_217014_ = creature("allay", 0.35F, 0.6F, true);
    public static final EntityType<VanillaCreature> f_20510_ = creature("pig", 0.9F, 0.9F, false);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final boolean fireImmune;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.fireImmune = fireImmune;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(name);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    private static EntityType<VanillaCreature> creature(String name, float width, float height, boolean flying) {
        return register(name, Builder.<VanillaCreature>m_20704_((type, level) -> new VanillaCreature(type, level, flying), MobCategory.CREATURE).m_20699_(width, height));
    }

    /** create: a new entity of this type in the level (not yet added to it). */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    /** is(TagKey): membership from data/<ns>/tags/entity_types/<name>.json. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return id != null && TagLoader.contains("entity_types", tag.f_203868_(), id);
    }

    /** getWidth */
    public float m_20678_() {
        return width;
    }

    /** getHeight */
    public float m_20679_() {
        return height;
    }

    /** getDescriptionId: entity.<namespace>.<path> of the registry id. */
    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(this);
            // A type with no registry id gives entity.unregistered in this stub, unlike Minecraft,
            // whose description id then ends in unregistered_sadface.
            descriptionId = id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** getDescription */
    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return id == null ? "EntityType[unregistered]" : id.toString();
    }

    public interface EntityFactory<T extends Entity> {
        /** create */
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** createNothing */
        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) {
            return new Builder<>(null, category);
        }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** build */
        public EntityType<T> m_20712_(String name) {
            // The name argument is ignored in this stub, whereas Minecraft's build uses it to look
            // up the entity's data-fixer type.
            return new EntityType<>(factory, category, width, height, fireImmune);
        }
    }

    /** Stand-in creature for the vanilla animals the mod spawns as visuals: a mob with no AI of its own. */
    public static class VanillaCreature extends PathfinderMob {
        private final boolean flying;

        public VanillaCreature(EntityType<? extends PathfinderMob> type, Level level, boolean flying) {
            super(type, level);
            this.flying = flying;
        }

        /** Whether this creature flies (no gravity of its own). */
        public boolean isFlyingCreature() {
            return flying;
        }

        @Override
        protected boolean usesGravity() {
            return !flying;
        }
    }
}
