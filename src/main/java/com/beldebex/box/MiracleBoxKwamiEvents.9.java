package com.beldebex.box;

import com.beldebex.BeldeBex;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Helpers read and write owner and snapshot keys on stacks, container items and kwami persistent
 * data, using the player's server level.
 */
@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

    /**
     * Curios is reached only by reflection, so this class loads without it. A missing API class or
     * method, or any runtime failure, counts as no owned curio and returns false.
     */
    private static boolean hasCurioMiraculousOwnedBy(ServerPlayer holder, ServerPlayer owner, KwamiMapping mapping) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptionalObject = getCuriosInventory.invoke(null, holder);
            Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
            if (resolved.isEmpty()) {
                return false;
            }
            Method getCurios = accessibleMethod(resolved.get(), "getCurios");

            Object curiosObject = getCurios.invoke(resolved.get());
            if (curiosObject instanceof Map<?, ?> curios) {
                for (Object stacksHandler : curios.values()) {
                    if (hasCurioStackOwnedBy(stacksHandler, owner, mapping)) {
                        return true;
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return false;
    }

    /**
     * Slots are read in order from 0 up to the handler's reported count, stopping at the first
     * owned match.
     */
    private static boolean hasCurioStackOwnedBy(Object stacksHandler, ServerPlayer owner, KwamiMapping mapping) throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stacksHandler, "getStacks");

        Object stacks = getStacks.invoke(stacksHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");

        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", Integer.TYPE);

        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            if (isMiraculousOwnedBy((ItemStack) getStackInSlot.invoke(stacks, slot), owner, mapping)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A stack with no owner tag for this kwami type counts as not owned.
     */
    private static boolean isMiraculousOwnedBy(ItemStack stack, ServerPlayer owner, KwamiMapping mapping) {
        if (stack.m_41619_() || !mapping.matches(stack)) {
            return false;
        }
        return KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType())
                .map(taggedOwner -> taggedOwner.ownerId().equals(owner.m_20148_()))
                .orElse(false);
    }

    /**
     * The sound plays at the holder even when there is no kwami or it is not on a server level.
     * Otherwise the kwami is stopped, set to the "empty" animation and made to pulse regardless of
     * the throttle.
     */
    private static void spawnStolenMiraculousBarrier(ServerPlayer protectedHolder, LivingEntity returningKwami) {
        ServerLevel holderLevel = protectedHolder.m_284548_();
        holderLevel.m_5594_(null, protectedHolder.m_20183_(), SoundEvents.f_11986_, SoundSource.PLAYERS, 0.8F, 0.65F);
        if (returningKwami == null || !(returningKwami.m_9236_() instanceof ServerLevel)) {
            return;
        }
        ServerLevel kwamiLevel = (ServerLevel) returningKwami.m_9236_();
        returningKwami.m_20256_(Vec3.f_82478_);
        setAnimation(returningKwami, "empty");
        spawnForceFieldInFrontOfKwami(kwamiLevel, returningKwami, protectedHolder, true);
    }

    private static void spawnForceFieldInFrontOfKwami(ServerLevel level, LivingEntity kwami, ServerPlayer protectedHolder, boolean force) {
        CompoundTag data = kwami.getPersistentData();
        long gameTime = level.m_46467_();
        // Pulses are throttled unless forced.
        if (!force && gameTime < data.m_128454_("BeldeBexNextForceFieldPulse")) {
            return;
        }
        data.m_128356_("BeldeBexNextForceFieldPulse", gameTime + 8L);

        Vec3 direction = protectedHolder.m_20182_().m_82546_(kwami.m_20182_());
        // When the holder and kwami almost coincide, the offset is too short to normalize, so the
        // kwami's own facing is used instead.
        if (direction.m_82556_() <= 1.0E-3) {
            direction = kwami.m_20154_();
        }
        // The pulse starts at 55% of the kwami's height and 0.85 blocks toward the holder. A kwami
        // 0.6 tall gets a point 0.33 above its feet.
        Vec3 pulse = kwami.m_20182_()
                .m_82520_(0.0, kwami.m_20206_() * 0.55, 0.0)
                .m_82549_(direction.m_82541_().m_82490_(0.85));
        spawnForceFieldEffect(level, pulse);
        level.m_5594_(null, kwami.m_20183_(), SoundEvents.f_11986_, SoundSource.NEUTRAL, 0.65F, 0.8F);
    }

    private static void spawnForceFieldEffect(ServerLevel level, Vec3 position) {
        // The factory may return null, and then nothing spawns. The yaw is random in 0..360
        // degrees.
        Entity entity = BeldeBex.KWAMI_FORCE_FIELD.get().m_20615_(level);
        if (entity == null) {
            return;
        }
        entity.m_7678_(
                position.m_7096_(),
                position.m_7098_(),
                position.m_7094_(),
                level.f_46441_.m_188501_() * 360.0F,
                0.0F
        );
        level.m_7967_(entity);
    }

    /**
     * The main inventory is checked slot by slot before curios, and the first blocking owner wins.
     * The return box and nearby kwamis are checked by their own methods.
     */
    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerOnMatchingMiraculouses(ServerPlayer player, KwamiMapping mapping) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, inventory.m_8020_(slot));
            if (owner.isPresent()) {
                return owner;
            }
        }
        return findBlockingOwnerInCurios(player, mapping);
    }

    /**
     * With no return box found, or a block entity that is not a Container, there is no blocking
     * owner.
     */
    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerInReturnBox(ServerPlayer player, KwamiMapping mapping) {
        BlockPos boxPos = findReturnBox(player.m_284548_(), player).orElse(null);
        if (boxPos == null) {
            return Optional.empty();
        }
        BlockEntity blockEntity = player.m_284548_().m_7702_(boxPos);
        if (!(blockEntity instanceof Container container)) {
            return Optional.empty();
        }
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, container.m_8020_(slot));
            if (owner.isPresent()) {
                return owner;
            }
        }
        return Optional.empty();
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerOnNearbyKwamis(ServerPlayer player, KwamiMapping mapping) {
        Level rawLevel = player.m_9236_();
        if (!(rawLevel instanceof ServerLevel)) {
            return Optional.empty();
        }
        ServerLevel level = (ServerLevel) rawLevel;
        // The player's box is grown by 48 blocks on every side. Only living entities whose
        // registry id normalizes to this mapping's kwami type are checked.
        AABB searchArea = player.m_20191_().m_82400_(48.0);
        List<LivingEntity> nearbyKwamis = level.m_6443_(LivingEntity.class, searchArea, entity -> {
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            return entityId != null && KwamiBond.normalizeKwamiType(entityId).equals(mapping.kwamiType());
        });
        for (LivingEntity kwami : nearbyKwamis) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, kwami.getPersistentData());
            if (owner.isPresent()) {
                return owner;
            }
        }
        return Optional.empty();
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerInCurios(ServerPlayer player, KwamiMapping mapping) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptionalObject = getCuriosInventory.invoke(null, player);
            Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
            if (resolved.isEmpty()) {
                return Optional.empty();
            }
            Method getCurios = accessibleMethod(resolved.get(), "getCurios");

            Object curiosObject = getCurios.invoke(resolved.get());
            if (!(curiosObject instanceof Map<?, ?> curios)) {
                return Optional.empty();
            }
            for (Object stacksHandler : curios.values()) {
                Optional<KwamiBondOwnership.Owner> owner = findBlockingOwnerInCurioStacks(player, mapping, stacksHandler);
                if (owner.isPresent()) {
                    return owner;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return Optional.empty();
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerInCurioStacks(ServerPlayer player, KwamiMapping mapping, Object stacksHandler) throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stacksHandler, "getStacks");

        Object stacks = getStacks.invoke(stacksHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");

        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", Integer.TYPE);

        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, (ItemStack) getStackInSlot.invoke(stacks, slot));
            if (owner.isPresent()) {
                return owner;
            }
        }
        return Optional.empty();
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwner(ServerPlayer player, KwamiMapping mapping, ItemStack stack) {
        if (stack.m_41619_() || !mapping.matches(stack)) {
            return Optional.empty();
        }
        return findBlockingOwner(player, mapping, stack.m_41783_());
    }

    /**
     * Reads only the owner recorded for this mapping's kwami type, so owners of other types on the
     * same tag are ignored.
     */
    private static Optional<KwamiBondOwnership.Owner> findBlockingOwner(ServerPlayer player, KwamiMapping mapping, CompoundTag tag) {
        return KwamiBondOwnership.read(tag, mapping.kwamiType())
                .filter(owner -> ownerBlocksPlayer(player, mapping.kwamiType(), owner));
    }

    // An owner other than the player blocks when offline or still bonded to this kwami type.
    private static boolean ownerBlocksPlayer(ServerPlayer player, ResourceLocation kwamiType, KwamiBondOwnership.Owner owner) {
        if (owner.ownerId().equals(player.m_20148_())) {
            return false;
        }
        ServerPlayer ownerPlayer = findOnlinePlayerByUuid(player, owner.ownerId());
        if (ownerPlayer == null) {
            return true;
        }
        return ownerPlayer.getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .map(bond -> bond.hasBond(kwamiType))
                .orElse(Boolean.TRUE);
    }

    /**
     * Returns null when the id matches no player in the server's list, which callers treat as
     * offline.
     */
    private static ServerPlayer findOnlinePlayerByUuid(ServerPlayer context, UUID playerId) {
        for (ServerPlayer player : context.m_20194_().m_6846_().m_11314_()) {
            if (player.m_20148_().equals(playerId)) {
                return player;
            }
        }
        return null;
    }

    private static void updateMatchingMiraculouses(ServerPlayer player, KwamiMapping mapping, StackOwnerUpdater updater) {
        boolean changed = false;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_() || !mapping.matches(stack)) {
                continue;
            }
            if (updater.update(stack)) {
                inventory.m_6836_(slot, stack);
                changed = true;
            }
        }
        // The compound assignment always calls the Curios update, so curios are rewritten even
        // when the main inventory already changed. Any change in either place marks the inventory
        // dirty and broadcasts the open menu.
        changed |= updateMatchingMiraculousesInCurios(player, mapping, updater);
        if (changed) {
            inventory.m_6596_();
            player.f_36096_.m_38946_();
        }
    }

    /**
     * Returns whether any stack changed. Container and block entity are marked dirty only then.
     */
    private static boolean updateMatchingMiraculousesInReturnBox(ServerPlayer player, KwamiMapping mapping, StackOwnerUpdater updater) {
        BlockPos boxPos = findReturnBox(player.m_284548_(), player).orElse(null);
        if (boxPos == null) {
            return false;
        }
        BlockEntity blockEntity = player.m_284548_().m_7702_(boxPos);
        if (!(blockEntity instanceof Container container)) {
            return false;
        }
        boolean changed = false;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_41619_() || !mapping.matches(stack)) {
                continue;
            }
            if (updater.update(stack)) {
                container.m_6836_(slot, stack);
                changed = true;
            }
        }
        if (changed) {
            container.m_6596_();
            blockEntity.m_6596_();
        }
        return changed;
    }

    private static boolean updateMatchingMiraculousesInCurios(ServerPlayer player, KwamiMapping mapping, StackOwnerUpdater updater) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptionalObject = getCuriosInventory.invoke(null, player);
            Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
            if (resolved.isEmpty()) {
                return false;
            }
            Method getCurios = accessibleMethod(resolved.get(), "getCurios");

            Object curiosObject = getCurios.invoke(resolved.get());
            if (!(curiosObject instanceof Map<?, ?> curios)) {
                return false;
            }
            boolean changed = false;
            for (Object stacksHandler : curios.values()) {
                // The non-short-circuit `|=` visits every curio handler, so all matching stacks
                // are updated, not just those up to the first change.
                changed |= updateMatchingMiraculousesInCurioStacks(stacksHandler, mapping, updater);
            }
            return changed;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean updateMatchingMiraculousesInCurioStacks(Object stacksHandler, KwamiMapping mapping, StackOwnerUpdater updater) throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stacksHandler, "getStacks");

        Object stacks = getStacks.invoke(stacksHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");

        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", Integer.TYPE);

        Method setStackInSlot = accessibleMethod(stacks, "setStackInSlot", Integer.TYPE, ItemStack.class);

        boolean changed = false;
        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);
            if (stack.m_41619_() || !mapping.matches(stack)) {
                continue;
            }
            if (updater.update(stack)) {
                setStackInSlot.invoke(stacks, slot, stack);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Always reports a change, so every matching stack is written back to its slot.
     */
    private static boolean writeBondOwner(ItemStack stack, ServerPlayer player, KwamiMapping mapping) {
        CompoundTag tag = stack.m_41784_();
        ensureMiraculousIdentity(tag);
        writeBondOwner(tag, player, mapping);
        return true;
    }

    private static void writeBondOwner(CompoundTag tag, ServerPlayer player, KwamiMapping mapping) {
        KwamiBondOwnership.write(tag, player.m_20148_(), player.m_36316_().getName(), mapping.kwamiType());
        writeBondSnapshot(tag, player, mapping);
    }

    private static void writeBondOwner(CompoundTag tag, KwamiBondOwnership.Owner owner, KwamiMapping mapping) {
        KwamiBondOwnership.write(tag, owner.ownerId(), owner.ownerName(), mapping.kwamiType());
    }

    /**
     * Nothing is written when the player has no bond for this kwami type, and earlier snapshot
     * keys on the tag stay as they were.
     */
    private static void writeBondSnapshot(CompoundTag tag, ServerPlayer player, KwamiMapping mapping) {
        player.getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .ifPresent(entry -> {
                    tag.m_128362_("BeldeBexBondSnapshotOwner", player.m_20148_());
                    tag.m_128359_("BeldeBexBondSnapshotName", player.m_36316_().getName());
                    tag.m_128405_("BeldeBexBondSnapshotPercent", entry.percent());
                    tag.m_128379_("BeldeBexBondSnapshotNoClip", entry.noClipEnabled());
                    tag.m_128379_("BeldeBexBondSnapshotFollow", entry.followEnabled());
                });
    }

    private static void copyBondSnapshot(CompoundTag source, CompoundTag target) {
        if (source == null) {
            return;
        }
        copyMiraculousIdentity(source, target);
        // The identity id is copied even when there is no snapshot. The percent key decides
        // whether the rest is copied, and the owner is copied only when stored as a UUID.
        if (!source.m_128441_("BeldeBexBondSnapshotPercent")) {
            return;
        }
        if (source.m_128403_("BeldeBexBondSnapshotOwner")) {
            target.m_128362_("BeldeBexBondSnapshotOwner", source.m_128342_("BeldeBexBondSnapshotOwner"));
        }
        if (source.m_128441_("BeldeBexBondSnapshotName")) {
            target.m_128359_("BeldeBexBondSnapshotName", source.m_128461_("BeldeBexBondSnapshotName"));
        }
        target.m_128405_("BeldeBexBondSnapshotPercent", source.m_128451_("BeldeBexBondSnapshotPercent"));
        target.m_128379_("BeldeBexBondSnapshotNoClip", source.m_128471_("BeldeBexBondSnapshotNoClip"));
        target.m_128379_("BeldeBexBondSnapshotFollow", source.m_128471_("BeldeBexBondSnapshotFollow"));
    }

    private static void copyPlayerMiraculousIdentity(ServerPlayer player, KwamiMapping mapping, CompoundTag target) {
        findMatchingMiraculousStack(player, mapping)
                .ifPresent(stack -> copyBondSnapshot(ensureMiraculousIdentity(stack), target));
    }

    /**
     * Only the first stack that passes matchesActive is used, not matches. The stack is written
     * back and both container and block entity are marked dirty, so a newly created identity id
     * persists.
     */
    private static void copyBoxMiraculousIdentity(ServerLevel level, BlockPos boxPos, KwamiMapping mapping, CompoundTag target) {
        BlockEntity blockEntity = level.m_7702_(boxPos);
        if (!(blockEntity instanceof Container container)) {
            return;
        }
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_41619_() || !mapping.matchesActive(stack)) {
                continue;
            }
            copyBondSnapshot(ensureMiraculousIdentity(stack), target);
            container.m_6836_(slot, stack);
            container.m_6596_();
            blockEntity.m_6596_();
            return;
        }
    }

    /**
     * The id is set once to a random UUID and never overwritten, so it follows the same physical
     * stack through moves and copies.
     */
    private static void ensureMiraculousIdentity(CompoundTag tag) {
        if (!tag.m_128403_("BeldeBexMiraculousId")) {
            tag.m_128362_("BeldeBexMiraculousId", UUID.randomUUID());
        }
    }

    private static CompoundTag ensureMiraculousIdentity(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        ensureMiraculousIdentity(tag);
        return tag;
    }

    private static void copyMiraculousIdentity(CompoundTag source, CompoundTag target) {
        if (source.m_128403_("BeldeBexMiraculousId")) {
            target.m_128362_("BeldeBexMiraculousId", source.m_128342_("BeldeBexMiraculousId"));
        }
    }

    private static void restoreBondSnapshot(ServerPlayer player, LivingEntity kwami, KwamiMapping mapping, CompoundTag source) {
        // Only the player whose UUID is in the snapshot can restore it. A tag without a percent or
        // owner UUID is ignored.
        if (source == null
                || !source.m_128441_("BeldeBexBondSnapshotPercent")
                || !source.m_128403_("BeldeBexBondSnapshotOwner")
                || !source.m_128342_("BeldeBexBondSnapshotOwner").equals(player.m_20148_())) {
            return;
        }
        // The stored percent is clamped to 0..100, so 150 restores as 100. A value of 0 or below,
        // including a clamped -5, restores nothing.
        int snapshotPercent = Math.min(100, Math.max(0, source.m_128451_("BeldeBexBondSnapshotPercent")));
        if (snapshotPercent <= 0) {
            return;
        }
        player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond -> _lambda$restoreBondSnapshot$60(kwami, mapping, snapshotPercent, source, player, (KwamiBond) bond));
    }

    /**
     * An existing owner for this kwami type is never overwritten. Only untagged matching stacks
     * get the given owner.
     */
    private static boolean writeBondOwnerIfMissing(ItemStack stack, KwamiBondOwnership.Owner owner, KwamiMapping mapping) {
        if (stack.m_41619_() || !mapping.matches(stack)) {
            return false;
        }
        if (KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType()).isPresent()) {
            return false;
        }
        writeBondOwner(stack.m_41784_(), owner, mapping);
        return true;
    }

    /**
     * Only the tagged owner of this kwami type can clear it.
     */
    private static boolean clearBondOwner(ItemStack stack, ServerPlayer player, KwamiMapping mapping) {
        CompoundTag tag = stack.m_41783_();
        if (!canClearBondOwner(tag, player, mapping)) {
            return false;
        }
        KwamiBondOwnership.clear(tag);
        // When clearing leaves no keys, the tag is removed entirely, so the stack ends with no tag
        // rather than an empty one.
        if (tag.m_128431_().isEmpty()) {
            stack.m_41751_(null);
        }
        return true;
    }

    private static boolean canClearBondOwner(CompoundTag tag, ServerPlayer player, KwamiMapping mapping) {
        return KwamiBondOwnership.read(tag, mapping.kwamiType())
                .map(owner -> owner.ownerId().equals(player.m_20148_()))
                .orElse(false);
    }

    /**
     * Returns true only when it changed the stack, which tells the caller to write the stack back
     * into its slot.
     */
    @FunctionalInterface
    private interface StackOwnerUpdater {
        boolean update(ItemStack stack);
    }
}
