package com.beldebex.box;

import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.haywire.KwamiHaywireEvents;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.common.Mod;

// Handles Kwami delivery, recall, and bond ownership for miraculous boxes.
@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

    private record HeldMiraculous(InteractionHand hand, ItemStack stack, KwamiMapping mapping) {}

    public static void deliverMiraculousToPlayer(ServerPlayer owner, ResourceLocation kwamiType, ServerPlayer recipient) {
        dispatchMiraculousFromBox(owner, kwamiType, recipient);
    }

    public static void sendMiraculousToPlayer(ServerPlayer owner, ResourceLocation kwamiType, String playerName) {
        // A null name is treated as blank.
        String trimmedName = playerName == null ? "" : playerName.trim();
        if (trimmedName.isBlank()) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.target_blank"));
            return;
        }

        // Only an online player with this exact trimmed name is found.
        ServerPlayer recipient = owner.m_20194_().m_6846_().m_11255_(trimmedName);
        if (recipient == null) {
            owner.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.target_missing", trimmedName));
            return;
        }

        dispatchMiraculousFromBox(owner, kwamiType, recipient);
    }

    private static void recallKwamiToPlayer(ServerPlayer player, KwamiMapping mapping) {
        LivingEntity kwami = findExistingRecallKwami(player.m_284548_(), player, mapping);
        if (kwami == null) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_kwami_out"));
            return;
        }

        if (!startRecallingKwami(player.m_284548_(), player, kwami, mapping)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.delivery_failed"));
            return;
        }

        player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.recall_started"));
    }

    private static void sendDeliveryStartedMessages(ServerPlayer owner, ServerPlayer recipient) {
        // Self-delivery sends one message; otherwise both players are told.
        if (owner.equals(recipient)) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.delivery_started_self"));
            return;
        }

        owner.m_213846_(Component.m_237110_(
                "message.kwami_plus.kwagatama.delivery_started_other",
                recipient.m_36316_().getName()
        ));
        recipient.m_213846_(Component.m_237110_(
                "message.kwami_plus.kwagatama.delivery_incoming",
                owner.m_36316_().getName()
        ));
    }

    private static boolean isHaywireTravelBlocked(ServerPlayer player, KwamiMapping mapping) {
        if (!KwamiHaywireEvents.isActiveFor(player, mapping.kwamiType())) {
            return false;
        }

        player.m_213846_(Component.m_237110_(
                "message.kwami_plus.kwagatama.haywire_active",
                kwamiDisplayName(mapping)
        ));
        return true;
    }

    private static String kwamiDisplayName(KwamiMapping mapping) {
        // The name comes from the path of the type id alone. Unlisted types fall back to a generic
        // name.
        return switch (mapping.kwamiType().m_135815_()) {
            case "tikki" -> "Tikki";
            case "plagg" -> "Plagg";
            case "nooroo" -> "Nooroo";
            case "duusu" -> "Duusu";
            case "trixx" -> "Trixx";
            case "pollen" -> "Pollen";
            case "wayzz" -> "Wayzz";
            case "luuna" -> "Luuna";
            case "mei_shi" -> "Mei Shi";
            case "croaak" -> "Croaak";
            case "sass" -> "Sass";
            default -> "This Kwami";
        };
    }

    private static void dispatchMiraculousFromBox(ServerPlayer owner, ResourceLocation kwamiType, ServerPlayer recipient) {
        // The type is normalized before lookup, so variant ids resolve to one mapping.
        kwamiType = KwamiBond.normalizeKwamiType(kwamiType);
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.unknown_kwami"));
            return;
        }

        // Haywire is checked before the self-recall branch, so it also blocks calling a Kwami back
        // to a player who already wears the miraculous.
        if (isHaywireTravelBlocked(owner, mapping)) {
            return;
        }

        // The owner already carries the miraculous, so the Kwami is called back instead of sent from the box.
        if (owner.equals(recipient) && hasMatchingMiraculous(owner, mapping)) {
            recallKwamiToPlayer(owner, mapping);
            return;
        }

        // Box compatibility is checked only after the self-recall branch, so a non-box Kwami can
        // still be recalled to its holder.
        if (!mapping.boxCompatible()) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.unsupported_box"));
            return;
        }

        if (isPlayerTransformed(recipient)) {
            owner.m_213846_(Component.m_237110_(
                    "message.kwami_plus.kwagatama.target_transformed",
                    recipient.m_36316_().getName()
            ));
            return;
        }

        ServerLevel level = owner.m_284548_();
        // Delivery needs both players in the same level instance, which is compared by reference.
        if (recipient.m_284548_() != level) {
            owner.m_213846_(Component.m_237110_(
                    "message.kwami_plus.kwagatama.target_dimension",
                    recipient.m_36316_().getName()
            ));
            return;
        }

        BlockPos boxPos = findReturnBox(level, owner).orElse(null);
        if (boxPos == null) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_box"));
            return;
        }

        BlockEntity blockEntity = level.m_7702_(boxPos);
        // A box that fails the owner check is reported exactly like having no box at all.
        if (blockEntity == null || !claimOrCheckOwner(blockEntity, owner.m_20148_())) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_box"));
            return;
        }

        // When the box lacks the Kwami, a dropped owned miraculous is tried first, then a player
        // holding it (who gets a barrier), and only then is it reported missing.
        if (!boxContainsKwami(blockEntity, mapping)) {
            ItemEntity droppedMiraculous = findDroppedOwnedMiraculous(owner, mapping);
            if (droppedMiraculous != null) {
                if (!startRecoveringDroppedMiraculous(level, owner, recipient, boxPos, mapping, droppedMiraculous)) {
                    owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.delivery_failed"));
                    return;
                }

                sendDeliveryStartedMessages(owner, recipient);
                return;
            }

            ServerPlayer protectedHolder = findHolderOfOwnedMiraculous(owner, mapping);
            if (protectedHolder != null) {
                spawnStolenMiraculousBarrier(protectedHolder, findStolenCarrierKwami(level, owner, protectedHolder, mapping));
                owner.m_213846_(Component.m_237110_(
                        "message.kwami_plus.kwagatama.stolen_protected",
                        protectedHolder.m_36316_().getName()
                ));
                protectedHolder.m_213846_(Component.m_237110_(
                        "message.kwami_plus.kwagatama.stolen_barrier",
                        owner.m_36316_().getName()
                ));
                return;
            }

            owner.m_213846_(Component.m_237115_("message.kwami_plus.box_call.missing_miraculous"));
            return;
        }

        ItemStack miraculous = takeActiveMiraculousFromBox(level, boxPos, mapping);
        // An empty stack means nothing matching could be taken even though the box reported the
        // Kwami.
        if (miraculous.m_41619_()) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.box_call.missing_miraculous"));
            return;
        }

        // If the delivery cannot start, the miraculous already taken out is put back in the box so
        // a failed start does not lose it.
        if (!startDeliveringKwami(level, owner, recipient, boxPos, mapping, miraculous)) {
            insertReturnItem(level, boxPos, mapping, miraculous);
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.delivery_failed"));
            return;
        }

        sendDeliveryStartedMessages(owner, recipient);
    }

    public static boolean isOwnedBoxKwami(LivingEntity kwami, ServerPlayer player) {
        CompoundTag data = kwami.getPersistentData();
        // The box flag and a stored owner UUID must both be present, and the UUID must equal the
        // player's.
        return data.m_128471_("BeldeBexMiracleBoxKwami")
                && data.m_128403_("BeldeBexMiracleBoxOwner")
                && data.m_128342_("BeldeBexMiracleBoxOwner").equals(player.m_20148_());
    }

    /**
     * Busy covers the three courier jobs plus resting as a box Kwami, while hasActiveCourierJob
     * below leaves out the box flag.
     */
    public static boolean isBusyKwami(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        return data.m_128471_("BeldeBexReturningMiraculous")
                || data.m_128471_("BeldeBexDeliveringMiraculous")
                || data.m_128471_("BeldeBexRecallingToPlayer")
                || data.m_128471_("BeldeBexMiracleBoxKwami");
    }

    public static boolean hasActiveCourierJob(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        return data.m_128471_("BeldeBexReturningMiraculous")
                || data.m_128471_("BeldeBexDeliveringMiraculous")
                || data.m_128471_("BeldeBexRecallingToPlayer");
    }

    public static ItemStack takeInterceptedCourierMiraculous(LivingEntity kwami, ServerPlayer interceptor) {
        if (kwami == null || interceptor == null || !hasActiveCourierJob(kwami)) {
            return ItemStack.f_41583_;
        }

        CompoundTag data = kwami.getPersistentData();
        ItemStack carried = getReturnItem(data);
        if (carried.m_41619_()) {
            return ItemStack.f_41583_;
        }

        // The count is forced to one here and again before returning, so the result is always a
        // single item whatever curioStack and the owner write produce in between.
        carried.m_41764_(1);

        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping != null) {
            carried = mapping.curioStack(carried, interceptor);
        }

        // The owner is written only when the box owner is a player in the kwami's own level.
        // Otherwise the stack keeps whatever bond tag it already had.
        if (data.m_128403_("BeldeBexMiracleBoxOwner")
                && kwami.m_9236_() instanceof ServerLevel level
                && mapping != null
                && level.m_46003_(data.m_128342_("BeldeBexMiracleBoxOwner")) instanceof ServerPlayer owner) {
            KwamiBondOwnership.Owner bondOwner = new KwamiBondOwnership.Owner(owner.m_20148_(), owner.m_36316_().getName());
            writeBondOwnerIfMissing(carried, bondOwner, mapping);
            // An owner taking back their own miraculous is not recorded as a theft. Any other
            // interceptor gets the owner cached as stolen-from.
            if (!owner.m_20148_().equals(interceptor.m_20148_())) {
                rememberCachedStolenOwner(interceptor, mapping, bondOwner);
            }
        }

        carried.m_41764_(1);
        // Courier state is cleared only once the stack is ready to hand over. Every early return
        // above leaves the kwami's job untouched.
        clearInterceptedCourierState(kwami);
        return carried;
    }

    public static boolean boxStateInvalidatesFrozenKwami(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        // Only box Kwamis on the server side are ever checked; everything else reports false.
        if (!data.m_128471_("BeldeBexMiracleBoxKwami") || !(kwami.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        BlockPos boxPos = getBoxPos(data);
        // An unknown or box-incompatible mapping always invalidates the frozen Kwami, before any
        // chunk is loaded.
        if (mapping == null || !mapping.boxCompatible()) {
            return true;
        }

        // The box chunk is loaded first so that an unloaded box is not read as missing or empty.
        ensureChunkLoaded(level, boxPos);
        // The Kwami is invalid if the stored dimension differs, the block is no longer a box, the
        // box lacks the Kwami, or a preferred duplicate exists.
        return !level.m_46472_().m_135782_().toString().equals(data.m_128461_("BeldeBexMiracleBoxDim"))
                || !isMiracleBoxBlock(level.m_8055_(boxPos))
                || !boxContainsKwami(level.m_7702_(boxPos), mapping)
                || hasPreferredDuplicate(level, kwami, boxPos, data, mapping);
    }

    public static boolean playerHasMatchingMiraculous(ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null && hasMatchingMiraculous(holder, mapping);
    }

    public static boolean playerIsWearingMatchingMiraculous(ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null && hasMatchingMiraculousInCurios(holder, mapping);
    }

    public static ServerPlayer findOnlineMiraculousHolder(ServerPlayer requester, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return null;
        }

        // The first online player in list order who holds a match is returned, not necessarily the
        // nearest.
        for (ServerPlayer candidate : requester.m_20194_().m_6846_().m_11314_()) {
            if (hasMatchingMiraculous(candidate, mapping)) {
                return candidate;
            }
        }

        return null;
    }

    public static boolean attachKwamiToMiraculousHolder(LivingEntity kwami, ServerPlayer holder, ResourceLocation kwamiType) {
        return attachKwamiToMiraculousHolder(kwami, holder, kwamiType, true);
    }

    public static boolean recallKwamiToMiraculousHolder(LivingEntity kwami, ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null
                && !KwamiHaywireEvents.isActiveFor(holder, mapping.kwamiType())
                && kwami.m_9236_() == holder.m_284548_()
                && hasMatchingMiraculous(holder, mapping)
                && startRecallingKwami(holder.m_284548_(), holder, kwami, mapping);
    }

    /**
     * Unlike recallKwamiToMiraculousHolder, this does not require the holder to carry a matching
     * miraculous, and it passes false to startRecallingKwami.
     */
    public static boolean recallKwamiToPlayer(LivingEntity kwami, ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null
                && !KwamiHaywireEvents.isActiveFor(holder, mapping.kwamiType())
                && kwami.m_9236_() == holder.m_284548_()
                && startRecallingKwami(holder.m_284548_(), holder, kwami, mapping, false);
    }

    public static boolean attachKwamiToMiraculousHolder(
            LivingEntity kwami,
            ServerPlayer holder,
            ResourceLocation kwamiType,
            boolean markEquippedVariables
    ) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        // Attaching is refused across levels; otherwise it always succeeds.
        if (mapping == null || kwami.m_9236_() != holder.m_284548_()) {
            return false;
        }

        finishDeliveryAtPlayer(holder.m_284548_(), kwami, holder, mapping, markEquippedVariables);
        return true;
    }

    public static void attachPickedUpMiraculousToHolder(ServerPlayer holder, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        KwamiMapping mapping = getMappingForMiraculous(stack);
        if (mapping == null) {
            return;
        }

        // The tagged owner, if any, narrows which Kwami is matched to the picked-up item.
        Optional<KwamiBondOwnership.Owner> taggedOwner = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType());
        LivingEntity kwami = findKwamiForPickedUpMiraculous(
                holder.m_284548_(),
                holder,
                mapping,
                taggedOwner.map(KwamiBondOwnership.Owner::ownerId).orElse(null)
        );
        if (kwami == null) {
            return;
        }

        // The owner from the item tag is copied onto the Kwami. A holder who is not that owner
        // gets it cached as stolen-from.
        taggedOwner.ifPresent(owner -> {
            writeBondOwner(kwami.getPersistentData(), owner, mapping);
            if (!owner.ownerId().equals(holder.m_20148_())) {
                rememberCachedStolenOwner(holder, mapping, owner);
            }
        });
        restoreBondSnapshot(holder, kwami, mapping, stack.m_41783_());
        finishDeliveryAtPlayer(holder.m_284548_(), kwami, holder, mapping, false);
    }

    public static boolean tryReturnLooseMiraculousWithKwami(
            ServerPlayer owner,
            LivingEntity kwami,
            Container sourceContainer,
            ResourceLocation kwamiType
    ) {
        // Both loose-return overloads search from the Kwami's current position with the same 8.0
        // value. This one also passes the source container.
        return tryReturnLooseMiraculousWithKwami(owner, kwami, sourceContainer, kwami.m_20182_(), 8.0D, kwamiType);
    }

    public static boolean tryReturnNearbyDroppedMiraculousWithKwami(
            ServerPlayer owner,
            LivingEntity kwami,
            ResourceLocation kwamiType
    ) {
        return tryReturnLooseMiraculousWithKwami(owner, kwami, null, kwami.m_20182_(), 8.0D, kwamiType);
    }

    /**
     * Sources are checked in order: the given Kwami's data, matching items, the return box, and
     * nearby Kwamis only when no Kwami is given. The first owner found wins.
     */
    public static Optional<KwamiBondOwnership.Owner> findBlockingBondOwner(
            ServerPlayer player,
            ResourceLocation kwamiType,
            LivingEntity kwami
    ) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return Optional.empty();
        }

        if (kwami != null) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, kwami.getPersistentData());
            if (owner.isPresent()) {
                return owner;
            }
        }

        Optional<KwamiBondOwnership.Owner> itemOwner = findBlockingOwnerOnMatchingMiraculouses(player, mapping);
        if (itemOwner.isPresent()) {
            return itemOwner;
        }

        Optional<KwamiBondOwnership.Owner> boxOwner = findBlockingOwnerInReturnBox(player, mapping);
        if (boxOwner.isPresent()) {
            return boxOwner;
        }

        if (kwami == null) {
            return findBlockingOwnerOnNearbyKwamis(player, mapping);
        }

        return Optional.empty();
    }

    public static Optional<KwamiBondOwnership.Owner> findKnownStolenOwner(ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return Optional.empty();
        }

        // Items are tried first, then the cached owner, then nearby Kwamis. The result is dropped
        // unless that owner still blocks the holder.
        return findBlockingOwnerOnMatchingMiraculouses(holder, mapping)
                .or(() -> readCachedStolenOwner(holder, mapping))
                .or(() -> findBlockingOwnerOnNearbyKwamis(holder, mapping))
                .filter(owner -> ownerBlocksPlayer(holder, mapping.kwamiType(), owner));
    }

    public static void claimBondOwnership(ServerPlayer player, ResourceLocation kwamiType, LivingEntity kwami) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return;
        }

        if (kwami != null) {
            writeBondOwner(kwami.getPersistentData(), player, mapping);
            kwami.f_19864_ = true;
        }
        // Ownership is written on the Kwami, on matching carried items, and on matching items in
        // the return box.
        updateMatchingMiraculouses(player, mapping, stack -> writeBondOwner(stack, player, mapping));
        updateMatchingMiraculousesInReturnBox(player, mapping, stack -> writeBondOwner(stack, player, mapping));
    }

    public static void releaseBondOwnership(ServerPlayer player, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return;
        }

        updateMatchingMiraculouses(player, mapping, stack -> clearBondOwner(stack, player, mapping));
        updateMatchingMiraculousesInReturnBox(player, mapping, stack -> clearBondOwner(stack, player, mapping));
        // Release clears tags on items and box contents as well as nearby Kwamis, but takes no
        // Kwami argument.
        clearBondOwnerOnNearbyKwamis(player, mapping);
    }

    public static ResourceLocation getKwamiTypeForMiraculous(ItemStack stack) {
        KwamiMapping mapping = getMappingForMiraculous(stack);
        return mapping == null ? null : mapping.kwamiType();
    }

    public static void markEquippedMiraculous(ServerPlayer player, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping != null) {
            markEquippedMiraculousVariables(player, mapping.kwamiType());
        }
    }

    public static void recoverHeldMiraculousAsActive(ServerPlayer player) {
        if (isPlayerTransformed(player)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.hidden_recovery.transformed"));
            return;
        }

        HeldMiraculous held = findHeldMiraculous(player);
        if (held == null) {
            return;
        }

        KwamiMapping mapping = held.mapping();
        ItemStack source = held.stack();
        // An already-active miraculous still has its equipped variables cleared before returning.
        if (mapping.matchesActive(source)) {
            clearEquippedMiraculousVariables(player, mapping.kwamiType());
            player.m_213846_(Component.m_237115_("message.kwami_plus.hidden_recovery.already_active"));
            return;
        }

        ItemStack active = mapping.activeBoxStack(source);
        restoreBondSnapshot(player, null, mapping, active.m_41783_());
        Optional<KwamiBondOwnership.Owner> activeOwner = KwamiBondOwnership.read(active.m_41783_(), mapping.kwamiType());
        boolean playerHasBond = player.getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .isPresent();
        // The player's tag is written only if they have a bond for this Kwami and the stack is
        // unowned or already theirs. Another player's ownership is never overwritten here.
        if (playerHasBond && (activeOwner.isEmpty() || activeOwner.get().ownerId().equals(player.m_20148_()))) {
            writeBondOwner(active.m_41784_(), player, mapping);
        }
        discardStaleMissingKwami(player.m_284548_(), player, mapping);
        // One item is consumed from the held stack. If that empties it, the active form replaces
        // it in the same hand; otherwise the active form is handed back separately.
        source.m_41774_(1);

        if (source.m_41619_()) {
            player.m_21008_(held.hand(), active);
        } else {
            giveBackMiraculous(player, active);
        }

        clearEquippedMiraculousVariables(player, mapping.kwamiType());
        player.f_36096_.m_38946_();
        player.m_213846_(Component.m_237115_("message.kwami_plus.hidden_recovery.recovered"));
    }

    public static boolean equipMiraculousInCurios(ServerPlayer player, ResourceLocation kwamiType, ItemStack stack) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null || stack.m_41619_() || !mapping.matches(stack)) {
            return false;
        }

        // A one-item copy is equipped, so the caller's stack is never changed here.
        ItemStack toEquip = stack.m_41777_();
        toEquip.m_41764_(1);
        // On a failed insert the equipped variables are left unmarked.
        if (!insertMiraculousIntoCurios(player, mapping, toEquip)) {
            return false;
        }

        markEquippedMiraculousVariables(player, mapping.kwamiType(), toEquip);
        player.f_36096_.m_38946_();
        return true;
    }
}
