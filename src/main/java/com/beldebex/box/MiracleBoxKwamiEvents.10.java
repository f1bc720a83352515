package com.beldebex.box;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.registry.BeldeBexTags;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

    /**
     * Keys are built per kwami type, so each type keeps its own cached owner. The name is stored
     * next to the id for use in messages.
     */
    private static void rememberCachedStolenOwner(ServerPlayer holder, KwamiMapping mapping, KwamiBondOwnership.Owner owner) {
        CompoundTag data = holder.getPersistentData();
        String suffix = stolenOwnerKeySuffix(mapping);
        data.m_128362_("BeldeBexStolenOwner_" + suffix, owner.ownerId());
        data.m_128359_("BeldeBexStolenOwnerName_" + suffix, owner.ownerName());
    }

    /**
     * An entry counts as present when the id key exists. A missing or blank name falls back to
     * "another player".
     */
    private static Optional<KwamiBondOwnership.Owner> readCachedStolenOwner(ServerPlayer holder, KwamiMapping mapping) {
        CompoundTag data = holder.getPersistentData();
        String suffix = stolenOwnerKeySuffix(mapping);
        String ownerKey = "BeldeBexStolenOwner_" + suffix;
        if (!data.m_128403_(ownerKey)) return Optional.empty();
        String ownerName = data.m_128461_("BeldeBexStolenOwnerName_" + suffix);
        if (ownerName.isBlank()) ownerName = "another player";
        return Optional.of(new KwamiBondOwnership.Owner(data.m_128342_(ownerKey), ownerName));
    }

    private static void clearCachedStolenOwner(ServerPlayer holder, KwamiMapping mapping) {
        CompoundTag data = holder.getPersistentData();
        String suffix = stolenOwnerKeySuffix(mapping);
        data.m_128473_("BeldeBexStolenOwner_" + suffix);
        data.m_128473_("BeldeBexStolenOwnerName_" + suffix);
    }

    /**
     * Uses only the path of the type, so two namespaces with the same path would share these keys.
     */
    private static String stolenOwnerKeySuffix(KwamiMapping mapping) {
        return mapping.kwamiType().m_135815_();
    }

    /**
     * Only kwamis of this type with no bond owner at all are tagged. Existing owners are never
     * overwritten. The search radius is 48 blocks around the holder.
     */
    private static void tagNearbyKwamisIfMissing(ServerPlayer holder, KwamiMapping mapping, KwamiBondOwnership.Owner owner) {
        if (!(holder.m_9236_() instanceof ServerLevel level)) return;
        AABB searchArea = holder.m_20191_().m_82400_(48.0D);
        for (LivingEntity kwami : level.m_6443_(LivingEntity.class, searchArea, entity -> {
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            return entityId != null && KwamiBond.normalizeKwamiType(entityId).equals(mapping.kwamiType());
        })) {
            if (KwamiBondOwnership.read(kwami.getPersistentData(), mapping.kwamiType()).isPresent()) continue;
            writeBondOwner(kwami.getPersistentData(), owner, mapping);
            kwami.f_19864_ = true;
        }
    }

    /**
     * A bond is cleared only where canClearBondOwner allows it. The vanilla owner is cleared as
     * well, but only if it is this player.
     */
    private static void clearBondOwnerOnNearbyKwamis(ServerPlayer player, KwamiMapping mapping) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        AABB searchArea = player.m_20191_().m_82400_(48.0D);
        for (LivingEntity kwami : level.m_6443_(LivingEntity.class, searchArea, entity -> {
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            return entityId != null && KwamiBond.normalizeKwamiType(entityId).equals(mapping.kwamiType());
        })) {
            CompoundTag data = kwami.getPersistentData();
            if (canClearBondOwner(data, player, mapping)) {
                KwamiBondOwnership.clear(data);
                clearVanillaKwamiOwnerIfOwnedBy(kwami, player);
                kwami.f_19864_ = true;
            }
        }
    }

    /**
     * Only the first matching curio slot is emptied; the handlers are searched in the map's
     * iteration order. The catch below also covers RuntimeException, so a bad cast or a changed
     * Curios API ends as "nothing taken" instead of an error.
     */
    private static ItemStack takeMiraculousFromCurios(ServerPlayer player, KwamiMapping mapping) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptionalObject = getCuriosInventory.invoke(null, player);
            Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
            if (resolved.isEmpty()) return ItemStack.f_41583_;

            Method getCurios = accessibleMethod(resolved.get(), "getCurios");
            Object curiosObject = getCurios.invoke(resolved.get());
            if (!(curiosObject instanceof Map<?, ?> curios)) return ItemStack.f_41583_;

            for (Object stacksHandler : curios.values()) {
                ItemStack taken = takeMiraculousFromCurioStacks(stacksHandler, mapping);
                if (!taken.m_41619_()) {
                    player.f_36096_.m_38946_();
                    return taken;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Curios is optional; any reflection failure means nothing was taken.
        }
        return ItemStack.f_41583_;
    }

    /**
     * Mirrors takeMiraculousFromCurios. The first handler with an acceptable empty slot receives
     * the item. Any reflection or runtime failure reports false.
     */
    private static boolean insertMiraculousIntoCurios(ServerPlayer player, KwamiMapping mapping, ItemStack stack) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptionalObject = getCuriosInventory.invoke(null, player);
            Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
            if (resolved.isEmpty()) return false;

            Method getCurios = accessibleMethod(resolved.get(), "getCurios");
            Object curiosObject = getCurios.invoke(resolved.get());
            if (!(curiosObject instanceof Map<?, ?> curios)) return false;

            for (Object stacksHandler : curios.values()) {
                if (insertMiraculousIntoCurioStacks(stacksHandler, mapping, stack)) {
                    return true;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Curios is optional; any reflection failure means nothing was inserted.
        }
        return false;
    }

    /**
     * Both a Forge LazyOptional and a plain Optional are accepted as the inventory result. Any
     * other type is treated as no inventory.
     */
    private static Optional<?> resolveCuriosInventory(Object inventoryResult) {
        if (inventoryResult instanceof LazyOptional<?> lazyOptional) return lazyOptional.resolve();
        if (inventoryResult instanceof Optional<?> optional) return optional;
        return Optional.empty();
    }

    /**
     * Works slot by slot on the first match. The slot is set back to the empty stack, rather than
     * a zero-count copy, when nothing remains.
     */
    private static ItemStack takeMiraculousFromCurioStacks(Object stacksHandler, KwamiMapping mapping) throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stacksHandler, "getStacks");
        Object stacks = getStacks.invoke(stacksHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        Method setStackInSlot = accessibleMethod(stacks, "setStackInSlot", int.class, ItemStack.class);

        int slots = (int) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);
            if (!stack.m_41619_() && mapping.matches(stack)) {
                ItemStack taken = stack.m_41777_();
                taken.m_41764_(1);
                ItemStack remaining = stack.m_41777_();
                remaining.m_41774_(1);
                setStackInSlot.invoke(stacks, slot, remaining.m_41619_() ? ItemStack.f_41583_ : remaining);
                return taken;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Only slots that are already empty are used, so an occupied slot is never overwritten. The
     * item written is a copy with count 1.
     */
    private static boolean insertMiraculousIntoCurioStacks(Object stacksHandler, KwamiMapping mapping, ItemStack stack) throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stacksHandler, "getStacks");
        Object stacks = getStacks.invoke(stacksHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        Method setStackInSlot = accessibleMethod(stacks, "setStackInSlot", int.class, ItemStack.class);
        Method isItemValid = optionalMethod(stacks, "isItemValid", int.class, ItemStack.class);

        int slots = (int) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack existing = (ItemStack) getStackInSlot.invoke(stacks, slot);
            if (existing.m_41619_() && canPlaceInCurioSlot(stacks, isItemValid, slot, stack)) {
                ItemStack inserted = stack.m_41777_();
                inserted.m_41764_(1);
                setStackInSlot.invoke(stacks, slot, inserted);
                return true;
            }
        }
        return false;
    }

    /**
     * getMethod finds only public methods, inherited ones included. setAccessible is still needed
     * because the runtime class may itself be non-public, and invoking through it would then throw
     * IllegalAccessException.
     */
    private static Method accessibleMethod(Object target, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = target.getClass().getMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * Returns null when the method is absent. canPlaceInCurioSlot treats null as "any item
     * allowed".
     */
    private static Method optionalMethod(Object target, String name, Class<?>... parameterTypes) {
        try {
            return accessibleMethod(target, name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * A missing validator or a non-Boolean result counts as accepted. Only an explicit false
     * rejects the slot.
     */
    private static boolean canPlaceInCurioSlot(Object target, Method isItemValid, int slot, ItemStack stack) throws ReflectiveOperationException {
        if (isItemValid == null) return true;
        Object result = isItemValid.invoke(target, slot, stack);
        return !(result instanceof Boolean valid) || valid;
    }

    /**
     * The stack is never discarded: if the first call reports it could not be placed, the same
     * stack is passed to the second.
     */
    private static void giveBackMiraculous(ServerPlayer player, ItemStack stack) {
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
    }

    /**
     * A player without the capability counts as not transformed.
     */
    private static boolean isPlayerTransformed(ServerPlayer player) {
        return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve()
                .map(variables -> variables.is_player_transformed).orElse(false);
    }

    /**
     * A match on main_miraculous is enough. Otherwise the per-type equip flags are checked.
     * "luuna" has no flag case, so it is detected only through main_miraculous.
     */
    private static boolean hasEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType) {
        return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve()
                .map(variables -> {
                    if (mainMiraculousMatches(variables.main_miraculous, kwamiType)) return true;
                    return switch (kwamiType.m_135815_()) {
                        case "tikki" -> variables.ladybug_miraculous_equiped;
                        case "plagg" -> variables.cat_mirac_equiped;
                        case "nooroo" -> variables.butterfly_miraculous_equiped;
                        case "trixx" -> variables.fox_equiped;
                        case "pollen" -> variables.bee_equiped || variables.bee_miraculous_active_equiped;
                        case "wayzz" -> variables.turtle_equiped || variables.turtle_miraculous_active_equiped;
                        case "duusu" -> variables.peacock_equiped || variables.peacock_active_equiped;
                        case "mei_shi" -> variables.meishi_camo_equiped || variables.meishi_act;
                        case "croaak" -> variables.toad_mirac_equiped;
                        case "sass" -> variables.snake_camo_equiped || variables.snake_damage_equiped;
                        default -> false;
                    };
                }).orElse(false);
    }

    private static void clearEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType) {
        player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
                .ifPresent(variables -> _lambda$clearEquippedMiraculousVariables$66(kwamiType, player, variables));
    }

    private static void markEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType) {
        markEquippedMiraculousVariables(player, kwamiType, ItemStack.f_41583_);
    }

    private static void markEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType, ItemStack stack) {
        player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
                .ifPresent(variables -> _lambda$markEquippedMiraculousVariables$67(stack, kwamiType, player, variables));
    }

    /**
     * Must stay in step with mainMiraculousMatches. Unknown types give an empty name.
     */
    private static String mainMiraculousName(ResourceLocation kwamiType) {
        return switch (kwamiType.m_135815_()) {
            case "tikki" -> "ladybug";
            case "plagg" -> "cat";
            case "nooroo" -> "butterfly";
            case "trixx" -> "fox";
            case "pollen" -> "bee";
            case "wayzz" -> "turtle";
            case "duusu" -> "peacock";
            case "luuna" -> "wolf";
            case "mei_shi" -> "lion";
            case "croaak" -> "toad";
            case "sass" -> "snake";
            default -> "";
        };
    }

    private static boolean mainMiraculousMatches(String mainMiraculous, ResourceLocation kwamiType) {
        if (mainMiraculous == null || mainMiraculous.isBlank()) return false;
        return switch (kwamiType.m_135815_()) {
            case "tikki" -> "ladybug".equals(mainMiraculous);
            case "plagg" -> "cat".equals(mainMiraculous);
            case "nooroo" -> "butterfly".equals(mainMiraculous);
            case "trixx" -> "fox".equals(mainMiraculous);
            case "pollen" -> "bee".equals(mainMiraculous);
            case "wayzz" -> "turtle".equals(mainMiraculous);
            case "duusu" -> "peacock".equals(mainMiraculous);
            case "luuna" -> "wolf".equals(mainMiraculous);
            case "mei_shi" -> "lion".equals(mainMiraculous);
            case "croaak" -> "toad".equals(mainMiraculous);
            case "sass" -> "snake".equals(mainMiraculous);
            default -> false;
        };
    }

    private static boolean hasExistingBoxKwami(ServerLevel level, BlockPos pos, UUID owner, KwamiMapping mapping) {
        AABB searchArea = new AABB(pos).m_82400_(32.0D);
        return !level.m_6443_(LivingEntity.class, searchArea, entity -> entity.m_6095_() == mapping.entityType().get()
                && belongsToBox(entity, pos, owner, mapping.kwamiType())).isEmpty();
    }

    /**
     * Matches by the KWAMIS tag rather than one entity type, so every kind of kwami tied to this
     * box and owner is counted within 32 blocks.
     */
    private static int countExistingBoxKwamis(ServerLevel level, BlockPos pos, UUID owner) {
        AABB searchArea = new AABB(pos).m_82400_(32.0D);
        return level.m_6443_(LivingEntity.class, searchArea,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS) && belongsToBox(entity, pos, owner)).size();
    }

    /**
     * Decides which of several duplicates survives. Any other duplicate with an earlier spawn time
     * wins. On equal spawn times the lower UUID wins, so in any pair exactly one side sees the
     * other as preferred. Without a box owner key this returns false.
     */
    private static boolean hasPreferredDuplicate(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data, KwamiMapping mapping) {
        if (!data.m_128403_("BeldeBexMiracleBoxOwner")) return false;
        long spawnTime = data.m_128454_("BeldeBexSpawnTime");
        UUID owner = data.m_128342_("BeldeBexMiracleBoxOwner");
        AABB searchArea = new AABB(boxPos).m_82400_(32.0D);
        for (LivingEntity other : level.m_6443_(LivingEntity.class, searchArea, entity -> entity != kwami
                && entity.m_6095_() == mapping.entityType().get()
                && belongsToBox(entity, boxPos, owner, mapping.kwamiType()))) {
            CompoundTag otherData = other.getPersistentData();
            long otherSpawnTime = otherData.m_128454_("BeldeBexSpawnTime");
            if (otherSpawnTime < spawnTime) return true;
            if (otherSpawnTime == spawnTime && other.m_20148_().compareTo(kwami.m_20148_()) < 0) return true;
        }
        return false;
    }

    /**
     * Every field must match exactly: the box flag, the owner, all three box coordinates and the
     * full type string. A kwami whose box has moved no longer belongs to it.
     */
    private static boolean belongsToBox(LivingEntity entity, BlockPos pos, UUID owner, ResourceLocation kwamiType) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128471_("BeldeBexMiracleBoxKwami")
                && data.m_128403_("BeldeBexMiracleBoxOwner")
                && data.m_128342_("BeldeBexMiracleBoxOwner").equals(owner)
                && data.m_128451_("BeldeBexMiracleBoxX") == pos.m_123341_()
                && data.m_128451_("BeldeBexMiracleBoxY") == pos.m_123342_()
                && data.m_128451_("BeldeBexMiracleBoxZ") == pos.m_123343_()
                && kwamiType.toString().equals(data.m_128461_("BeldeBexKwamiType"));
    }

    /**
     * Same test without the type check. countExistingBoxKwamis uses it to count every kwami of one
     * box together.
     */
    private static boolean belongsToBox(LivingEntity entity, BlockPos pos, UUID owner) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128471_("BeldeBexMiracleBoxKwami")
                && data.m_128403_("BeldeBexMiracleBoxOwner")
                && data.m_128342_("BeldeBexMiracleBoxOwner").equals(owner)
                && data.m_128451_("BeldeBexMiracleBoxX") == pos.m_123341_()
                && data.m_128451_("BeldeBexMiracleBoxY") == pos.m_123342_()
                && data.m_128451_("BeldeBexMiracleBoxZ") == pos.m_123343_();
    }

    /**
     * Only block entities that are Containers are searched, and only if the mapping is
     * box-compatible. Empty slots are skipped.
     */
    private static boolean boxContainsKwami(BlockEntity blockEntity, KwamiMapping mapping) {
        if (!mapping.boxCompatible()) return false;

        if (blockEntity instanceof Container container) {
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                ItemStack stack = container.m_8020_(slot);
                if (!stack.m_41619_() && mapping.matchesActive(stack)) return true;
            }
        }
        return false;
    }

    private static FoodChest findNearestFoodChest(ServerLevel level, BlockPos boxPos, LivingEntity kwami, KwamiMapping mapping, boolean canNoClip) {
        FoodChest closest = null;
        double closestDistance = Double.MAX_VALUE;

        // Scan loaded chunks within 20 blocks horizontally and 10 blocks vertically of the box.
        int minChunkX = boxPos.m_123341_() - 20 >> 4;
        int maxChunkX = boxPos.m_123341_() + 20 >> 4;
        int minChunkZ = boxPos.m_123343_() - 20 >> 4;
        int maxChunkZ = boxPos.m_123343_() + 20 >> 4;
        int minY = boxPos.m_123342_() - 10;
        int maxY = boxPos.m_123342_() + 10;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Unloaded chunks are skipped so the scan never loads them. The test uses the
                // chunk's corner column at the box's height.
                if (!level.m_46805_(new BlockPos(chunkX << 4, boxPos.m_123342_(), chunkZ << 4))) continue;
                LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
                for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                    BlockPos candidate = blockEntity.m_58899_();
                    if (candidate.m_123342_() < minY || candidate.m_123342_() > maxY) continue;
                    // 400 is 20 squared, which trims the square chunk window down to a radius of
                    // 20 blocks.
                    if (distanceSqr(candidate, boxPos) > 400.0D) continue;
                    // The Miracle Box itself is excluded, so it is never picked as a food chest.
                    // When canNoClip is true, reachability is not checked.
                    if (blockEntity instanceof Container container && !isMiracleBoxBlock(level.m_8055_(candidate))
                            && findFoodSlot(container, kwami, mapping) >= 0
                            && (canNoClip || canReachChest(level, kwami, candidate))) {
                        double distance = distanceSqr(candidate, boxPos);
                        if (distance < closestDistance) {
                            closest = new FoodChest(candidate.m_7949_());
                            closestDistance = distance;
                        }
                    }
                }
            }
        }
        return closest;
    }

    /**
     * The slot is searched again here rather than reused from the chest scan, because the
     * container may have changed since then. If no liked food is left, the result is the empty
     * stack.
     */
    private static ItemStack takeOneFood(Container container, LivingEntity kwami, KwamiMapping mapping) {
        int slot = findFoodSlot(container, kwami, mapping);
        if (slot < 0) return ItemStack.f_41583_;
        ItemStack taken = container.m_7407_(slot, 1);
        container.m_6596_();
        return taken;
    }

    private static int findFoodSlot(Container container, LivingEntity kwami, KwamiMapping mapping) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (isLikedFood(kwami, mapping, stack)) return slot;
        }
        return -1;
    }

    /**
     * Holds only the chest's position, not the container, so the block is looked up again when it
     * is used.
     */
    private record FoodChest(BlockPos pos) {}
}
