// Stand-in for Nastya's Miracle Stones' entity registry (kwamis, their variants and the emotion mobs; registered when this class loads).
package net.mcreator.nastyasmiraclestonesmod.init;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.nastyasmiraclestonesmod.entity.EmotionEntity;
import net.mcreator.nastyasmiraclestonesmod.entity.KwamiEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Each kwami, variant and emotion type is registered through one of two helpers. kwami() also
 * files its entry in KWAMIS under the same path, so kwamis() lists bases and variants in
 * declaration order but never the five emotion types.
 */
public class NastyasMiracleStonesModModEntities {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "nastyas_miracle_stones_mod");
    /**
     * This map must stay above the kwami fields. Static initializers run in textual order, so a
     * kwami(...) call placed before this line would put into a null map.
     */
    private static final Map<String, RegistryObject<EntityType<KwamiEntity>>> KWAMIS = new LinkedHashMap<>();

    public static final RegistryObject<EntityType<KwamiEntity>> TIKKI = kwami("tikki");
    public static final RegistryObject<EntityType<KwamiEntity>> PLAGG = kwami("plagg");
    public static final RegistryObject<EntityType<KwamiEntity>> NOOROO = kwami("nooroo");
    public static final RegistryObject<EntityType<KwamiEntity>> DUUSU = kwami("duusu");
    public static final RegistryObject<EntityType<KwamiEntity>> TRIXX = kwami("trixx");
    public static final RegistryObject<EntityType<KwamiEntity>> POLLEN = kwami("pollen");
    public static final RegistryObject<EntityType<KwamiEntity>> WAYZZ = kwami("wayzz");
    public static final RegistryObject<EntityType<KwamiEntity>> LUUNA = kwami("luuna");
    public static final RegistryObject<EntityType<KwamiEntity>> MEI_SHI = kwami("mei_shi");
    public static final RegistryObject<EntityType<KwamiEntity>> CROAAK = kwami("croaak");
    public static final RegistryObject<EntityType<KwamiEntity>> SASS = kwami("sass");

    // Variants (sad, cosmo, revealed, ...) that kwami_plus folds onto their base kwami.
    public static final RegistryObject<EntityType<KwamiEntity>> TIKKI_SAD = kwami("tikki_sad");
    public static final RegistryObject<EntityType<KwamiEntity>> COSMO_TIKKI = kwami("cosmo_tikki");
    public static final RegistryObject<EntityType<KwamiEntity>> COSMO_TIKKY = kwami("cosmo_tikky");
    public static final RegistryObject<EntityType<KwamiEntity>> REVEALED_TIKKI = kwami("revealed_tikki");
    public static final RegistryObject<EntityType<KwamiEntity>> PLAGG_SAD = kwami("plagg_sad");
    public static final RegistryObject<EntityType<KwamiEntity>> ASTRO_PLAGG = kwami("astro_plagg");
    public static final RegistryObject<EntityType<KwamiEntity>> REVEALED_PLAGG = kwami("revealed_plagg");
    public static final RegistryObject<EntityType<KwamiEntity>> NOOROO_SAD = kwami("nooroo_sad");
    public static final RegistryObject<EntityType<KwamiEntity>> COSMO_NOOROO = kwami("cosmo_nooroo");
    public static final RegistryObject<EntityType<KwamiEntity>> REVEALED_NOOROO = kwami("revealed_nooroo");
    public static final RegistryObject<EntityType<KwamiEntity>> DUUSU_SAD = kwami("duusu_sad");
    public static final RegistryObject<EntityType<KwamiEntity>> COSMO_DUUSU = kwami("cosmo_duusu");
    public static final RegistryObject<EntityType<KwamiEntity>> REVEALED_DUUSU = kwami("revealed_duusu");
    public static final RegistryObject<EntityType<KwamiEntity>> SAD_POLLEN = kwami("sad_pollen");
    public static final RegistryObject<EntityType<KwamiEntity>> COSMO_POLLEN = kwami("cosmo_pollen");
    public static final RegistryObject<EntityType<KwamiEntity>> REVEALED_POLLEN = kwami("revealed_pollen");
    public static final RegistryObject<EntityType<KwamiEntity>> SAD_TRIXX = kwami("sad_trixx");
    public static final RegistryObject<EntityType<KwamiEntity>> UNI_TRIXX = kwami("uni_trixx");
    public static final RegistryObject<EntityType<KwamiEntity>> REVEALED_TRIXX = kwami("revealed_trixx");
    public static final RegistryObject<EntityType<KwamiEntity>> WAYZZ_SAD = kwami("wayzz_sad");
    public static final RegistryObject<EntityType<KwamiEntity>> GALA_WAYZZ = kwami("gala_wayzz");
    public static final RegistryObject<EntityType<KwamiEntity>> REVEALED_WAYZZ = kwami("revealed_wayzz");
    public static final RegistryObject<EntityType<KwamiEntity>> LUUNA_SAD = kwami("luuna_sad");
    public static final RegistryObject<EntityType<KwamiEntity>> SAD_MEI_SHI = kwami("sad_mei_shi");
    public static final RegistryObject<EntityType<KwamiEntity>> CROAAK_SAD = kwami("croaak_sad");
    public static final RegistryObject<EntityType<KwamiEntity>> SASS_SAD = kwami("sass_sad");

    public static final RegistryObject<EntityType<EmotionEntity>> SADNESS = emotion("sadness");
    public static final RegistryObject<EntityType<EmotionEntity>> RAGE = emotion("rage");
    public static final RegistryObject<EntityType<EmotionEntity>> HAPPINESS = emotion("happiness");
    public static final RegistryObject<EntityType<EmotionEntity>> EUPHORIA = emotion("euphoria");
    public static final RegistryObject<EntityType<EmotionEntity>> ANGER = emotion("anger");

    static {
        REGISTRY.fillNow();
    }

    private static RegistryObject<EntityType<KwamiEntity>> kwami(String id) {
        RegistryObject<EntityType<KwamiEntity>> object = REGISTRY.register(id,
                () -> EntityType.Builder.<KwamiEntity>m_20704_(KwamiEntity::new, MobCategory.CREATURE).m_20699_(0.4F, 0.6F).m_20712_(id));
        KWAMIS.put(id, object);
        return object;
    }

    private static RegistryObject<EntityType<EmotionEntity>> emotion(String id) {
        return REGISTRY.register(id,
                () -> EntityType.Builder.<EmotionEntity>m_20704_(EmotionEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20712_(id));
    }

    /** Stand-in helper: every kwami entity type (bases and variants) by registry path. */
    public static Map<String, RegistryObject<EntityType<KwamiEntity>>> kwamis() {
        return Collections.unmodifiableMap(KWAMIS);
    }
}
