package com.beldebex.box;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondNetwork;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The static members are registered on the Forge event bus under the kwami_plus mod id.
 */
@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

    @FunctionalInterface
    private interface StackOwnerUpdater {
        boolean update(ItemStack stack);
    }

    /**
     * The kwami type path is the key for every per-kwami switch in this class.
     */
    private record KwamiMapping(
            Supplier<? extends Item> item,
            Supplier<? extends EntityType<?>> entityType,
            ResourceLocation kwamiType,
            boolean boxCompatible,
            List<Supplier<? extends Item>> fallbackFoods
    ) {
        private boolean matchesActive(ItemStack stack) {
            return stack.m_150930_(this.item.get());
        }

        private ItemStack activeBoxStack(ItemStack  source) {
            ItemStack active = new ItemStack(this.item.get());
            // Starts from the source's tag, or from an empty tag when the source has none.
            CompoundTag tag = source.m_41782_() ? source.m_41783_().m_6426_() : new CompoundTag();
            rememberSourceMiraculous(tag, source);
            ensureMiraculousIdentity(tag);
            // A tag is attached only if something was written, so a source with no data yields a
            // tagless stack.
            if (!tag.m_128431_().isEmpty()) {
                active.m_41751_(tag);
            }
            // The count is forced to 1, whatever the source stack held.
            active.m_41764_(1);
            return active;
        }

        private ItemStack curioStack(ItemStack  source, ServerPlayer player) {
            ItemStack wearable = new ItemStack(curioItem(source, player));
            CompoundTag tag = source.m_41782_() ? source.m_41783_().m_6426_() : new CompoundTag();
            // The identity is remembered from the new wearable stack here, whereas activeBoxStack
            // remembers it from the source.
            rememberSourceMiraculous(tag, wearable);
            ensureMiraculousIdentity(tag);
            if (!tag.m_128431_().isEmpty()) {
                wearable.m_41751_(tag);
            }
            wearable.m_41764_(1);
            return wearable;
        }

        private Item curioItem(ItemStack source, ServerPlayer player) {
            // Order of lookup: the item saved on the stack, then the stack's own camo preference,
            // then the player's current preference, then the default for the kwami type.
            Item savedItem = sourceMiraculousItem(source, this);
            if (savedItem != null) {
                return savedItem;
            }
            // A blank saved preference, or a stack with no tag, falls through to the player's
            // current preference.
            String camo = source.m_41782_() ? source.m_41783_().m_128461_("BeldeBexMiraculousCamoPref") : "";
            if (camo.isBlank()) {
                camo = currentCamoPreference(player, this.kwamiType.m_135815_());
            }
            Item preferred = itemForCamoPreference(this.kwamiType.m_135815_(), camo);
            // A null result means the preference names no known item, so the default is used.
            if (preferred != null) {
                return preferred;
            }
            return defaultCurioItem();
        }

        private Item defaultCurioItem() {
            return switch (this.kwamiType.m_135815_()) {
                case "tikki" -> NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get();
                case "plagg" -> NastyasMiracleStonesModModItems.BLACK_RING.get();
                case "nooroo" -> NastyasMiracleStonesModModItems.BUTTERFLY_MIRACULOUS_MARINETTE.get();
                case "duusu" -> NastyasMiracleStonesModModItems.PEACOCK_MIRACULOUS_CAMO.get();
                case "trixx" -> NastyasMiracleStonesModModItems.FOX_MIRACULOUS_ORANGE.get();
                case "pollen" -> NastyasMiracleStonesModModItems.MIRACULOUS_BEE_CAMO.get();
                case "wayzz" -> NastyasMiracleStonesModModItems.TURTLE_MIRACULOUS_CAMO.get();
                case "luuna" -> NastyasMiracleStonesModModItems.WOLF_MIRACULOUS_BLUE.get();
                case "mei_shi" -> NastyasMiracleStonesModModItems.SPIRIT_MIRACULOUS_CAMO.get();
                case "croaak" -> NastyasMiracleStonesModModItems.TOAD_CAMO.get();
                case "sass" -> NastyasMiracleStonesModModItems.SNAKE_BRACELET.get();
                // Unknown kwami types wear the mapping's own active item.
                default -> this.item.get();
            };
        }

        /**
         * Types without a classic box slot return -1, currently luuna, mei_shi and croaak.
         */
        private int classicBoxSlot() {
            return switch (this.kwamiType.m_135815_()) {
                case "tikki" -> 0;
                case "plagg" -> 1;
                case "nooroo" -> 2;
                case "trixx" -> 3;
                case "pollen" -> 4;
                case "wayzz" -> 5;
                case "duusu" -> 6;
                case "sass" -> 7;
                default -> -1;
            };
        }

        private boolean matches(ItemStack stack) {
            // The active box item always matches, in any namespace.
            if (matchesActive(stack)) {
                return true;
            }
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            // Apart from the active item, only items from the nastyas_miracle_stones_mod namespace
            // can match. Paths are compared verbatim, spellings included, so they must equal the
            // registered ids exactly.
            if (itemId == null || !"nastyas_miracle_stones_mod".equals(itemId.m_135827_())) {
                return false;
            }
            String path = itemId.m_135815_();
            return switch (this.kwamiType.m_135815_()) {
                case "tikki" -> path.startsWith("ladybug_miraculous_") || path.equals("blackearrings")
                        || path.equals("white_earrings") || path.equals("orange_earings") || path.equals("red_earrings")
                        || path.equals("yellow_errings") || path.equals("green_earrings") || path.equals("cyan_earrings")
                        || path.equals("blue_earrings") || path.equals("purple_earrings");
                case "plagg" -> path.startsWith("cat_miraculous_") || path.equals("silver_ring") || path.equals("black_ring")
                        || path.equals("red_ring") || path.equals("orange_ring") || path.equals("yellow_ring")
                        || path.equals("green_ring") || path.equals("balance_ring") || path.equals("blue_ring")
                        || path.equals("purple_ring");
                case "nooroo" -> path.equals("active_butterfly_miraculous") || path.startsWith("butterfly_miraculous_");
                case "duusu" -> path.equals("active_peacock_miraculous") || path.equals("peacock_miraculous_camo")
                        || path.equals("peacockbrooch");
                case "trixx" -> path.equals("active_fox_miraculous") || path.startsWith("fox_miraculous_")
                        || path.endsWith("_fox_pendant");
                case "pollen" -> path.equals("active_bee_miraculous") || path.equals("miraculous_bee_camo");
                case "wayzz" -> path.equals("active_turtle_miraculous") || path.equals("turtle_miraculous_camo");
                case "luuna" -> path.startsWith("wolf_miraculous_");
                case "mei_shi" -> path.equals("spirit_miraculous") || path.equals("spirit_miraculous_camo");
                case "croaak" -> path.equals("active_toad_miraculous") || path.equals("toad_camo");
                case "sass" -> path.equals("active_snake_miraculous") || path.equals("snake_bracelet")
                        || path.equals("snake_miraculous_camo");
                default -> false;
            };
        }
    }

    private record FoodChest(BlockPos pos) {
    }

    private record HeldMiraculous(InteractionHand hand, ItemStack stack, KwamiMapping mapping) {
    }

    // Saved camo preference first, otherwise the camo implied by the item id.
    private static String camoPreferenceForStack(ItemStack stack) {
        // An empty stack has no preference, whatever its item.
        if (stack.m_41619_()) {
            return "";
        }
        if (stack.m_41782_()) {
            String saved = stack.m_41783_().m_128461_("BeldeBexMiraculousCamoPref");
            if (!saved.isBlank()) {
                return saved;
            }
        }
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId == null || !"nastyas_miracle_stones_mod".equals(itemId.m_135827_())) {
            return "";
        }
        return switch (itemId.m_135815_()) {
            case "blackearrings", "ladybug_miraculous_black" -> "black";
            case "white_earrings", "ladybug_miraculous_white" -> "white";
            case "orange_earings", "ladybug_miraculous_orange" -> "orange";
            case "red_earrings", "ladybug_miraculous_red" -> "red";
            case "yellow_errings", "ladybug_miraculous_yellow" -> "yellow";
            case "green_earrings", "ladybug_miraculous_green" -> "green";
            case "cyan_earrings", "ladybug_miraculous_cyan" -> "cyan";
            case "blue_earrings", "ladybug_miraculous_blue" -> "blue";
            case "purple_earrings", "ladybug_miraculous_purple" -> "purple";
            case "ladybug_miraculous_pink" -> "pink";
            case "ladybug_miraculous_l_blue" -> "l_blue";
            case "ladybug_miraculous_multi_colored" -> "multi_colored";
            case "ladybug_miraculous_felix" -> "felix";
            case "ladybug_miraculous_lime" -> "lime";
            case "ladybug_miraculous_dark_red" -> "dark_red";
            case "silver_ring" -> "white";
            case "black_ring", "cat_miraculous_black" -> "black";
            case "red_ring", "cat_miraculous_red" -> "red";
            case "orange_ring", "cat_miraculous_orange" -> "orange";
            case "yellow_ring", "cat_miraculous_yellow" -> "yellow";
            case "green_ring", "cat_miraculous_green" -> "green";
            case "balance_ring" -> "balance";
            case "blue_ring", "cat_miraculous_blue" -> "blue";
            case "purple_ring", "cat_miraculous_purple" -> "purple";
            case "cat_miraculous_white" -> "white";
            case "cat_miraculous_pink" -> "pink";
            case "cat_miraculous_magenta" -> "magenta";
            case "cat_miraculous_emo" -> "emo";
            case "cat_miraculous_gray" -> "gray";
            case "cat_miraculous_felix" -> "felix";
            case "cat_miraculous_lavander" -> "lavander";
            case "cat_miraculous_luka" -> "luka";
            case "butterfly_miraculous_gabriel" -> "gabriel";
            case "butterfly_miraculous_marinette" -> "marinete";
            case "butterfly_miraculous_white" -> "white";
            case "butterfly_miraculous_red" -> "red";
            case "butterfly_miraculous_felix" -> "felix";
            case "butterfly_miraculous_chloe" -> "chloe";
            case "butterfly_miraculous_green" -> "green";
            case "butterfly_miraculous_blue" -> "blue";
            case "butterfly_miraculous_alucard" -> "alucard";
            case "butterfly_miraculous_cyan" -> "cyan";
            case "butterfly_miraculous_lavander" -> "lavander";
            case "butterfly_miraculous_pink" -> "pink";
            case "fox_miraculous_orange" -> "orange";
            case "fox_miraculous_pink" -> "pink";
            case "fox_miraculous_white" -> "white";
            case "fox_miraculous_silver" -> "silver";
            case "fox_miraculous_yellow" -> "yellow";
            case "fox_miraculous_red" -> "red";
            case "fox_miraculous_green" -> "green";
            case "fox_miraculous_light_blue" -> "light_blue";
            case "fox_miraculous_blue" -> "blue";
            case "fox_miraculous_purple" -> "purple";
            case "fox_miraculous_lavander" -> "lavander";
            case "fox_miraculous_felix" -> "felix";
            case "fox_miraculous_black" -> "black";
            case "miraculous_bee_camo" -> "classic";
            case "turtle_miraculous_camo" -> "classic";
            case "peacock_miraculous_camo" -> "nathalie";
            case "peacockbrooch" -> "gabriel";
            case "toad_camo" -> "classic";
            case "wolf_miraculous_white" -> "white";
            case "wolf_miraculous_blue" -> "classic";
            case "wolf_miraculous_black" -> "black";
            case "wolf_miraculous_red" -> "red";
            // The snake camo maps to a numeric string, which is resolved by
            // applySnakeCamoPreference.
            case "snake_miraculous_camo" -> "0";
            default -> "";
        };
    }

    private static void applySnakeCamoPreference(NastyasMiracleStonesModModVariables.PlayerVariables vars, String pref) {
        // A null or blank preference leaves both snake values unchanged.
        if (pref == null || pref.isBlank()) {
            return;
        }
        String value = normalizeCamoPreference(pref);
        double next = switch (value) {
            case "classic", "green" -> 0D;
            case "blue" -> 1D;
            case "black" -> 2D;
            case "red" -> 3D;
            case "orange" -> 4D;
            case "pink" -> 5D;
            case "light_blue", "l_blue" -> 6D;
            case "gray", "grey" -> 7D;
            case "chloe" -> 8D;
            case "gabriel", "gabe" -> 9D;
            case "felix" -> 10D;
            case "zoe" -> 11D;
            // Names outside the table fall back to a numeric parse. For example, "3" becomes 3.0,
            // and text that does not parse keeps the current snake_camo_pref.
            default -> parseSnakeCamoPreference(value, vars.snake_camo_pref);
        };
        // The camo preference and the active preference always receive the same value.
        vars.snake_camo_pref = next;
        vars.snake_active_pref = next;
    }

    private static double parseSnakeCamoPreference(String value, double fallback) {
        try {
            // parseSnakeCamoPreference("abc", 5.0) returns 5.0, and parseSnakeCamoPreference("7",
            // 5.0) returns 7.0.
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static void applyEquippedMiraculousVariables(ItemStack source, ResourceLocation kwamiType, ServerPlayer player, NastyasMiracleStonesModModVariables.PlayerVariables vars) {
        // A blank camo leaves each stored preference unchanged, and only the equipped flag is set.
        String camo = camoPreferenceForStack(source);
        switch (kwamiType.m_135815_()) {
            case "tikki" -> {
                vars.ladybug_miraculous_equiped = true;
                if (!camo.isBlank()) {
                    vars.ladybug_camo_pref = camo;
                }
            }
            case "plagg" -> {
                vars.cat_mirac_equiped = true;
                if (!camo.isBlank()) {
                    vars.cat_camo_pref = camo;
                }
            }
            case "nooroo" -> {
                vars.butterfly_miraculous_equiped = true;
                if (!camo.isBlank()) {
                    vars.butterfly_camo_pref = camo;
                }
            }
            case "trixx" -> {
                vars.fox_equiped = true;
                if (!camo.isBlank()) {
                    vars.fox_camo_pref = camo;
                }
            }
            case "pollen" -> {
                vars.bee_equiped = true;
                if (!camo.isBlank()) {
                    vars.bee_camo_pref = camo;
                }
            }
            case "wayzz" -> {
                vars.turtle_equiped = true;
                if (!camo.isBlank()) {
                    vars.turtle_camo_pref = camo;
                }
            }
            case "duusu" -> {
                vars.peacock_equiped = true;
                if (!camo.isBlank()) {
                    vars.peacock_camo_pref = camo;
                }
            }
            // Luuna sets no equipped flag here; only its camo preference is stored.
            case "luuna" -> {
                if (!camo.isBlank()) {
                    vars.wolf_camo_pref = camo;
                }
            }
            // Mei_shi sets its equipped flag but stores no camo preference.
            case "mei_shi" -> {
                vars.meishi_camo_equiped = true;
            }
            case "croaak" -> {
                vars.toad_mirac_equiped = true;
                if (!camo.isBlank()) {
                    vars.toad_camo_pref = camo;
                }
            }
            case "sass" -> {
                vars.snake_camo_equiped = true;
                applySnakeCamoPreference(vars, camo);
            }
            default -> {
            }
        }
        String mainMiraculous = mainMiraculousName(kwamiType);
        // An unnamed type leaves main_miraculous unchanged.
        if (!mainMiraculous.isBlank()) {
            vars.main_miraculous = mainMiraculous;
        }
        // Sync runs once, after every field has been written.
        vars.syncPlayerVariables(player);
    }

    private static void clearEquippedMiraculousVariables(ResourceLocation kwamiType, ServerPlayer player, NastyasMiracleStonesModModVariables.PlayerVariables vars) {
        switch (kwamiType.m_135815_()) {
            case "tikki" -> vars.ladybug_miraculous_equiped = false;
            case "plagg" -> vars.cat_mirac_equiped = false;
            case "nooroo" -> vars.butterfly_miraculous_equiped = false;
            case "trixx" -> vars.fox_equiped = false;
            // For these types, the active flag is cleared along with the equipped flag.
            case "pollen" -> {
                vars.bee_equiped = false;
                vars.bee_miraculous_active_equiped = false;
            }
            case "wayzz" -> {
                vars.turtle_equiped = false;
                vars.turtle_miraculous_active_equiped = false;
            }
            case "duusu" -> {
                vars.peacock_equiped = false;
                vars.peacock_active_equiped = false;
            }
            case "mei_shi" -> {
                vars.meishi_camo_equiped = false;
                vars.meishi_act = false;
            }
            case "croaak" -> vars.toad_mirac_equiped = false;
            case "sass" -> {
                vars.snake_camo_equiped = false;
                vars.snake_damage_equiped = false;
            }
            default -> {
            }
        }
        // main_miraculous is cleared only when it names this kwami, so another miraculous that is
        // still main is left alone.
        if (mainMiraculousMatches(vars.main_miraculous, kwamiType)) {
            vars.main_miraculous = "";
        }
        vars.syncPlayerVariables(player);
    }

    private static void restoreBondSnapshotState(LivingEntity kwami, KwamiMapping mapping, int percent, CompoundTag data, ServerPlayer player, KwamiBond bond) {
        // Without a live kwami, the type path stands in for the name and the entity id is stored
        // as null.
        String kwamiName = kwami == null ? mapping.kwamiType().m_135815_() : kwami.m_5446_().getString();
        int currentPercent = bond.getBondPercent(mapping.kwamiType());
        // The bond is only ever raised, never lowered. With a current bond of 40 and a snapshot of
        // 60, the bond becomes 60. With 70 and 30 it stays 70, and only the known entity is
        // refreshed.
        if (currentPercent < percent) {
            bond.setBond(mapping.kwamiType(), kwami == null ? null : kwami.m_20148_(), kwamiName, percent);
        } else if (kwami != null) {
            bond.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwamiName);
        }
        // The no-clip and follow settings are restored only when the stronger of the two bonds is
        // at least 50. A missing no-clip key counts as true, while a missing follow key reads as
        // false.
        if (Math.max(currentPercent, percent) >= 50) {
            bond.updateSettings(
                    mapping.kwamiType(),
                    !data.m_128441_("BeldeBexBondSnapshotNoClip") || data.m_128471_("BeldeBexBondSnapshotNoClip"),
                    data.m_128471_("BeldeBexBondSnapshotFollow")
            );
        }
        KwamiBondNetwork.syncTo(player, bond);
    }

    private static void finishDeliveryBondAtPlayer(KwamiMapping mapping, LivingEntity kwami, ServerPlayer player, Optional<?> existingOwner, KwamiBond bond) {
        bond.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        // This sync happens before ownership is claimed and no-clip is set on the entity.
        KwamiBondNetwork.syncTo(player, bond);
        // Nothing below runs when no bond entry exists for this type. Ownership is claimed only
        // when nobody owned the kwami beforehand.
        bond.getBond(mapping.kwamiType()).ifPresent(entry -> {
            if (existingOwner.isEmpty()) {
                claimBondOwnership(player, mapping.kwamiType(), kwami);
            }
            // No-clip is copied from the bond entry whether or not ownership was just claimed.
            kwami.f_19794_ = entry.noClipEnabled();
        });
    }

    private static void restoreSpawnedKwamiBond(KwamiMapping mapping, LivingEntity kwami, ServerPlayer player, KwamiBond bond) {
        bond.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        // No-clip on the spawned entity follows the stored bond entry, and is left untouched when
        // there is no entry.
        bond.getBond(mapping.kwamiType()).ifPresent(entry -> kwami.f_19794_ = entry.noClipEnabled());
        KwamiBondNetwork.syncTo(player, bond);
    }

    private static void recoverCompanionKwamisBond(ServerPlayer original, ServerPlayer respawned, ServerLevel level, KwamiBond bond) {
        for (KwamiBond.Entry entry : bond.getBonds()) {
            KwamiMapping mapping = getMappingForKwami(entry.kwamiType());
            // Bonds whose type has no mapping, or which the player may not keep after death, are
            // skipped.
            if (mapping == null || !playerCanKeepKwamiAfterDeath(original, respawned, mapping)) {
                continue;
            }
            LivingEntity kwami = findDeathRecoveryKwami(level, original, mapping, entry.entityId());
            // A kwami that cannot be found is simply not recalled.
            if (kwami != null) {
                startDeathRecoveryRecall(level, respawned, kwami, mapping);
            }
        }
    }

}
