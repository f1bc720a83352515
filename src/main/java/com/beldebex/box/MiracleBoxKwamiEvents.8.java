package com.beldebex.box;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side event handlers for returning miraculous items to a player's box. Searches stay in
 * the player's current level, and box ownership is claimed on first use.
 */
@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

	/**
	 * Only the registry path is compared and the namespace is ignored, so an entity with one of
	 * these paths from any mod counts.
	 */
	private static boolean isSadKwamiEntity(LivingEntity kwami) {
		ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
		if (entityId == null)
			return false;

		return switch (entityId.m_135815_()) {
			case "tikki_sad", "plagg_sad", "nooroo_sad", "duusu_sad", "sad_pollen", "sad_trixx", "wayzz_sad",
					"luuna_sad", "sad_mei_shi", "croaak_sad", "sass_sad" ->
				true;
			default -> false;
		};
	}

	/**
	 * Lookup order is the remembered box in persistent data, then the box stored in the player
	 * variables, then a scan. The last two are remembered so the next call takes the fast path.
	 */
	private static Optional<BlockPos> findReturnBox(ServerLevel level, ServerPlayer player) {
		Optional<BlockPos> beldeBexBox = findBeldeBexReturnBox(level, player);
		if (beldeBexBox.isPresent())
			return beldeBexBox;

		Optional<BlockPos> storedBox = findStoredReturnBox(level, player);
		if (storedBox.isPresent()) {
			rememberReturnBox(player, level, storedBox.get());
			return storedBox;
		}

		BlockPos center = player.m_20183_();
		BlockPos best = null;
		double bestDistance = Double.MAX_VALUE;

		// The subtraction happens before the shift, giving chunk bounds of (x - 96) >> 4. For x =
		// 100 that is chunks 0 to 12. The arithmetic shift floors negative values, so x = -10
		// gives -106 >> 4 = -7.
		int minChunkX = center.m_123341_() - 96 >> 4;
		int maxChunkX = center.m_123341_() + 96 >> 4;
		int minChunkZ = center.m_123343_() - 96 >> 4;
		int maxChunkZ = center.m_123343_() + 96 >> 4;

		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				BlockPos chunkProbe = new BlockPos(chunkX << 4, center.m_123342_(), chunkZ << 4);
				// The scan skips chunks that are not already loaded, so it never pulls in new
				// chunks.
				if (!level.m_46805_(chunkProbe))
					continue;
				LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
				for (BlockEntity blockEntity : chunk.m_62954_().values()) {
					BlockPos candidate = blockEntity.m_58899_();
					// The 48-block vertical limit is tighter than the 96-block spherical limit on
					// the next check.
					if (Math.abs(candidate.m_123342_() - center.m_123342_()) > 48)
						continue;
					if (distanceSqr(candidate, center) > 96.0 * 96.0)
						continue;
					if (!isMiracleBoxBlock(level.m_8055_(candidate)))
						continue;
					// Every unowned box in range is claimed for this player, including boxes that
					// end up farther than the chosen one.
					if (!claimOrCheckOwner(blockEntity, player.m_20148_()))
						continue;
					double distance = candidate.m_123331_(center);
					if (distance < bestDistance) {
						best = candidate.m_7949_();
						bestDistance = distance;
					}
				}
			}
		}

		if (best != null)
			rememberReturnBox(player, level, best);
		return Optional.ofNullable(best);
	}

	private static Optional<BlockPos> findBeldeBexReturnBox(ServerLevel level, ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		// All four keys must be present. A partial record is treated as having no record at all.
		if (!data.m_128441_("BeldeBexReturnBoxDim") || !data.m_128441_("BeldeBexReturnBoxX")
				|| !data.m_128441_("BeldeBexReturnBoxY") || !data.m_128441_("BeldeBexReturnBoxZ"))
			return Optional.empty();

		String dimension = data.m_128461_("BeldeBexReturnBoxDim");
		if (!dimension.equals(level.m_46472_().m_135782_().toString()))
			return Optional.empty();

		BlockPos pos = new BlockPos(data.m_128451_("BeldeBexReturnBoxX"), data.m_128451_("BeldeBexReturnBoxY"),
				data.m_128451_("BeldeBexReturnBoxZ"));
		// The chunk is loaded first so the block read reflects the saved world even when the
		// player is far away.
		ensureChunkLoaded(level, pos);
		BlockState state = level.m_8055_(pos);
		// A remembered box that is gone or now owned by someone else is forgotten, so the next
		// call falls through to the stored box and the scan.
		if (!isMiracleBoxBlock(state)) {
			clearRememberedReturnBox(player);
			return Optional.empty();
		}

		BlockEntity blockEntity = level.m_7702_(pos);
		if (blockEntity == null || !claimOrCheckOwner(blockEntity, player.m_20148_())) {
			clearRememberedReturnBox(player);
			return Optional.empty();
		}

		return Optional.of(pos);
	}

	private static Optional<BlockPos> findStoredReturnBox(ServerLevel level, ServerPlayer player) {
		return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve()
				.flatMap(variables -> {
					// A null or blank dimension matches any level. Only a non-blank mismatch
					// rejects the position.
					String dimension = variables.miracle_box_dimension == null ? "" : variables.miracle_box_dimension;
					if (!dimension.isBlank() && !dimension.equals(level.m_46472_().m_135782_().toString()))
						return Optional.empty();

					// The coordinates are floored before the cast so negative fractions round
					// down. A stored -0.5 becomes -1, where a plain cast would give 0.
					BlockPos pos = new BlockPos((int) Math.floor(variables.BozX), (int) Math.floor(variables.BoxY),
							(int) Math.floor(variables.BoxZ));
					ensureChunkLoaded(level, pos);
					BlockState state = level.m_8055_(pos);
					if (!isMiracleBoxBlock(state))
						return Optional.empty();

					BlockEntity blockEntity = level.m_7702_(pos);
					// Unlike the remembered box, a rejected stored position is left in place.
					if (blockEntity == null || !claimOrCheckOwner(blockEntity, player.m_20148_()))
						return Optional.empty();

					return Optional.of(pos);
				});
	}

	private static void rememberReturnBox(ServerPlayer player, ServerLevel level, BlockPos pos) {
		CompoundTag data = player.getPersistentData();
		data.m_128359_("BeldeBexReturnBoxDim", level.m_46472_().m_135782_().toString());
		data.m_128405_("BeldeBexReturnBoxX", pos.m_123341_());
		data.m_128405_("BeldeBexReturnBoxY", pos.m_123342_());
		data.m_128405_("BeldeBexReturnBoxZ", pos.m_123343_());
	}

	private static void clearRememberedReturnBox(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		data.m_128473_("BeldeBexReturnBoxDim");
		data.m_128473_("BeldeBexReturnBoxX");
		data.m_128473_("BeldeBexReturnBoxY");
		data.m_128473_("BeldeBexReturnBoxZ");
	}

	private static void ensureChunkLoaded(ServerLevel level, BlockPos pos) {
		level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
	}

	/**
	 * A box with no owner is claimed by the asking player as a side effect of this check.
	 */
	private static boolean claimOrCheckOwner(BlockEntity blockEntity, UUID playerId) {
		UUID owner = getOwner(blockEntity);
		if (owner == null) {
			setOwner(blockEntity, playerId);
			return true;
		}
		return owner.equals(playerId);
	}

	private static boolean hasMatchingMiraculous(ServerPlayer holder, KwamiMapping mapping) {
		Inventory inventory = holder.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			if (!stack.m_41619_() && mapping.matches(stack))
				return true;
		}
		return hasMatchingMiraculousInCurios(holder, mapping);
	}

	private static Optional<ItemStack> findMatchingMiraculousStack(ServerPlayer holder, KwamiMapping mapping) {
		// The result starts empty with a score of 0. Stacks scoring 0, and stacks owned by another
		// player (-1), can never be returned.
		ItemStack best = ItemStack.f_41583_;
		int bestScore = 0;

		Inventory inventory = holder.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			int score = miraculousStackScore(holder, mapping, stack);
			// The comparison is strict, so ties keep the first slot found, and the inventory wins
			// ties over curios.
			if (score > bestScore) {
				best = stack;
				bestScore = score;
			}
		}

		Optional<ItemStack> curioStack = findMatchingMiraculousStackInCurios(holder, mapping);
		if (curioStack.isPresent()) {
			int score = miraculousStackScore(holder, mapping, curioStack.get());
			if (score > bestScore) {
				best = curioStack.get();
				bestScore = score;
			}
		}

		return best.m_41619_() ? Optional.empty() : Optional.of(best);
	}

	// Higher scores mean a better match for the holder; a stack owned by someone else scores -1.
	private static int miraculousStackScore(ServerPlayer holder, KwamiMapping mapping, ItemStack stack) {
		if (stack.m_41619_() || !mapping.matches(stack))
			return 0;

		Optional<KwamiBondOwnership.Owner> owner = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType());
		// Explicit ownership decides the score on its own, so a stack owned by another player
		// drops out even if it is active or has a snapshot.
		if (owner.isPresent())
			return owner.get().ownerId().equals(holder.m_20148_()) ? 5 : -1;
		if (hasBondSnapshotFor(stack.m_41783_(), holder))
			return 4;
		if (mapping.matchesActive(stack))
			return 3;
		return 1;
	}

	private static boolean hasBondSnapshotFor(CompoundTag tag, ServerPlayer player) {
		// A snapshot counts only when it names this player and also carries a percent value.
		return tag != null && tag.m_128403_("BeldeBexBondSnapshotOwner")
				&& tag.m_128342_("BeldeBexBondSnapshotOwner").equals(player.m_20148_())
				&& tag.m_128441_("BeldeBexBondSnapshotPercent");
	}

	private static boolean playerHasBond(ServerPlayer player, KwamiMapping mapping) {
		return player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
				.flatMap(bond -> bond.getBond(mapping.kwamiType()))
				.isPresent();
	}

	private static boolean hasMatchingMiraculousInCurios(ServerPlayer holder, KwamiMapping mapping) {
		try {
			// Curios is reached by reflection so this code runs when that mod is absent. Any
			// reflective or runtime failure is treated as no match.
			Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
			Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
			Object lazyOptionalObject = getCuriosInventory.invoke(null, holder);
			Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
			if (resolved.isEmpty())
				return false;

			Method getCurios = accessibleMethod(resolved.get(), "getCurios");
			Object curiosObject = getCurios.invoke(resolved.get());
			if (!(curiosObject instanceof Map<?, ?> curios))
				return false;

			for (Object stacksHandler : curios.values()) {
				if (hasMatchingCurioStack(stacksHandler, mapping))
					return true;
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
		return false;
	}

	private static Optional<ItemStack> findMatchingMiraculousStackInCurios(ServerPlayer holder, KwamiMapping mapping) {
		try {
			Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
			Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
			Object lazyOptionalObject = getCuriosInventory.invoke(null, holder);
			Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
			if (resolved.isEmpty())
				return Optional.empty();

			Method getCurios = accessibleMethod(resolved.get(), "getCurios");
			Object curiosObject = getCurios.invoke(resolved.get());
			if (!(curiosObject instanceof Map<?, ?> curios))
				return Optional.empty();

			ItemStack best = ItemStack.f_41583_;
			int bestScore = 0;
			// Each handler contributes only its first matching stack, so a better-scoring stack
			// later in the same handler is never considered.
			for (Object stacksHandler : curios.values()) {
				Optional<ItemStack> stack = findMatchingCurioStack(stacksHandler, mapping);
				if (stack.isEmpty())
					continue;
				int score = miraculousStackScore(holder, mapping, stack.get());
				if (score > bestScore) {
					best = stack.get();
					bestScore = score;
				}
			}
			return best.m_41619_() ? Optional.empty() : Optional.of(best);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return Optional.empty();
		}
	}

	/**
	 * Returns the first non-empty matching stack in the handler, not the best one.
	 */
	private static Optional<ItemStack> findMatchingCurioStack(Object stacksHandler, KwamiMapping mapping)
			throws ReflectiveOperationException {
		Method getStacks = accessibleMethod(stacksHandler, "getStacks");
		Object stacks = getStacks.invoke(stacksHandler);
		Method getSlots = accessibleMethod(stacks, "getSlots");
		Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
		int slots = (int) getSlots.invoke(stacks);
		for (int slot = 0; slot < slots; slot++) {
			ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);
			if (!stack.m_41619_() && mapping.matches(stack))
				return Optional.of(stack);
		}
		return Optional.empty();
	}

	private static boolean hasMatchingCurioStack(Object stacksHandler, KwamiMapping mapping)
			throws ReflectiveOperationException {
		Method getStacks = accessibleMethod(stacksHandler, "getStacks");
		Object stacks = getStacks.invoke(stacksHandler);
		Method getSlots = accessibleMethod(stacks, "getSlots");
		Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
		int slots = (int) getSlots.invoke(stacks);
		for (int slot = 0; slot < slots; slot++) {
			ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);
			if (!stack.m_41619_() && mapping.matches(stack))
				return true;
		}
		return false;
	}

	/**
	 * Returns -1 when no slot fits. A one-slot container always gives slot 0, even when that slot
	 * is full, so callers must still check that the slot is empty.
	 */
	private static int returnSlot(Container container, KwamiMapping mapping) {
		if (mapping != null && mapping.boxCompatible()) {
			if (container.m_6643_() == 1)
				return 0;
			int slot = mapping.classicBoxSlot();
			return slot >= 0 && slot < container.m_6643_() ? slot : findEmptySlot(container);
		}
		return findEmptySlot(container);
	}

	private static int findEmptySlot(Container container) {
		for (int slot = 0; slot < container.m_6643_(); slot++) {
			if (container.m_8020_(slot).m_41619_())
				return slot;
		}
		return -1;
	}

	private static int findMatchingMiraculousSlot(Container container, KwamiMapping mapping) {
		for (int slot = 0; slot < container.m_6643_(); slot++) {
			ItemStack stack = container.m_8020_(slot);
			if (!stack.m_41619_() && mapping.matches(stack))
				return slot;
		}
		return -1;
	}

	private static boolean canInsertReturnItem(Container container, KwamiMapping mapping) {
		int slot = returnSlot(container, mapping);
		return slot >= 0 && container.m_8020_(slot).m_41619_();
	}

	private static boolean insertReturnItem(ServerLevel level, BlockPos boxPos, ItemStack stack) {
		return insertReturnItem(level, boxPos, getMappingForMiraculous(stack), stack);
	}

	private static boolean insertReturnItem(ServerLevel level, BlockPos boxPos, KwamiMapping mapping, ItemStack stack) {
		BlockEntity blockEntity = level.m_7702_(boxPos);
		if (!(blockEntity instanceof Container container))
			return false;

		int slot = returnSlot(container, mapping);
		if (slot < 0 || !container.m_8020_(slot).m_41619_())
			return false;

		// A one-item copy goes into the box. The caller's stack is not shrunk here.
		ItemStack inserted = stack.m_41777_();
		inserted.m_41764_(1);
		if (getMappingForMiraculous(inserted) != null)
			ensureMiraculousIdentity(inserted);
		container.m_6836_(slot, inserted);
		// Both the container and the block entity are marked changed so the new item is saved.
		container.m_6596_();
		blockEntity.m_6596_();
		return true;
	}

	private static ItemStack takeActiveMiraculousFromBox(ServerLevel level, BlockPos boxPos, KwamiMapping mapping) {
		BlockEntity blockEntity = level.m_7702_(boxPos);
		if (!(blockEntity instanceof Container container))
			return ItemStack.f_41583_;

		for (int slot = 0; slot < container.m_6643_(); slot++) {
			ItemStack stack = container.m_8020_(slot);
			if (stack.m_41619_() || !mapping.matchesActive(stack))
				continue;

			ItemStack taken = stack.m_41777_();
			taken.m_41764_(1);
			ensureMiraculousIdentity(taken);
			// The box stack is shrunk in place and then replaced with the empty stack once used
			// up.
			stack.m_41774_(1);
			container.m_6836_(slot, stack.m_41619_() ? ItemStack.f_41583_ : stack);
			container.m_6596_();
			blockEntity.m_6596_();
			return taken;
		}

		return ItemStack.f_41583_;
	}

	private static ItemStack getReturnItem(CompoundTag data) {
		if (!data.m_128441_("BeldeBexReturnItem"))
			return ItemStack.f_41583_;
		return ItemStack.m_41712_(data.m_128469_("BeldeBexReturnItem"));
	}

	private static void setDisplayedHeldItem(LivingEntity kwami, ItemStack stack) {
		// The kwami holds a one-item copy, so later changes to the source stack do not affect it.
		ItemStack display = stack.m_41777_();
		if (!display.m_41619_())
			display.m_41764_(1);

		boolean changed = !sameDisplayStack(kwami.m_21205_(), display);
		if (changed) {
			kwami.m_21008_(InteractionHand.MAIN_HAND, display);
			kwami.f_19864_ = true;
		}
		// The held item is synced whenever it changes, and otherwise again every 40 ticks while
		// unchanged.
		if (changed || kwami.f_19797_ % 40 == 0)
			KwamiBondNetwork.syncKwamiHeldItem(kwami, display);
	}

	private static boolean sameDisplayStack(ItemStack first, ItemStack second) {
		// Counts are compared explicitly as well as item and tag.
		return first.m_41613_() == second.m_41613_() && ItemStack.m_150942_(first, second);
	}

	private static void dropReturnItem(LivingEntity kwami, ItemStack stack) {
		if (!stack.m_41619_())
			kwami.m_19983_(stack);
	}

	private static ItemStack takeMiraculousFromPlayer(ServerPlayer player, KwamiMapping mapping) {
		// The curio slots are checked before the main inventory, and only one item is taken.
		ItemStack fromCurios = takeMiraculousFromCurios(player, mapping);
		if (!fromCurios.m_41619_())
			return fromCurios;

		Inventory inventory = player.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			if (stack.m_41619_() || !mapping.matches(stack))
				continue;

			ItemStack taken = stack.m_41777_();
			taken.m_41764_(1);
			stack.m_41774_(1);
			if (stack.m_41619_())
				inventory.m_6836_(slot, ItemStack.f_41583_);
			inventory.m_6596_();
			// The change is pushed through the open menu so the client sees the item removed.
			player.f_36096_.m_38946_();
			return taken;
		}
		return ItemStack.f_41583_;
	}

	/**
	 * Returns null if the owner no longer holds this bond. Otherwise returns the first other
	 * online player carrying a miraculous owned by the owner.
	 */
	private static ServerPlayer findHolderOfOwnedMiraculous(ServerPlayer owner, KwamiMapping mapping) {
		boolean ownerStillBonded = owner.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
				.map(bond -> bond.hasBond(mapping.kwamiType()))
				.orElse(false);
		if (!ownerStillBonded)
			return null;

		for (ServerPlayer candidate : owner.m_20194_().m_6846_().m_11314_()) {
			if (candidate.equals(owner))
				continue;
			if (hasMiraculousOwnedBy(candidate, owner, mapping))
				return candidate;
		}
		return null;
	}

	/**
	 * Searches a 96-block box around every player in the owner's level and returns the item
	 * closest to any of those players.
	 */
	private static ItemEntity findDroppedOwnedMiraculous(ServerPlayer owner, KwamiMapping mapping) {
		ItemEntity closest = null;
		double closestDistance = Double.MAX_VALUE;

		for (ServerPlayer player : owner.m_20194_().m_6846_().m_11314_()) {
			if (player.m_284548_() != owner.m_284548_())
				continue;

			AABB searchArea = player.m_20191_().m_82400_(96.0);
			for (ItemEntity item : owner.m_284548_().m_6443_(ItemEntity.class, searchArea,
					entity -> entity.m_6084_() && !entity.m_32055_().m_41619_()
							&& isMiraculousOwnedBy(entity.m_32055_(), owner, mapping))) {
				double distance = player.m_20280_(item);
				if (distance < closestDistance) {
					closest = item;
					closestDistance = distance;
				}
			}
		}

		return closest;
	}

	private static ItemEntity findDroppedMatchingMiraculousNear(ServerLevel level, Vec3 center, double radius,
			KwamiMapping mapping) {
		ItemEntity closest = null;
		// The radius is used both for the box and as a squared-distance cutoff, so items in the
		// box corners beyond the radius are skipped. A radius of 8 gives a cutoff of 64.
		double closestDistance = radius * radius;
		AABB searchArea = new AABB(center, center).m_82400_(radius);
		for (ItemEntity itemEntity : level.m_6443_(ItemEntity.class, searchArea,
				entity -> entity.m_6084_() && !entity.m_32055_().m_41619_() && mapping.matches(entity.m_32055_()))) {
			double distance = itemEntity.m_20182_().m_82557_(center);
			if (distance < closestDistance) {
				closest = itemEntity;
				closestDistance = distance;
			}
		}
		return closest;
	}

	private static boolean hasMiraculousOwnedBy(ServerPlayer holder, ServerPlayer owner, KwamiMapping mapping) {
		Inventory inventory = holder.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			if (isMiraculousOwnedBy(inventory.m_8020_(slot), owner, mapping))
				return true;
		}
		// The inventory is checked before the curio slots.
		return hasCurioMiraculousOwnedBy(holder, owner, mapping);
	}
}
