/*
 * Runs the server side of the player–kwami bond: it attaches and syncs a bond capability, turns
 * clicks with treats or essence into bond changes, perches kwamis on three body slots on a sneak
 * hit, and drives each tagged kwami once per living tick. updateKwamiBehavior walks its modes in
 * priority order and stops at the first that takes the tick: realm display, courier lingering,
 * perch, freeze, ancient control, dropped-item retrieval, long-range carry, box lingering, then
 * orbit or idle hover. Per-kwami state lives in the entity's persistent NBT under the keys below,
 * while two static maps carry memory between events. Toss and death-drop events fill the
 * tracked-drop map that retrieval reads and that player and kwami pickups clear.
 */
package com.beldebex.bond;

import com.beldebex.BeldeBex;
import com.beldebex.ancient.AncientKwamiControlEvents;
import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.kwami.CarriedKwamiEvents;
import com.beldebex.kwami.KwamiAmbientBehavior;
import com.beldebex.kwami.KwamiNoClipSafety;
import com.beldebex.realm.KwamiRealmEvents;
import com.beldebex.registry.BeldeBexTags;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModGameRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class KwamiBondEvents {
	/**
	 * Freeze keys in a kwami's persistent NBT. FROZEN_KEY marks the toggle; FROZEN_GROUNDED_KEY
	 * records that holdFrozen has already placed the kwami on the ground, so later ticks only move
	 * it again when its height drifts by more than 0.05.
	 */
	private static final String FROZEN_KEY = "BeldeBexFrozen";
	private static final String FROZEN_GROUNDED_KEY = "BeldeBexFrozenGrounded";
	/**
	 * RETRIEVE_STACK_KEY holds the carried item as a compound tag (the checks use NBT type id 10)
	 * while the kwami delivers it; RETRIEVE_ITEM_KEY holds the UUID of the item entity being flown
	 * to. The presence of either key means retrieval is in progress.
	 */
	private static final String RETRIEVE_STACK_KEY = "BeldeBexRetrieveMiraculous";
	private static final String RETRIEVE_ITEM_KEY = "BeldeBexRetrieveMiraculousItem";
	/**
	 * Stall-detection memory for retrieval flight: last position, last distance that counted as
	 * progress, and a count of ticks without progress. clearRetrievalMovementMemory removes all
	 * five keys together.
	 */
	private static final String RETRIEVE_LAST_X_KEY = "BeldeBexRetrieveLastX";
	private static final String RETRIEVE_LAST_Y_KEY = "BeldeBexRetrieveLastY";
	private static final String RETRIEVE_LAST_Z_KEY = "BeldeBexRetrieveLastZ";
	private static final String RETRIEVE_LAST_DISTANCE_KEY = "BeldeBexRetrieveLastDistance";
	private static final String RETRIEVE_STUCK_TICKS_KEY = "BeldeBexRetrieveStuckTicks";
	/**
	 * This class only removes these two keys, and does so when retrieval work begins for the
	 * kwami.
	 */
	private static final String CARRIER_OWNER_KEY = "BeldeBexCarrierOwner";
	private static final String CARRIER_MISSING_SINCE_KEY = "BeldeBexCarrierMissingSince";
	/**
	 * The presence of PERCH_OWNER_KEY is what marks a kwami as perched; PERCH_SLOT_KEY stores 0, 1
	 * or 2 and is revalidated every tick by updatePerchedKwami.
	 */
	private static final String PERCH_OWNER_KEY = "BeldeBexPerchOwner";
	private static final String PERCH_SLOT_KEY = "BeldeBexPerchSlot";
	/**
	 * Bond progress added by each essence offering; the chat messages report the percent that
	 * results.
	 */
	private static final int OFFERING_BOND_PROGRESS = 10;
	/**
	 * Scans for untracked drops run only when (tickCount + entity id) is a multiple of 10, so
	 * kwamis scan on different ticks.
	 */
	private static final int RETRIEVE_SCAN_INTERVAL_TICKS = 10;
	/**
	 * A tossed item becomes retrievable 100 ticks after the toss; death drops pass 0, so a kwami
	 * may start at once.
	 */
	private static final int RETRIEVE_PLAYER_DROP_GRACE_TICKS = 100;
	private static final int PERCH_SLOT_LEFT_SHOULDER = 0;
	private static final int PERCH_SLOT_HEAD = 1;
	private static final int PERCH_SLOT_RIGHT_SHOULDER = 2;
	/**
	 * Bounds the slot loop in firstOpenPerchSlot and the range check in updatePerchedKwami; valid
	 * slots are 0 to 2.
	 */
	private static final int PERCH_SLOT_COUNT = 3;
	/**
	 * findGroundBelow scans at most this many blocks down, clamped to the level's lowest Y.
	 */
	private static final int FROZEN_GROUND_SEARCH_BLOCKS = 32;
	/**
	 * Used as a squared radius (48 * 48) for choosing the freeze target and for relinking a bond
	 * to a new kwami entity.
	 */
	private static final double CONTROL_RANGE = 48.0D;
	/**
	 * Orbit height runs from 0.75 above the player's feet up to eye height plus 0.75; lane n sits
	 * at radius 1.55 + 0.34n, so lane 10 orbits at 4.95 before per-kwami jitter.
	 */
	private static final double ORBIT_LOW_HEIGHT = 0.75D;
	private static final double ORBIT_HIGH_HEIGHT_PADDING = 0.75D;
	private static final double ORBIT_INNER_RADIUS = 1.55D;
	private static final double ORBIT_RING_SPACING = 0.34D;
	private static final double ORBIT_RADIUS_WAVE = 0.11D;
	private static final int ORBIT_LANE_COUNT = 11;
	/**
	 * The untracked scan first looks 10 blocks around the kwami, then 24 blocks around the player;
	 * 24 also bounds owner-less items in itemMatchesRetrievalBond.
	 */
	private static final double RETRIEVE_ITEM_RADIUS = 10.0D;
	private static final double RETRIEVE_OWNER_RADIUS = 24.0D;
	private static final double RETRIEVE_MOVE_SPEED = 0.58D;
	/**
	 * When a retrieval target is more than 64 blocks away and no player is within 96 blocks of the
	 * kwami, it is moved to 12 blocks short of the target instead of flying the whole way.
	 */
	private static final double RETRIEVE_LONG_DISTANCE_CATCHUP_DISTANCE = 64.0D;
	private static final double RETRIEVE_LONG_DISTANCE_TARGET_GAP = 12.0D;
	private static final double RETRIEVE_VISIBLE_FLIGHT_RADIUS = 96.0D;
	/**
	 * A controlled kwami more than 96 blocks from its player is stored in that player's inventory,
	 * compared as 96 squared.
	 */
	private static final double AUTO_CARRY_DISTANCE = 96.0D;
	/**
	 * Retrieval counts as stuck after 60 ticks in which the distance never shrank by 0.08 while
	 * more than 0.75 away; recovery then pushes the kwami up to 1.35 blocks along the direct line.
	 */
	private static final int RETRIEVE_STUCK_RECOVERY_TICKS = 60;
	private static final double RETRIEVE_STUCK_PROGRESS_DISTANCE = 0.08D;
	private static final double RETRIEVE_STUCK_MIN_DISTANCE = 0.75D;
	private static final double RETRIEVE_STUCK_PHASE_STEP = 1.35D;
	/**
	 * A tracked drop that can no longer be found is forgotten once more than 6000 ticks have
	 * passed since its ready time.
	 */
	private static final int RETRIEVE_TRACKED_TARGET_EXPIRY_TICKS = 6000;
	private static final double PERCH_ANCHOR_SEARCH_RADIUS = 24.0D;
	/**
	 * One remembered drop per owner UUID and normalized kwami type, so a newer drop for the same
	 * pair replaces the older one. The map is static and spans every dimension, which is why each
	 * lookup also compares the stored dimension id.
	 */
	private static final Map<DroppedMiraculousKey, DroppedMiraculousTarget> DROPPED_MIRACULOUS_TARGETS = new HashMap<>();
	/**
	 * The kwami each player's last precise interaction acted on. The client sends the plain
	 * interaction of the same click next, and that one is only cancelled.
	 */
	private static final Map<UUID, UUID> PRECISE_KWAMI_INTERACTIONS = new HashMap<>();

	private KwamiBondEvents() {
	}

	/**
	 * Each player entity gets a fresh KwamiBondProvider under kwami_plus:kwami_bond, and the
	 * invalidate listener passes Forge's invalidation on to it.
	 */
	@SubscribeEvent
	public static void attachPlayerCapabilities(AttachCapabilitiesEvent<Entity> event) {
		if (event.getObject() instanceof Player) {
			KwamiBondProvider provider = new KwamiBondProvider();
			event.addCapability(new ResourceLocation("kwami_plus", "kwami_bond"), provider);
			event.addListener(provider::invalidate);
		}
	}

	@SubscribeEvent
	public static void copyBondOnRespawn(PlayerEvent.Clone event) {
		// The old player's capabilities are invalidated by the time Clone fires, so they are
		// revived for the copy and invalidated again afterwards; without reviveCaps the lookup
		// yields nothing and the bond would be lost.
		event.getOriginal().reviveCaps();
		event.getOriginal().getCapability(KwamiBondProvider.KWAMI_BOND)
			.ifPresent(oldBond -> event.getEntity().getCapability(KwamiBondProvider.KWAMI_BOND)
				.ifPresent(newBond -> newBond.copyFrom(oldBond)));
		event.getOriginal().invalidateCaps();
	}

	/**
	 * Login, respawn and a dimension change each resend the whole bond to that client through
	 * syncBond.
	 */
	@SubscribeEvent
	public static void syncBondOnLogin(PlayerEvent.PlayerLoggedInEvent event) {
		syncBond(event.getEntity());
	}

	@SubscribeEvent
	public static void syncBondOnRespawn(PlayerEvent.PlayerRespawnEvent event) {
		syncBond(event.getEntity());
	}

	@SubscribeEvent
	public static void syncBondOnChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		syncBond(event.getEntity());
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		KwamiBondCommands.register(event.getDispatcher());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void keepGlobalKwamiFollowDisabled(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.START) {
			return;
		}
		if (event.getServer().m_129900_().m_46207_(NastyasMiracleStonesModModGameRules.TEST_KWAMI_BEHAVIOR)) {
			event.getServer().m_129900_().m_46170_(NastyasMiracleStonesModModGameRules.TEST_KWAMI_BEHAVIOR).m_46246_(false, event.getServer());
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void anchorPerchedKwamisToPlayer(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}

		AABB searchArea = player.m_20191_().m_82400_(PERCH_ANCHOR_SEARCH_RADIUS);
		for (LivingEntity kwami : level.m_6443_(
			LivingEntity.class,
			searchArea,
			entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
				&& isPerchedBy(entity, player)
				&& !MiracleBoxKwamiEvents.hasActiveCourierJob(entity))) {
			updatePerchedKwami(kwami);
		}
	}

	@SubscribeEvent
	public static void rememberTossedMiraculous(ItemTossEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayer player)) {
			return;
		}

		rememberDroppedMiraculous(event.getEntity(), player, RETRIEVE_PLAYER_DROP_GRACE_TICKS);
	}

	@SubscribeEvent
	public static void rememberDeathDroppedMiraculous(LivingDropsEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}

		for (ItemEntity drop : event.getDrops()) {
			rememberDroppedMiraculous(drop, player, 0);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void attachKwamiToPickedUpMiraculous(EntityItemPickupEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}

		removeTrackedDroppedMiraculous(event.getItem());
		MiracleBoxKwamiEvents.attachPickedUpMiraculousToHolder(player, event.getItem().m_32055_());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void bondWithKwamiSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		if (handleKwamiInteraction(event.getEntity(), event.getTarget(), event.getHand(), event.getItemStack())) {
			PRECISE_KWAMI_INTERACTIONS.put(event.getEntity().m_20148_(), event.getTarget().m_20148_());
			event.setCancellationResult(InteractionResult.SUCCESS);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void bondWithKwami(PlayerInteractEvent.EntityInteract event) {
		// Parsed as (server player and remembered target matches) or handleKwamiInteraction.
		// remove runs for every plain interaction by a server player, so a remembered id lasts at
		// most until that player's next plain interaction; on a match the click is cancelled
		// without acting a second time.
		if (event.getEntity() instanceof ServerPlayer player
				&& event.getTarget().m_20148_().equals(PRECISE_KWAMI_INTERACTIONS.remove(player.m_20148_()))
				|| handleKwamiInteraction(event.getEntity(), event.getTarget(), event.getHand(), event.getItemStack())) {
			event.setCancellationResult(InteractionResult.SUCCESS);
			event.setCanceled(true);
		}
	}

	/**
	 * Precedence: a treat in any hand, then essence in any hand, then a sneak opens the menu.
	 * Holding essence in either hand stops a sneak-click from opening the menu. Only the main
	 * hand's interactions act, so a click the client also tries with the off hand acts once.
	 */
	private static boolean handleKwamiInteraction(Player actor, Entity target, InteractionHand hand, ItemStack eventStack) {
		// Non-server players and off-hand events return false, so the event continues unchanged.
		if (!(actor instanceof ServerPlayer player) || hand != InteractionHand.MAIN_HAND) {
			return false;
		}

		if (!target.m_6095_().m_204039_(BeldeBexTags.KWAMIS)) {
			return false;
		}

		// Entity types with no registry key are ignored; every later bond lookup uses the
		// normalized id rather than the raw key.
		ResourceLocation kwamiType = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
		if (kwamiType == null) {
			return false;
		}
		ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);

		ReplacementTreat replacementTreat = replacementTreat(player, hand, eventStack);
		if (replacementTreat != null) {
			giveReplacementKwagatama(player, target, normalizedKwamiType, replacementTreat);
			return true;
		}

		ItemStack offering = essenceOffering(player, hand, eventStack);
		if (!offering.m_41619_()) {
			giveEssenceToKwami(player, target, normalizedKwamiType, offering);
			return true;
		}

		if (player.m_6144_()) {
			openFriendSettingsMenu(player, target, normalizedKwamiType);
			return true;
		}

		return false;
	}

	/**
	 * Used from outside the click path: it needs no sneak or hand event and skips treats. It
	 * returns true once essence was found in either hand, including when giveEssenceToKwami then
	 * refuses because another owner holds the bond.
	 */
	public static boolean feedEssenceFromHeldItem(ServerPlayer player, LivingEntity kwami) {
		if (player == null || kwami == null || !kwami.m_6095_().m_204039_(BeldeBexTags.KWAMIS)) {
			return false;
		}

		ResourceLocation kwamiType = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
		if (kwamiType == null) {
			return false;
		}

		// essenceOffering checks the given stack, that hand and then the other hand, so main-hand
		// essence wins over off-hand essence.
		ItemStack offering = essenceOffering(player, InteractionHand.MAIN_HAND, player.m_21205_());
		if (offering.m_41619_()) {
			offering = essenceOffering(player, InteractionHand.OFF_HAND, player.m_21206_());
		}
		if (offering.m_41619_()) {
			return false;
		}

		giveEssenceToKwami(player, kwami, KwamiBond.normalizeKwamiType(kwamiType), offering);
		return true;
	}

	/**
	 * Checks the event's stack, then the same hand, then the other hand; for example with an empty
	 * main hand and a treat in the off hand, the off-hand stack is returned and that stack is
	 * shrunk later.
	 */
	private static ReplacementTreat replacementTreat(ServerPlayer player, InteractionHand hand, ItemStack eventStack) {
		ReplacementTreat eventTreat = replacementTreat(eventStack);
		if (eventTreat != null) {
			return eventTreat;
		}

		ReplacementTreat handTreat = replacementTreat(player.m_21120_(hand));
		if (handTreat != null) {
			return handTreat;
		}

		InteractionHand otherHand = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		return replacementTreat(player.m_21120_(otherHand));
	}

	/**
	 * Maps each of the ten treat items to the kwami type it may replace; empty or other stacks
	 * give null.
	 */
	private static ReplacementTreat replacementTreat(ItemStack stack) {
		if (stack.m_41619_()) {
			return null;
		}
		if (stack.m_150930_(BeldeBex.DELICIOUS_TIKKI_MACARON.get())) {
			return new ReplacementTreat(stack, kwamiType("tikki"));
		}
		if (stack.m_150930_(BeldeBex.DELICIOUS_PLAGG_CAMEMBERT.get())) {
			return new ReplacementTreat(stack, kwamiType("plagg"));
		}
		if (stack.m_150930_(BeldeBex.DELICIOUS_NOOROO_HIBISCUS.get())) {
			return new ReplacementTreat(stack, kwamiType("nooroo"));
		}
		if (stack.m_150930_(BeldeBex.DELICIOUS_TRIXX_BERRIES.get())) {
			return new ReplacementTreat(stack, kwamiType("trixx"));
		}
		if (stack.m_150930_(BeldeBex.DELICIOUS_POLLEN_HONEYCOMB.get())) {
			return new ReplacementTreat(stack, kwamiType("pollen"));
		}
		if (stack.m_150930_(BeldeBex.DELICIOUS_WAYZZ_KELP.get())) {
			return new ReplacementTreat(stack, kwamiType("wayzz"));
		}
		if (stack.m_150930_(BeldeBex.DELICIOUS_DUUSU_ALMOND.get())) {
			return new ReplacementTreat(stack, kwamiType("duusu"));
		}
		if (stack.m_150930_(BeldeBex.DELICIOUS_LUUNA_BANANA.get())) {
			return new ReplacementTreat(stack, kwamiType("luuna"));
		}
		if (stack.m_150930_(BeldeBex.DELICIOUS_MEI_SHI_JADE.get())) {
			return new ReplacementTreat(stack, kwamiType("mei_shi"));
		}
		if (stack.m_150930_(BeldeBex.DELICIOUS_CROAAK_LIME_MACARON.get())) {
			return new ReplacementTreat(stack, kwamiType("croaak"));
		}
		return null;
	}

	/**
	 * Gate order: the treat must match this kwami's normalized type, no other owner may block the
	 * bond, and the player's bond must be at ally level. Only then is the treat consumed and a
	 * kwagatama given.
	 */
	private static void giveReplacementKwagatama(ServerPlayer player, Entity target, ResourceLocation normalizedKwamiType, ReplacementTreat treat) {
		if (!treat.kwamiType().equals(normalizedKwamiType)) {
			player.m_213846_(Component.m_237115_(
				"message.kwami_plus.kwagatama.replacement_wrong_treat"
			));
			return;
		}

		LivingEntity kwami = target instanceof LivingEntity living ? living : null;
		Optional<KwamiBondOwnership.Owner> blockingOwner = MiracleBoxKwamiEvents.findBlockingBondOwner(player, normalizedKwamiType, kwami);
		if (blockingOwner.isPresent()) {
			player.m_213846_(Component.m_237110_(
				"message.kwami_plus.bond.stolen",
				target.m_5446_(),
				blockingOwner.get().ownerName()
			));
			return;
		}

		player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond -> {
			Optional<KwamiBond.Entry> entry = bond.getBond(normalizedKwamiType);
			if (entry.isEmpty() || entry.get().percent() < KwamiBond.ALLY_THRESHOLD) {
				player.m_213846_(Component.m_237110_(
					"message.kwami_plus.kwagatama.replacement_locked",
					target.m_5446_()
				));
				return;
			}

			// The entity link and ownership claim are written before the item changes hands, and
			// the client sync comes after the reward, so the client sees the final bond state.
			bond.updateKnownKwamiEntity(normalizedKwamiType, target.m_20148_(), target.m_5446_().getString());
			MiracleBoxKwamiEvents.claimBondOwnership(player, normalizedKwamiType, kwami);
			consumeOffering(player, treat.stack());
			giveKwagatama(player, normalizedKwamiType);
			KwamiBondNetwork.syncTo(player, bond);
			player.m_213846_(Component.m_237110_(
				"message.kwami_plus.kwagatama.replacement_given",
				target.m_5446_()
			));
		});
	}

	/**
	 * Returns the stack it found, not a copy, so consumeOffering shrinks that stack directly;
	 * ItemStack.f_41583_ is returned when no hand holds essence.
	 */
	private static ItemStack essenceOffering(ServerPlayer player, InteractionHand hand, ItemStack eventStack) {
		if (!eventStack.m_41619_() && eventStack.m_150930_(BeldeBex.KWAMI_ESSENCE.get())) {
			return eventStack;
		}
		ItemStack handStack = player.m_21120_(hand);
		if (!handStack.m_41619_() && handStack.m_150930_(BeldeBex.KWAMI_ESSENCE.get())) {
			return handStack;
		}

		InteractionHand otherHand = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		ItemStack otherStack = player.m_21120_(otherHand);
		return !otherStack.m_41619_() && otherStack.m_150930_(BeldeBex.KWAMI_ESSENCE.get()) ? otherStack : ItemStack.f_41583_;
	}

	/**
	 * Progress is added and ownership claimed before any message is chosen. Only one message is
	 * sent: a first bond (old percent 0 or less) wins, then reaching ally, which also gives a
	 * kwagatama, then reaching friend, else plain progress.
	 */
	private static void giveEssenceToKwami(ServerPlayer player, Entity target, ResourceLocation normalizedKwamiType, ItemStack offering) {
		LivingEntity kwami = target instanceof LivingEntity living ? living : null;
		Optional<KwamiBondOwnership.Owner> blockingOwner = MiracleBoxKwamiEvents.findBlockingBondOwner(player, normalizedKwamiType, kwami);
		if (blockingOwner.isPresent()) {
			player.m_213846_(Component.m_237110_(
				"message.kwami_plus.bond.stolen",
				target.m_5446_(),
				blockingOwner.get().ownerName()
			));
			return;
		}

		player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond -> {
			KwamiBond.BondChange change = bond.addBondProgress(normalizedKwamiType, target.m_20148_(), target.m_5446_().getString(), OFFERING_BOND_PROGRESS);
			MiracleBoxKwamiEvents.claimBondOwnership(player, normalizedKwamiType, kwami);
			consumeOffering(player, offering);

			if (change.oldPercent() <= 0) {
				player.m_213846_(Component.m_237110_(
					"message.kwami_plus.bond.created",
					target.m_5446_(),
					change.newPercent()
				));
			} else if (change.becameAlly()) {
				giveKwagatama(player, normalizedKwamiType);
				player.m_213846_(Component.m_237110_(
					"message.kwami_plus.bond.ally",
					target.m_5446_()
				));
			} else if (change.becameFriend()) {
				player.m_213846_(Component.m_237110_(
					"message.kwami_plus.bond.friend",
					target.m_5446_()
				));
			} else {
				player.m_213846_(Component.m_237110_(
					"message.kwami_plus.bond.progress",
					target.m_5446_(),
					change.newPercent(),
					KwamiBond.getRelationshipLabel(change.newPercent())
				));
			}

			KwamiBondNetwork.syncTo(player, bond);
		});
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void perchKwamiOnSneakAttack(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_6144_()) {
			return;
		}

		Entity target = event.getTarget();
		if (!(target instanceof LivingEntity kwami) || !target.m_6095_().m_204039_(BeldeBexTags.KWAMIS)) {
			return;
		}

		// Cancelled before any further check, so a sneak hit never damages a tagged kwami even
		// when perching is refused.
		event.setCanceled(true);
		ResourceLocation kwamiType = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
		if (kwamiType == null) {
			return;
		}
		ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);

		if (isPerchedBy(kwami, player)) {
			removePerchedKwami(player, kwami);
			return;
		}

		Optional<KwamiBondOwnership.Owner> blockingOwner = MiracleBoxKwamiEvents.findBlockingBondOwner(player, normalizedKwamiType, kwami);
		if (blockingOwner.isPresent()) {
			player.m_213846_(Component.m_237110_(
				"message.kwami_plus.bond.stolen",
				target.m_5446_(),
				blockingOwner.get().ownerName()
			));
			return;
		}
		// A bond of any percent or an owned box kwami is enough to perch; it needs no friend or
		// ally level.
		if (!canCarryKwami(player, kwami, normalizedKwamiType)) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.perch.locked"));
			return;
		}

		int slot = firstOpenPerchSlot(player, kwami);
		if (slot < 0) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.perch.full"));
			return;
		}

		perchKwami(player, kwami, normalizedKwamiType, slot);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void updateKwamiBehavior(LivingEvent.LivingTickEvent event) {
		LivingEntity kwami = event.getEntity();
		// Only the server side of tagged kwamis is driven here.
		if (kwami.m_9236_().m_5776_() || !kwami.m_6095_().m_204039_(BeldeBexTags.KWAMIS)) {
			return;
		}

		if (KwamiRealmEvents.isRealmDisplay(kwami)) {
			return;
		}

		// A courier kwami is handled here only while box lingering accepts it; otherwise it falls
		// through to the normal steps.
		if (MiracleBoxKwamiEvents.hasActiveCourierJob(kwami) && MiracleBoxKwamiEvents.updateBoxLingering(kwami)) {
			return;
		}

		if (updatePerchedKwami(kwami)) {
			return;
		}

		if (isFrozen(kwami)) {
			// A frozen kwami whose box state no longer allows freezing is given to box lingering;
			// if lingering declines, the kwami stays frozen.
			if (MiracleBoxKwamiEvents.boxStateInvalidatesFrozenKwami(kwami) && MiracleBoxKwamiEvents.updateBoxLingering(kwami)) {
				return;
			}
			holdFrozen(kwami);
			return;
		}

		if (AncientKwamiControlEvents.isControlledKwami(kwami)) {
			return;
		}

		// The retrieval controller may be another player than the regular one: a tagged owner,
		// then any tracked-drop owner in this level, else the regular controller. The regular
		// controller may be only a friend, hence the ally check here.
		KwamiController controller = findController(kwami);
		KwamiController retrievalController = findDroppedMiraculousRetrievalController(kwami, controller);
		if (retrievalController != null && retrievalController.bond().percent() >= KwamiBond.ALLY_THRESHOLD) {
			if (updateDroppedMiraculousRetrieval(kwami, retrievalController)) {
				return;
			}
		}

		// Squared distance against 96 * 96 = 9216. Busy kwamis are skipped, and if storing fails
		// the kwami continues to the later steps.
		if (controller != null
			&& !MiracleBoxKwamiEvents.isBusyKwami(kwami)
			&& controller.player().m_20280_(kwami) > AUTO_CARRY_DISTANCE * AUTO_CARRY_DISTANCE
			&& CarriedKwamiEvents.storeKwamiInPlayerInventory(controller.player(), kwami)) {
			return;
		}

		if (MiracleBoxKwamiEvents.updateBoxLingering(kwami)) {
			return;
		}

		// An uncontrolled kwami follows the KWAMI_NO_CLIPPING game rule; a controlled one follows
		// its bond's own setting, written to f_19794_ every tick.
		boolean noClipEnabled = controller == null
			? kwami.m_9236_().m_46469_().m_46207_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING)
			: controller.bond().noClipEnabled();
		kwami.f_19794_ = noClipEnabled;

		// Following kwamis orbit; a controlled non-following kwami with no-clip hovers near eye
		// height with its velocity damped by 0.45 per tick; an uncontrolled no-clip kwami is kept
		// floating; any other kwami gets no more changes here.
		if (controller != null && controller.bond().followEnabled()) {
			orbitPlayer(kwami, controller);
		} else if (controller != null) {
			if (noClipEnabled) {
				Vec3 safeReference = controller.player().m_20182_().m_82520_(0.0D, controller.player().m_20192_() * 0.85D, 0.0D);
				KwamiNoClipSafety.keepVisible(kwami, safeReference);
				kwami.m_20242_(true);
				kwami.m_20256_(kwami.m_20184_().m_82490_(0.45D));
				setAnimation(kwami, "fly");
			} else {
				kwami.m_20242_(false);
			}
		} else if (noClipEnabled) {
			KwamiNoClipSafety.keepFloating(kwami);
		}
	}

	/**
	 * Toggles the nearest kwami within 48 blocks whose matching item the player has; having a bond
	 * is not required. Freezing resets the grounded flag so holdFrozen places it afresh.
	 */
	public static void toggleNearestKwamiFreeze(ServerPlayer player) {
		LivingEntity kwami = findNearestOwnedKwami(player);
		if (kwami == null) {
			player.m_213846_(Component.m_237115_(
				"message.kwami_plus.freeze.no_kwami"
			));
			return;
		}

		boolean frozen = !isFrozen(kwami);
		CompoundTag data = kwami.getPersistentData();
		data.m_128379_(FROZEN_KEY, frozen);
		if (frozen) {
			data.m_128379_(FROZEN_GROUNDED_KEY, false);
			holdFrozen(kwami);
			player.m_213846_(Component.m_237110_(
				"message.kwami_plus.freeze.enabled",
				kwami.m_5446_()
			));
		} else {
			releaseFrozen(kwami);
			player.m_213846_(Component.m_237110_(
				"message.kwami_plus.freeze.disabled",
				kwami.m_5446_()
			));
		}
	}

	/**
	 * Lets other code take the single item a kwami is carrying to a player: the retrieval keys are
	 * cleared, the held display emptied and the kwami left hovering with navigation stopped.
	 * Returns ItemStack.f_41583_ when nothing is carried or the stored tag reads as empty.
	 */
	public static ItemStack takeInterceptedRetrievedMiraculous(LivingEntity kwami) {
		if (kwami == null || !kwami.getPersistentData().m_128425_(RETRIEVE_STACK_KEY, 10)) {
			return ItemStack.f_41583_;
		}

		CompoundTag data = kwami.getPersistentData();
		ItemStack carried = ItemStack.m_41712_(data.m_128469_(RETRIEVE_STACK_KEY));
		if (carried.m_41619_()) {
			data.m_128473_(RETRIEVE_STACK_KEY);
			data.m_128473_(RETRIEVE_ITEM_KEY);
			clearRetrievalMovementMemory(data);
			return ItemStack.f_41583_;
		}

		// Forced to count 1 whatever the stored tag says, so only one item ever leaves the kwami.
		carried.m_41764_(1);
		data.m_128473_(RETRIEVE_STACK_KEY);
		data.m_128473_(RETRIEVE_ITEM_KEY);
		clearRetrievalMovementMemory(data);
		setDisplayedHeldItem(kwami, ItemStack.f_41583_);
		kwami.m_20256_(Vec3.f_82478_);
		kwami.m_20242_(true);
		kwami.f_19794_ = false;
		if (kwami instanceof Mob mob) {
			mob.m_21557_(false);
			mob.m_21573_().m_26573_();
		}
		kwami.f_19864_ = true;
		return carried;
	}

	/**
	 * Returns true when retrieval takes this tick. The order is delivering a carried item, then
	 * flying to a chosen item, then the tracked drop for this controller's key, and only last a
	 * periodic area scan.
	 */
	private static boolean updateDroppedMiraculousRetrieval(LivingEntity kwami, KwamiController controller) {
		CompoundTag data = kwami.getPersistentData();
		// Carrier keys are removed and navigation is stopped each tick while any retrieval work
		// exists.
		if (hasRetrievalWork(kwami, controller, data)) {
			suspendCarrierCompanionForRetrieval(kwami);
		}

		if (data.m_128425_(RETRIEVE_STACK_KEY, 10)) {
			return deliverRetrievedMiraculous(kwami, controller, data);
		}

		if (data.m_128403_(RETRIEVE_ITEM_KEY)) {
			return continueDroppedMiraculousPickup(kwami, controller, data);
		}

		if (kwami.m_9236_() instanceof ServerLevel serverLevel) {
			DroppedMiraculousTarget trackedTarget = getTrackedDroppedMiraculousTarget(serverLevel, controller);
			if (trackedTarget != null) {
				// Before the ready time nothing is looked up, so a tossed item is never chosen
				// during its grace period.
				ItemEntity tracked = serverLevel.m_46467_() >= trackedTarget.readyGameTime()
					? findTrackedDroppedMiraculousForAlly(serverLevel, kwami, controller)
					: null;
				if (tracked != null) {
					data.m_128362_(RETRIEVE_ITEM_KEY, tracked.m_20148_());
					return continueDroppedMiraculousPickup(kwami, controller, data);
				}
				// Checked again because findTrackedDroppedMiraculousForAlly may have removed an
				// expired entry; while the entry remains, the kwami flies to its remembered
				// position or, before the ready time, hovers in place.
				if (getTrackedDroppedMiraculousTarget(serverLevel, controller) != null) {
					reserveTrackedDroppedMiraculousRetrieval(kwami, trackedTarget);
					return true;
				}
			}
		}

		// Example: a kwami with id 7 on tick 33 scans, since (33 + 7) % 10 == 0; on ticks 34 to 42
		// it does not.
		if ((kwami.f_19797_ + kwami.m_19879_()) % RETRIEVE_SCAN_INTERVAL_TICKS != 0) {
			return false;
		}

		ItemEntity item = findDroppedMiraculousForAlly(kwami, controller);
		if (item == null) {
			return false;
		}

		data.m_128362_(RETRIEVE_ITEM_KEY, item.m_20148_());
		return continueDroppedMiraculousPickup(kwami, controller, data);
	}

	private static boolean hasRetrievalWork(LivingEntity kwami, KwamiController controller, CompoundTag data) {
		return data.m_128425_(RETRIEVE_STACK_KEY, 10)
			|| data.m_128403_(RETRIEVE_ITEM_KEY)
			|| (kwami.m_9236_() instanceof ServerLevel serverLevel && getTrackedDroppedMiraculousTarget(serverLevel, controller) != null);
	}

	private static void suspendCarrierCompanionForRetrieval(LivingEntity kwami) {
		CompoundTag data = kwami.getPersistentData();
		data.m_128473_(CARRIER_OWNER_KEY);
		data.m_128473_(CARRIER_MISSING_SINCE_KEY);
		if (kwami instanceof Mob mob) {
			mob.m_21573_().m_26573_();
		}
	}

	/**
	 * The target is resolved from its stored UUID each tick. If it is gone, dead, empty or no
	 * longer fits this bond, the target and movement memory are cleared and the kwami restored,
	 * and false lets later steps run.
	 */
	private static boolean continueDroppedMiraculousPickup(LivingEntity kwami, KwamiController controller, CompoundTag data) {
		if (!(kwami.m_9236_() instanceof ServerLevel serverLevel)) {
			data.m_128473_(RETRIEVE_ITEM_KEY);
			clearRetrievalMovementMemory(data);
			return false;
		}

		Entity entity = serverLevel.m_8791_(data.m_128342_(RETRIEVE_ITEM_KEY));
		if (!(entity instanceof ItemEntity item) || !item.m_6084_() || item.m_32055_().m_41619_() || !itemMatchesRetrievalBond(item, controller)) {
			data.m_128473_(RETRIEVE_ITEM_KEY);
			clearRetrievalMovementMemory(data);
			restoreAfterRetrieval(kwami, controller);
			return false;
		}

		Vec3 target = droppedMiraculousPickupTarget(item);
		if (canReachDroppedMiraculous(kwami, item, target)) {
			pickUpDroppedMiraculous(kwami, item, data);
		} else {
			flyTowardRetrieval(kwami, target, RETRIEVE_MOVE_SPEED);
		}
		setAnimation(kwami, "fly");
		return true;
	}

	/**
	 * The tracked drop wins outright. Otherwise the nearest match within 10 blocks of the kwami
	 * seeds the search within 24 blocks of the player, and the nearer of the two, measured from
	 * the kwami, is returned.
	 */
	private static ItemEntity findDroppedMiraculousForAlly(LivingEntity kwami, KwamiController controller) {
		if (!(kwami.m_9236_() instanceof ServerLevel serverLevel)) {
			return null;
		}

		ItemEntity tracked = findTrackedDroppedMiraculousForAlly(serverLevel, kwami, controller);
		if (tracked != null) {
			return tracked;
		}

		ItemEntity closest = findClosestDroppedMiraculousInArea(serverLevel, kwami, controller, kwami.m_20191_().m_82400_(RETRIEVE_ITEM_RADIUS), null);
		return findClosestDroppedMiraculousInArea(serverLevel, kwami, controller, controller.player().m_20191_().m_82400_(RETRIEVE_OWNER_RADIUS), closest);
	}

	/**
	 * Strict less-than keeps the earlier candidate on a tie; with no seed the start distance is
	 * Double.MAX_VALUE, so any match replaces it.
	 */
	private static ItemEntity findClosestDroppedMiraculousInArea(
		ServerLevel serverLevel,
		LivingEntity kwami,
		KwamiController controller,
		AABB searchArea,
		ItemEntity currentClosest
	) {
		ResourceLocation bondedKwamiType = controller.bond().kwamiType();
		ItemEntity closest = currentClosest;
		double closestDistance = closest == null ? Double.MAX_VALUE : kwami.m_20280_(closest);
		for (ItemEntity item : serverLevel.m_6443_(ItemEntity.class, searchArea, entity -> entity.m_6084_() && !entity.m_32055_().m_41619_())) {
			ResourceLocation itemKwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(item.m_32055_());
			if (itemKwamiType == null || !itemKwamiType.equals(bondedKwamiType) || !itemMatchesRetrievalBond(item, controller)) {
				continue;
			}

			double distance = kwami.m_20280_(item);
			if (distance < closestDistance) {
				closest = item;
				closestDistance = distance;
			}
		}
		return closest;
	}

	/**
	 * Order matters: a tracked item still inside its grace time is refused even if owned, a
	 * tracked item is accepted without owner or distance checks, an owner tag must name this
	 * player, and untagged items must be within 24 blocks of the player and come from or lie near
	 * them.
	 */
	private static boolean itemMatchesRetrievalBond(ItemEntity item, KwamiController controller) {
		ResourceLocation itemKwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(item.m_32055_());
		if (itemKwamiType == null || !itemKwamiType.equals(controller.bond().kwamiType())) {
			return false;
		}
		if (isTrackedDroppedMiraculousWaiting(item, controller)) {
			return false;
		}
		if (isTrackedDroppedMiraculous(item, controller)) {
			return true;
		}

		Optional<KwamiBondOwnership.Owner> owner = KwamiBondOwnership.read(item.m_32055_().m_41783_(), controller.bond().kwamiType());
		if (owner.isPresent()) {
			return owner.get().ownerId().equals(controller.player().m_20148_());
		}
		return controller.player().m_20280_(item) <= RETRIEVE_OWNER_RADIUS * RETRIEVE_OWNER_RADIUS && wasDroppedByOrNearPlayer(item, controller.player());
	}

	/**
	 * The first of the reflective owner and thrower UUIDs that is present decides alone; with
	 * neither, the item must be within 8 blocks, since 64 is a squared distance.
	 */
	private static boolean wasDroppedByOrNearPlayer(ItemEntity item, ServerPlayer player) {
		UUID owner = getItemEntityUuid(item, "getOwner");
		if (owner != null) {
			return owner.equals(player.m_20148_());
		}

		UUID thrower = getItemEntityUuid(item, "getThrower");
		if (thrower != null) {
			return thrower.equals(player.m_20148_());
		}

		return player.m_20280_(item) <= 64.0D;
	}

	/**
	 * Only public no-argument methods are found by getMethod; a missing method, a failed call or a
	 * non-UUID result all give null.
	 */
	private static UUID getItemEntityUuid(ItemEntity item, String methodName) {
		try {
			Method method = item.getClass().getMethod(methodName);
			Object result = method.invoke(item);
			return result instanceof UUID uuid ? uuid : null;
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	/**
	 * One item is split off: for a stack of 3 the kwami carries 1 and the entity keeps 2, while a
	 * stack of 1 removes the entity. The tracked entry is removed first, and the copy is stored as
	 * NBT so carrying survives between ticks.
	 */
	private static void pickUpDroppedMiraculous(LivingEntity kwami, ItemEntity item, CompoundTag data) {
		ItemStack stack = item.m_32055_();
		ItemStack carried = stack.m_41777_();
		carried.m_41764_(1);

		removeTrackedDroppedMiraculous(item);
		stack.m_41774_(1);
		if (stack.m_41619_()) {
			item.m_146870_();
		} else {
			item.m_32045_(stack);
		}

		CompoundTag itemTag = new CompoundTag();
		carried.m_41739_(itemTag);
		data.m_128365_(RETRIEVE_STACK_KEY, itemTag);
		data.m_128473_(RETRIEVE_ITEM_KEY);
		clearRetrievalMovementMemory(data);
		setDisplayedHeldItem(kwami, carried);
		kwami.m_20256_(Vec3.f_82478_);
		kwami.m_9236_().m_5594_(null, kwami.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.45F, 1.35F);
	}

	/**
	 * Aims at the item's position raised by half its height, capped at 0.2; for a height of 0.25
	 * the point is 0.125 up.
	 */
	private static Vec3 droppedMiraculousPickupTarget(ItemEntity item) {
		return item.m_20182_().m_82520_(0.0D, Math.min(0.2D, item.m_20206_() * 0.5D), 0.0D);
	}

	/**
	 * Reached when the kwami's box grown by 1.1 meets the item's box grown by 0.35, or when the
	 * target is within 2.25 horizontally and 2.5 vertically; for example dx = 1.5, dz = 1.5 gives
	 * 4.5, under 2.25 squared (5.0625).
	 */
	private static boolean canReachDroppedMiraculous(LivingEntity kwami, ItemEntity item, Vec3 target) {
		if (kwami.m_20191_().m_82400_(1.1D).m_82381_(item.m_20191_().m_82400_(0.35D))) {
			return true;
		}

		Vec3 delta = target.m_82546_(kwami.m_20182_());
		double horizontalDistanceSqr = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
		return horizontalDistanceSqr <= 2.25D * 2.25D && Math.abs(delta.f_82480_) <= 2.5D;
	}

	/**
	 * The stack is reread from NBT and shown as held each tick. Hand-over happens once the kwami
	 * is within the 1.35 threshold of a point at 0.7 of the player's eye height.
	 */
	private static boolean deliverRetrievedMiraculous(LivingEntity kwami, KwamiController controller, CompoundTag data) {
		ItemStack carried = ItemStack.m_41712_(data.m_128469_(RETRIEVE_STACK_KEY));
		setDisplayedHeldItem(kwami, carried);
		if (carried.m_41619_()) {
			data.m_128473_(RETRIEVE_STACK_KEY);
			data.m_128473_(RETRIEVE_ITEM_KEY);
			clearRetrievalMovementMemory(data);
			setDisplayedHeldItem(kwami, ItemStack.f_41583_);
			return false;
		}

		ServerPlayer player = controller.player();
		Vec3 target = player.m_20182_().m_82520_(0.0D, player.m_20192_() * 0.7D, 0.0D);
		if (kwami.m_20182_().m_82557_(target) > 1.35D) {
			flyTowardRetrieval(kwami, target, RETRIEVE_MOVE_SPEED);
			setAnimation(kwami, "fly");
			return true;
		}

		// Retrieval keys are cleared before the item is given, so a failing equip cannot leave the
		// kwami carrying a copy; the sound plays only when the item went into a curio slot.
		data.m_128473_(RETRIEVE_STACK_KEY);
		data.m_128473_(RETRIEVE_ITEM_KEY);
		clearRetrievalMovementMemory(data);
		if (!MiracleBoxKwamiEvents.equipMiraculousInCurios(player, controller.bond().kwamiType(), carried)) {
			giveRetrievedMiraculousToInventory(player, carried);
		} else {
			player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11675_, SoundSource.PLAYERS, 0.6F, 1.2F);
		}
		MiracleBoxKwamiEvents.attachKwamiToMiraculousHolder(kwami, player, controller.bond().kwamiType());
		restoreAfterRetrieval(kwami, controller);
		return true;
	}

	/**
	 * Returns the kwami to hovering with its bond's no-clip setting, zero velocity and an empty
	 * hand; mobs get navigation stopped and m_21557_ and m_21530_ reset.
	 */
	private static void restoreAfterRetrieval(LivingEntity kwami, KwamiController controller) {
		kwami.m_20242_(true);
		kwami.f_19794_ = controller.bond().noClipEnabled();
		kwami.m_20256_(Vec3.f_82478_);
		setDisplayedHeldItem(kwami, ItemStack.f_41583_);
		if (kwami instanceof Mob mob) {
			mob.m_21557_(false);
			mob.m_21573_().m_26573_();
			mob.m_21530_();
		}
		setAnimation(kwami, "fly");
		kwami.f_19864_ = true;
	}

	/**
	 * Gives one copy to the inventory or drops it at the player when the inventory has no room;
	 * the no-curio-slot message is sent in both cases.
	 */
	private static void giveRetrievedMiraculousToInventory(ServerPlayer player, ItemStack stack) {
		ItemStack returned = stack.m_41777_();
		returned.m_41764_(1);
		if (!player.m_150109_().m_36054_(returned)) {
			player.m_36176_(returned, false);
		}
		player.m_213846_(Component.m_237115_("message.kwami_plus.retrieve.no_curio_slot"));
	}

	/**
	 * Only stacks that map to a kwami type are tracked. The owner is taken from an existing tag,
	 * else the dropping player if at ally level, else a known stolen owner; the last two also
	 * write the tag onto the stack. Untagged drops with no owner are not tracked.
	 */
	private static void rememberDroppedMiraculous(ItemEntity item, ServerPlayer sourcePlayer, int retrievalDelayTicks) {
		if (item == null || item.m_32055_().m_41619_()) {
			return;
		}

		ItemStack stack = item.m_32055_();
		ResourceLocation kwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(stack);
		if (kwamiType == null) {
			return;
		}
		NastiaTransformCompatibility.clearMiraculousIfNotActuallyPresent(sourcePlayer, kwamiType);

		Optional<KwamiBondOwnership.Owner> taggedOwner = KwamiBondOwnership.read(stack.m_41783_(), kwamiType);
		UUID ownerId = taggedOwner.map(KwamiBondOwnership.Owner::ownerId).orElse(null);
		if (ownerId == null && playerHasAllyBond(sourcePlayer, kwamiType)) {
			ownerId = sourcePlayer.m_20148_();
			KwamiBondOwnership.write(stack.m_41784_(), sourcePlayer.m_20148_(), sourcePlayer.m_36316_().getName(), kwamiType);
			item.m_32045_(stack);
		}

		if (ownerId == null) {
			Optional<KwamiBondOwnership.Owner> stolenOwner = MiracleBoxKwamiEvents.findKnownStolenOwner(sourcePlayer, kwamiType);
			if (stolenOwner.isPresent()) {
				ownerId = stolenOwner.get().ownerId();
				KwamiBondOwnership.write(
					stack.m_41784_(),
					stolenOwner.get().ownerId(),
					stolenOwner.get().ownerName(),
					kwamiType
				);
				item.m_32045_(stack);
			}
		}
		if (ownerId == null) {
			return;
		}

		// Ready time is the current game time plus the delay, for example 1000 + 100 = 1100 for a
		// toss.
		rememberDroppedMiraculousTarget(item, ownerId, KwamiBond.normalizeKwamiType(kwamiType), sourcePlayer.m_9236_().m_46467_() + retrievalDelayTicks);
	}

	private static boolean playerHasAllyBond(ServerPlayer player, ResourceLocation kwamiType) {
		ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
		return player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
			.flatMap(bond -> bond.getBond(normalizedKwamiType))
			.map(entry -> entry.percent() >= KwamiBond.ALLY_THRESHOLD)
			.orElse(false);
	}

	/**
	 * Looks up only this controller's key and dimension and waits for the ready time. The
	 * remembered position's chunk is loaded before the UUID lookup; if the entity is gone, a
	 * 24-block box around that position is searched and the nearest match is tracked instead.
	 */
	private static ItemEntity findTrackedDroppedMiraculousForAlly(ServerLevel level, LivingEntity kwami, KwamiController controller) {
		DroppedMiraculousKey key = droppedMiraculousKey(controller);
		DroppedMiraculousTarget target = DROPPED_MIRACULOUS_TARGETS.get(key);
		if (target == null || !target.dimension().equals(level.m_46472_().m_135782_())) {
			return null;
		}
		if (level.m_46467_() < target.readyGameTime()) {
			return null;
		}

		ensureChunkLoaded(level, target.position());
		Entity entity = level.m_8791_(target.itemId());
		if (entity instanceof ItemEntity item && item.m_6084_() && !item.m_32055_().m_41619_() && itemMatchesRetrievalBond(item, controller)) {
			// The 3-argument overload stamps the current game time as ready time. A found item
			// therefore moves its expiry clock forward and refreshes its remembered position.
			rememberDroppedMiraculousTarget(item, controller.player().m_20148_(), controller.bond().kwamiType());
			return item;
		}

		ItemEntity recovered = findClosestDroppedMiraculousInArea(level, kwami, controller, new AABB(target.position()).m_82400_(RETRIEVE_OWNER_RADIUS), null);
		if (recovered != null) {
			rememberDroppedMiraculousTarget(recovered, controller.player().m_20148_(), controller.bond().kwamiType());
			return recovered;
		}
		// Example: ready at 1000 and still missing at 7001 gives 6001 > 6000, so the entry is
		// dropped; at 7000 it is kept.
		if (level.m_46467_() - target.readyGameTime() > RETRIEVE_TRACKED_TARGET_EXPIRY_TICKS) {
			DROPPED_MIRACULOUS_TARGETS.remove(key);
		}
		return null;
	}

	private static boolean isTrackedDroppedMiraculous(ItemEntity item, KwamiController controller) {
		DroppedMiraculousKey key = droppedMiraculousKey(controller);
		DroppedMiraculousTarget target = DROPPED_MIRACULOUS_TARGETS.get(key);
		return target != null
			&& target.itemId().equals(item.m_20148_())
			&& target.dimension().equals(item.m_9236_().m_46472_().m_135782_());
	}

	/**
	 * Makes itemMatchesRetrievalBond refuse the tracked item until its ready time, which keeps
	 * kwamis from grabbing it during the toss grace.
	 */
	private static boolean isTrackedDroppedMiraculousWaiting(ItemEntity item, KwamiController controller) {
		if (!(item.m_9236_() instanceof ServerLevel level)) {
			return false;
		}
		DroppedMiraculousKey key = droppedMiraculousKey(controller);
		DroppedMiraculousTarget target = DROPPED_MIRACULOUS_TARGETS.get(key);
		return target != null
			&& target.itemId().equals(item.m_20148_())
			&& target.dimension().equals(level.m_46472_().m_135782_())
			&& level.m_46467_() < target.readyGameTime();
	}

	/**
	 * Returns the entry for this dimension whether or not it is ready yet.
	 */
	private static DroppedMiraculousTarget getTrackedDroppedMiraculousTarget(ServerLevel level, KwamiController controller) {
		DroppedMiraculousTarget target = DROPPED_MIRACULOUS_TARGETS.get(droppedMiraculousKey(controller));
		if (target == null || !target.dimension().equals(level.m_46472_().m_135782_())) {
			return null;
		}
		return target;
	}

	private static DroppedMiraculousKey droppedMiraculousKey(KwamiController controller) {
		return new DroppedMiraculousKey(controller.player().m_20148_(), controller.bond().kwamiType());
	}

	/**
	 * Once ready, the kwami flies to the centre of the remembered block; before that it hovers in
	 * retrieval mode with its velocity cut to 0.6 each tick.
	 */
	private static void reserveTrackedDroppedMiraculousRetrieval(LivingEntity kwami, DroppedMiraculousTarget target) {
		if (kwami.m_9236_() instanceof ServerLevel level && level.m_46467_() >= target.readyGameTime()) {
			ensureChunkLoaded(level, target.position());
			flyTowardRetrieval(kwami, Vec3.m_82512_(target.position()), RETRIEVE_MOVE_SPEED);
		} else {
			prepareRetrievalFlight(kwami);
			kwami.m_20256_(kwami.m_20184_().m_82490_(0.6D));
			kwami.f_19864_ = true;
		}
		setAnimation(kwami, "fly");
	}

	/**
	 * Marks the target ready now, so the expiry clock restarts from the moment it was last found.
	 */
	private static void rememberDroppedMiraculousTarget(ItemEntity item, UUID ownerId, ResourceLocation kwamiType) {
		rememberDroppedMiraculousTarget(item, ownerId, kwamiType, item.m_9236_().m_46467_());
	}

	/**
	 * put replaces any earlier drop for the same owner and normalized type.
	 */
	private static void rememberDroppedMiraculousTarget(ItemEntity item, UUID ownerId, ResourceLocation kwamiType, long readyGameTime) {
		DROPPED_MIRACULOUS_TARGETS.put(
			new DroppedMiraculousKey(ownerId, KwamiBond.normalizeKwamiType(kwamiType)),
			new DroppedMiraculousTarget(
				item.m_20148_(),
				item.m_9236_().m_46472_().m_135782_(),
				item.m_20183_(),
				readyGameTime
			)
		);
	}

	/**
	 * Removes every entry that points at this entity UUID in this dimension, whatever its owner
	 * key.
	 */
	private static void removeTrackedDroppedMiraculous(ItemEntity item) {
		DROPPED_MIRACULOUS_TARGETS.entrySet().removeIf(entry ->
			entry.getValue().itemId().equals(item.m_20148_())
				&& entry.getValue().dimension().equals(item.m_9236_().m_46472_().m_135782_()));
	}

	private static void ensureChunkLoaded(ServerLevel level, BlockPos pos) {
		level.m_46865_(pos);
	}

	private static boolean canCarryKwami(ServerPlayer player, LivingEntity kwami, ResourceLocation kwamiType) {
		boolean hasBond = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
			.map(bond -> bond.hasBond(kwamiType))
			.orElse(false);
		return hasBond || MiracleBoxKwamiEvents.isOwnedBoxKwami(kwami, player);
	}

	/**
	 * A frozen kwami is released first so the freeze does not fight the perch; the bond's entity
	 * link and ownership are updated only when the player has a bond for this type, since an owned
	 * box kwami may perch without one.
	 */
	private static void perchKwami(ServerPlayer player, LivingEntity kwami, ResourceLocation kwamiType, int slot) {
		if (isFrozen(kwami)) {
			releaseFrozen(kwami);
		}

		CompoundTag data = kwami.getPersistentData();
		data.m_128362_(PERCH_OWNER_KEY, player.m_20148_());
		data.m_128405_(PERCH_SLOT_KEY, slot);
		KwamiBondNetwork.syncPerch(kwami, player, slot, true);

		player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond -> {
			if (bond.hasBond(kwamiType)) {
				bond.updateKnownKwamiEntity(kwamiType, kwami.m_20148_(), kwami.m_5446_().getString());
				MiracleBoxKwamiEvents.claimBondOwnership(player, kwamiType, kwami);
				KwamiBondNetwork.syncTo(player, bond);
			}
		});

		holdPerchedKwami(kwami, player, slot);
		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11678_, SoundSource.PLAYERS, 0.45F, 1.35F);
		player.m_213846_(Component.m_237110_(
			"message.kwami_plus.perch.added",
			kwami.m_5446_(),
			Component.m_237113_(perchSlotName(slot))
		));
	}

	private static void removePerchedKwami(ServerPlayer player, LivingEntity kwami) {
		// The slot is read and sent before clearPerchData removes it.
		KwamiBondNetwork.syncPerch(kwami, player, kwami.getPersistentData().m_128451_(PERCH_SLOT_KEY), false);
		clearPerchData(kwami);
		Vec3 look = player.m_20154_();
		// Places the kwami 0.85 blocks ahead of the player's look on the horizontal plane, at 0.75
		// of eye height, with a small push of 0.14 along that direction and 0.08 up.
		Vec3 drop = player.m_20182_().m_82520_(look.f_82479_ * 0.85D, player.m_20192_() * 0.75D, look.f_82481_ * 0.85D);
		kwami.m_7678_(drop.m_7096_(), drop.m_7098_(), drop.m_7094_(), player.m_146908_(), 0.0F);
		kwami.m_20334_(look.f_82479_ * 0.14D, 0.08D, look.f_82481_ * 0.14D);
		kwami.m_20242_(true);
		kwami.f_19794_ = player.m_9236_().m_46469_().m_46207_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING);
		kwami.m_20124_(net.minecraft.world.entity.Pose.STANDING);
		kwami.m_146926_(0.0F);
		if (kwami instanceof Mob mob) {
			mob.m_21557_(false);
			mob.m_21573_().m_26573_();
		}
		setAnimation(kwami, "fly");
		kwami.f_19864_ = true;
		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12642_, SoundSource.PLAYERS, 0.35F, 1.55F);
		player.m_213846_(Component.m_237110_("message.kwami_plus.perch.removed", kwami.m_5446_()));
	}

	/**
	 * Returns true while the kwami is held on a perch and false when it is not perched or was just
	 * released. On a non-server level a perched kwami returns true untouched.
	 */
	private static boolean updatePerchedKwami(LivingEntity kwami) {
		CompoundTag data = kwami.getPersistentData();
		if (!data.m_128403_(PERCH_OWNER_KEY)) {
			return false;
		}
		if (!(kwami.m_9236_() instanceof ServerLevel level)) {
			return true;
		}

		// The owner must be alive in the same level as the kwami; otherwise the perch is dropped
		// and the kwami is returned to hover.
		if (!(level.m_46003_(data.m_128342_(PERCH_OWNER_KEY)) instanceof ServerPlayer player) || !player.m_6084_()) {
			clearPerchData(kwami);
			restoreReleasedPerch(kwami, level);
			return false;
		}

		int slot = data.m_128451_(PERCH_SLOT_KEY);
		// A slot out of range or shared with another kwami is moved to the first free slot, for
		// example slot 1 to slot 0; with all three taken the perch is dropped and the client told.
		if (slot < 0 || slot >= PERCH_SLOT_COUNT || perchSlotIsTakenByAnother(player, kwami, slot)) {
			slot = firstOpenPerchSlot(player, kwami);
			if (slot < 0) {
				KwamiBondNetwork.syncPerch(kwami, player, data.m_128451_(PERCH_SLOT_KEY), false);
				clearPerchData(kwami);
				restoreReleasedPerch(kwami, level);
				return false;
			}
			data.m_128405_(PERCH_SLOT_KEY, slot);
			KwamiBondNetwork.syncPerch(kwami, player, slot, true);
		}

		holdPerchedKwami(kwami, player, slot);
		return true;
	}

	/**
	 * Snaps the kwami to the slot each tick with zero velocity, no-clip on and f_19789_ reset;
	 * mobs get navigation stopped and m_21557_(true).
	 */
	private static void holdPerchedKwami(LivingEntity kwami, ServerPlayer player, int slot) {
		Vec3 target = perchPosition(player, slot);
		float yaw = bodyYaw(player);
		snapPerchedKwamiTo(kwami, target, yaw);
		kwami.m_20256_(Vec3.f_82478_);
		kwami.m_20242_(true);
		kwami.f_19794_ = true;
		kwami.m_20124_(net.minecraft.world.entity.Pose.STANDING);
		kwami.m_146926_(0.0F);
		kwami.f_19789_ = 0.0F;
		if (kwami instanceof Mob mob) {
			mob.m_21573_().m_26573_();
			mob.m_21557_(true);
		}
		setAnimation(kwami, "empty");
	}

	private static Vec3 perchPosition(ServerPlayer player, int slot) {
		// At yaw 0, right is (-1, 0, 0) and forward is (0, 0, 1). The left shoulder sits at x +
		// 0.56, z - 0.02, and 0.24 below eye height.
		double yaw = Math.toRadians(bodyYaw(player));
		// Example at yaw 90: right is (0, 0, -1) and forward is (-1, 0, 0), so the right shoulder
		// sits 0.56 toward -z and the head 0.01 toward -x. The right shoulder mirrors the left; an
		// unknown slot gives the point straight above the feet at eye height.
		Vec3 right = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
		Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
		Vec3 base = player.m_20182_();
		return switch (slot) {
			case PERCH_SLOT_LEFT_SHOULDER -> base
				.m_82549_(right.m_82490_(-0.56D))
				.m_82549_(forward.m_82490_(-0.02D))
				.m_82520_(0.0D, player.m_20192_() - 0.24D, 0.0D);
			case PERCH_SLOT_HEAD -> base.m_82549_(forward.m_82490_(0.01D)).m_82520_(0.0D, player.m_20192_() + 0.1D, 0.0D);
			case PERCH_SLOT_RIGHT_SHOULDER -> base
				.m_82549_(right.m_82490_(0.56D))
				.m_82549_(forward.m_82490_(-0.02D))
				.m_82520_(0.0D, player.m_20192_() - 0.24D, 0.0D);
			default -> base.m_82520_(0.0D, player.m_20192_(), 0.0D);
		};
	}

	/**
	 * Used when a perch is dropped without player action; no-clip follows the level's
	 * KWAMI_NO_CLIPPING rule rather than any bond.
	 */
	private static void restoreReleasedPerch(LivingEntity kwami, Level level) {
		kwami.m_20242_(true);
		kwami.f_19794_ = level.m_46469_().m_46207_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING);
		kwami.m_20124_(net.minecraft.world.entity.Pose.STANDING);
		kwami.m_146926_(0.0F);
		if (kwami instanceof Mob mob) {
			mob.m_21557_(false);
			mob.m_21573_().m_26573_();
		}
		setAnimation(kwami, "fly");
		kwami.f_19864_ = true;
	}

	/**
	 * Writes the target and yaw into the extra position and rotation fields as well, so they all
	 * agree after the snap.
	 */
	private static void snapPerchedKwamiTo(LivingEntity kwami, Vec3 target, float yaw) {
		kwami.m_7678_(target.m_7096_(), target.m_7098_(), target.m_7094_(), yaw, 0.0F);
		kwami.f_19854_ = target.m_7096_();
		kwami.f_19855_ = target.m_7098_();
		kwami.f_19856_ = target.m_7094_();
		kwami.f_19860_ = 0.0F;
		kwami.f_19859_ = yaw;
		kwami.f_20883_ = yaw;
		kwami.f_20884_ = yaw;
		kwami.f_20885_ = yaw;
		kwami.f_20886_ = yaw;
	}

	private static float bodyYaw(ServerPlayer player) {
		return player.f_20883_;
	}

	/**
	 * Lowest free slot first, so left shoulder, then head, then right shoulder; -1 when all three
	 * are taken.
	 */
	private static int firstOpenPerchSlot(ServerPlayer player, LivingEntity ignoredKwami) {
		for (int slot = 0; slot < PERCH_SLOT_COUNT; slot++) {
			if (!perchSlotIsTakenByAnother(player, ignoredKwami, slot)) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Only kwamis inside a 6-block box around the player are counted, and a non-server level
	 * counts every slot as taken.
	 */
	private static boolean perchSlotIsTakenByAnother(ServerPlayer player, LivingEntity ignoredKwami, int slot) {
		if (!(player.m_9236_() instanceof ServerLevel level)) {
			return true;
		}
		AABB searchArea = player.m_20191_().m_82400_(6.0D);
		return !level.m_6443_(
			LivingEntity.class,
			searchArea,
			entity -> entity != ignoredKwami
				&& entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
				&& entity.getPersistentData().m_128403_(PERCH_OWNER_KEY)
				&& entity.getPersistentData().m_128342_(PERCH_OWNER_KEY).equals(player.m_20148_())
				&& entity.getPersistentData().m_128451_(PERCH_SLOT_KEY) == slot
		).isEmpty();
	}

	private static boolean isPerchedBy(LivingEntity kwami, ServerPlayer player) {
		CompoundTag data = kwami.getPersistentData();
		return data.m_128403_(PERCH_OWNER_KEY) && data.m_128342_(PERCH_OWNER_KEY).equals(player.m_20148_());
	}

	private static void clearPerchData(LivingEntity kwami) {
		CompoundTag data = kwami.getPersistentData();
		data.m_128473_(PERCH_OWNER_KEY);
		data.m_128473_(PERCH_SLOT_KEY);
	}

	private static String perchSlotName(int slot) {
		return switch (slot) {
			case PERCH_SLOT_LEFT_SHOULDER -> "left shoulder";
			case PERCH_SLOT_HEAD -> "head";
			case PERCH_SLOT_RIGHT_SHOULDER -> "right shoulder";
			default -> "shoulder";
		};
	}

	private static void flyToward(LivingEntity kwami, Vec3 target, double maxSpeed) {
		Vec3 direction = target.m_82546_(kwami.m_20182_());
		double distance = direction.m_82553_();
		if (distance <= 0.03D) {
			kwami.m_20256_(kwami.m_20184_().m_82490_(0.35D));
			kwami.m_20242_(true);
			return;
		}

		double speed = Math.min(maxSpeed, 0.16D + distance * 0.10D);
		Vec3 wantedMovement = direction.m_82541_().m_82490_(speed);
		Vec3 movement = kwami.m_20184_().m_82490_(0.45D).m_82549_(wantedMovement.m_82490_(0.55D));
		if (movement.m_82553_() > maxSpeed) {
			movement = movement.m_82541_().m_82490_(maxSpeed);
		}
		kwami.m_20256_(movement);
		kwami.m_20242_(true);
		kwami.m_146922_((float) (Math.atan2(movement.m_7094_(), movement.m_7096_()) * 180.0D / Math.PI) - 90.0F);
		kwami.m_5616_(kwami.m_146908_());
		kwami.f_19864_ = true;
	}

	/**
	 * Only a count-1 copy is shown. The hand is replaced only when count, item or tags differ, and
	 * the client is synced on a change or on every 40th tick of the kwami.
	 */
	private static void setDisplayedHeldItem(LivingEntity kwami, ItemStack stack) {
		ItemStack display = stack.m_41777_();
		if (!display.m_41619_()) {
			display.m_41764_(1);
		}
		boolean changed = !sameDisplayStack(kwami.m_21205_(), display);
		if (changed) {
			kwami.m_21008_(InteractionHand.MAIN_HAND, display);
			kwami.f_19864_ = true;
		}
		if (changed || kwami.f_19797_ % 40 == 0) {
			KwamiBondNetwork.syncKwamiHeldItem(kwami, display);
		}
	}

	private static boolean sameDisplayStack(ItemStack first, ItemStack second) {
		return first.m_41613_() == second.m_41613_() && ItemStack.m_150942_(first, second);
	}

	/**
	 * Order of cases: at the target (0.08 or closer) the stall memory is cleared and velocity
	 * damped; far and unseen, the kwami is moved close; stalled, it is pushed through; otherwise
	 * it steps normally. Example: 100 blocks away with no player within 96, it lands 12 blocks
	 * short moving at 0.48.
	 */
	private static void flyTowardRetrieval(LivingEntity kwami, Vec3 target, double maxSpeed) {
		prepareRetrievalFlight(kwami);
		CompoundTag data = kwami.getPersistentData();
		Vec3 direction = target.m_82546_(kwami.m_20182_());
		double distance = direction.m_82553_();
		if (distance <= 0.08D) {
			clearRetrievalMovementMemory(data);
			kwami.m_20256_(kwami.m_20184_().m_82490_(0.35D));
			return;
		}

		if (distance > RETRIEVE_LONG_DISTANCE_CATCHUP_DISTANCE && !isVisibleToAnyPlayer(kwami)) {
			Vec3 normal = direction.m_82541_();
			Vec3 catchUpPosition = target.m_82546_(normal.m_82490_(RETRIEVE_LONG_DISTANCE_TARGET_GAP));
			kwami.m_6021_(catchUpPosition.m_7096_(), catchUpPosition.m_7098_(), catchUpPosition.m_7094_());
			kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.48D)));
			kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0D / Math.PI) - 90.0F);
			kwami.m_5616_(kwami.m_146908_());
			rememberRetrievalPosition(data, catchUpPosition);
			data.m_128405_(RETRIEVE_STUCK_TICKS_KEY, 0);
			kwami.f_19864_ = true;
			return;
		}

		if (recoverStuckRetrieval(kwami, data, target, direction, distance, maxSpeed)) {
			return;
		}

		flyTowardRetrievalTarget(kwami, target, maxSpeed);
	}

	/**
	 * Puts the kwami into retrieval flight: no-clip on, m_20242_(true), f_19789_ reset, and for
	 * mobs m_21557_(true), m_21530_ and stopped navigation.
	 */
	private static void prepareRetrievalFlight(LivingEntity kwami) {
		kwami.f_19794_ = true;
		kwami.m_20242_(true);
		kwami.m_6853_(false);
		kwami.f_19789_ = 0.0F;
		if (kwami instanceof Mob mob) {
			mob.m_21557_(true);
			mob.m_21530_();
			mob.m_21573_().m_26573_();
		}
	}

	/**
	 * Moves the position directly and also sets the velocity. Example: 2 blocks away gives speed
	 * min(0.58, 0.16 + 0.2) = 0.36, and from rest the blended step is 0.65 * 0.36 = 0.234; a step
	 * longer than the remaining distance is cut to it so the kwami does not overshoot.
	 */
	private static void flyTowardRetrievalTarget(LivingEntity kwami, Vec3 target, double maxSpeed) {
		Vec3 direction = target.m_82546_(kwami.m_20182_());
		double distance = direction.m_82553_();
		if (distance <= 0.03D) {
			kwami.m_20256_(kwami.m_20184_().m_82490_(0.35D));
			kwami.m_20242_(true);
			return;
		}

		double speed = Math.min(maxSpeed, 0.16D + distance * 0.10D);
		Vec3 wantedMovement = direction.m_82541_().m_82490_(speed);
		Vec3 movement = kwami.m_20184_().m_82490_(0.35D).m_82549_(wantedMovement.m_82490_(0.65D));
		if (movement.m_82553_() > maxSpeed) {
			movement = movement.m_82541_().m_82490_(maxSpeed);
		}
		if (movement.m_82553_() > distance) {
			movement = direction.m_82541_().m_82490_(distance);
		}

		Vec3 next = kwami.m_20182_().m_82549_(movement);
		// The atan2 of z over x minus 90 gives the yaw; movement along +z gives atan2(1, 0) = 90,
		// so yaw 0.
		float yaw = (float) (Math.atan2(movement.m_7094_(), movement.m_7096_()) * 180.0D / Math.PI) - 90.0F;
		kwami.m_7678_(next.m_7096_(), next.m_7098_(), next.m_7094_(), yaw, kwami.m_146909_());
		kwami.m_20256_(movement);
		kwami.m_20242_(true);
		kwami.m_5616_(yaw);
		kwami.f_19864_ = true;
	}

	/**
	 * Within 0.75 of the target the stall memory restarts from here. Once stalled, no-clip is
	 * forced and the kwami jumps min(1.35, distance - 0.2) along the direct line, so 1.0 away it
	 * moves 0.8 and stops 0.2 short.
	 */
	private static boolean recoverStuckRetrieval(LivingEntity kwami, CompoundTag data, Vec3 target, Vec3 direction, double distance, double maxSpeed) {
		if (distance <= RETRIEVE_STUCK_MIN_DISTANCE) {
			clearRetrievalMovementMemory(data);
			rememberRetrievalProgress(data, kwami.m_20182_(), distance);
			return false;
		}
		if (!retrievalHasStalled(data, kwami.m_20182_(), distance)) {
			return false;
		}

		Vec3 normal = direction.m_82541_();
		kwami.f_19794_ = true;
		Vec3 phaseStep = kwami.m_20182_().m_82549_(normal.m_82490_(Math.min(RETRIEVE_STUCK_PHASE_STEP, distance - 0.20D)));
		kwami.m_7678_(phaseStep.m_7096_(), phaseStep.m_7098_(), phaseStep.m_7094_(), kwami.m_146908_(), kwami.m_146909_());
		kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.48D)));
		kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0D / Math.PI) - 90.0F);
		kwami.m_5616_(kwami.m_146908_());
		rememberRetrievalProgress(data, phaseStep, target.m_82546_(phaseStep).m_82553_());
		setAnimation(kwami, "fly");
		kwami.f_19864_ = true;
		return true;
	}

	private static void rememberRetrievalPosition(CompoundTag data, Vec3 position) {
		data.m_128347_(RETRIEVE_LAST_X_KEY, position.m_7096_());
		data.m_128347_(RETRIEVE_LAST_Y_KEY, position.m_7098_());
		data.m_128347_(RETRIEVE_LAST_Z_KEY, position.m_7094_());
	}

	private static void rememberRetrievalProgress(CompoundTag data, Vec3 position, double distance) {
		rememberRetrievalPosition(data, position);
		data.m_128347_(RETRIEVE_LAST_DISTANCE_KEY, distance);
	}

	/**
	 * The first call only records. A drop of at least 0.08 against the last recorded distance
	 * counts as progress and resets the counter; other ticks add one without updating that
	 * distance. At 60 the counter resets and true is returned.
	 */
	private static boolean retrievalHasStalled(CompoundTag data, Vec3 current, double distance) {
		if (!data.m_128441_(RETRIEVE_LAST_DISTANCE_KEY)) {
			rememberRetrievalProgress(data, current, distance);
			data.m_128405_(RETRIEVE_STUCK_TICKS_KEY, 0);
			return false;
		}

		double lastDistance = data.m_128459_(RETRIEVE_LAST_DISTANCE_KEY);
		if (distance <= lastDistance - RETRIEVE_STUCK_PROGRESS_DISTANCE) {
			rememberRetrievalProgress(data, current, distance);
			data.m_128405_(RETRIEVE_STUCK_TICKS_KEY, 0);
			return false;
		}

		int stuckTicks = data.m_128451_(RETRIEVE_STUCK_TICKS_KEY) + 1;
		data.m_128405_(RETRIEVE_STUCK_TICKS_KEY, stuckTicks);
		if (stuckTicks < RETRIEVE_STUCK_RECOVERY_TICKS) {
			return false;
		}

		rememberRetrievalProgress(data, current, distance);
		data.m_128405_(RETRIEVE_STUCK_TICKS_KEY, 0);
		return true;
	}

	private static void clearRetrievalMovementMemory(CompoundTag data) {
		data.m_128473_(RETRIEVE_LAST_X_KEY);
		data.m_128473_(RETRIEVE_LAST_Y_KEY);
		data.m_128473_(RETRIEVE_LAST_Z_KEY);
		data.m_128473_(RETRIEVE_LAST_DISTANCE_KEY);
		data.m_128473_(RETRIEVE_STUCK_TICKS_KEY);
	}

	/**
	 * Checks only players in the kwami's own level, within 96 blocks compared as a squared
	 * distance.
	 */
	private static boolean isVisibleToAnyPlayer(LivingEntity kwami) {
		if (!(kwami.m_9236_() instanceof ServerLevel level)) {
			return false;
		}

		double visibleDistanceSqr = RETRIEVE_VISIBLE_FLIGHT_RADIUS * RETRIEVE_VISIBLE_FLIGHT_RADIUS;
		for (ServerPlayer player : level.m_6907_()) {
			if (player.m_20280_(kwami) <= visibleDistanceSqr) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requires both the 48-block box and a squared distance under 48 * 48, so corners of the box
	 * are excluded; eligibility comes from holding a matching item, not from a bond.
	 */
	private static LivingEntity findNearestOwnedKwami(ServerPlayer player) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
			return null;
		}

		AABB searchArea = player.m_20191_().m_82400_(CONTROL_RANGE);
		LivingEntity closest = null;
		double closestDistance = CONTROL_RANGE * CONTROL_RANGE;
		for (LivingEntity kwami : serverLevel.m_6443_(LivingEntity.class, searchArea, entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS))) {
			ResourceLocation kwamiType = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
			if (kwamiType == null) {
				continue;
			}
			ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
			boolean hasMatchingMiraculous = MiracleBoxKwamiEvents.playerHasMatchingMiraculous(player, normalizedKwamiType);
			if (!hasMatchingMiraculous) {
				continue;
			}

			double distance = player.m_20280_(kwami);
			if (distance < closestDistance) {
				closest = kwami;
				closestDistance = distance;
			}
		}

		return closest;
	}

	/**
	 * A missing key reads as false, so kwamis start unfrozen.
	 */
	private static boolean isFrozen(LivingEntity kwami) {
		return kwami.getPersistentData().m_128471_(FROZEN_KEY);
	}

	/**
	 * Each frozen tick stops mobs, clears no-clip and sets a lying pose. On ground the kwami rests
	 * with zero velocity; otherwise it falls at least 0.25 per tick, so y velocity -0.1 becomes
	 * -0.25 while -0.6 is kept.
	 */
	private static void holdFrozen(LivingEntity kwami) {
		if (kwami instanceof Mob mob) {
			mob.m_21573_().m_26573_();
			mob.m_21557_(true);
		}
		kwami.f_19794_ = false;
		kwami.m_20242_(false);
		kwami.m_146922_(180.0F);
		kwami.m_5616_(180.0F);
		kwami.m_146926_(-90.0F);
		kwami.m_20124_(net.minecraft.world.entity.Pose.SLEEPING);
		setAnimation(kwami, "empty");
		if (placeFrozenOnGround(kwami)) {
			kwami.getPersistentData().m_128379_(FROZEN_GROUNDED_KEY, true);
			kwami.m_20256_(Vec3.f_82478_);
		} else {
			Vec3 currentMovement = kwami.m_20184_();
			double fallMovement = Math.min(currentMovement.m_7098_(), -0.25D);
			kwami.m_20334_(0.0D, fallMovement, 0.0D);
		}
		kwami.f_19864_ = true;
	}

	/**
	 * Rests 0.02 above the found top. The kwami is moved only on first grounding or when its
	 * height is off by more than 0.05, then m_20242_(true) holds it there.
	 */
	private static boolean placeFrozenOnGround(LivingEntity kwami) {
		GroundTarget ground = findGroundBelow(kwami);
		if (ground == null) {
			return false;
		}

		double targetY = ground.y() + 0.02D;
		if (!kwami.getPersistentData().m_128471_(FROZEN_GROUNDED_KEY) || Math.abs(kwami.m_20186_() - targetY) > 0.05D) {
			kwami.m_6021_(kwami.m_20185_(), targetY, kwami.m_20189_());
		}
		kwami.m_20242_(true);
		return true;
	}

	/**
	 * Scans the column under the kwami from the block at Y + 0.25 down to 32 blocks, skipping
	 * empty shapes and shapes whose top is over Y + 0.35. Example: at y 64.1 above a full block at
	 * 63, the block at 64 is empty and 63 gives top 64.0, so the kwami rests at 64.02.
	 */
	private static GroundTarget findGroundBelow(LivingEntity kwami) {
		Level level = kwami.m_9236_();
		int x = BlockPos.m_274446_(kwami.m_20182_()).m_123341_();
		int z = BlockPos.m_274446_(kwami.m_20182_()).m_123343_();
		int startY = Math.min(BlockPos.m_274561_(kwami.m_20185_(), kwami.m_20186_() + 0.25D, kwami.m_20189_()).m_123342_(), level.m_151558_() - 1);
		int minY = Math.max(level.m_141937_(), startY - FROZEN_GROUND_SEARCH_BLOCKS);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

		for (int y = startY; y >= minY; y--) {
			cursor.m_122178_(x, y, z);
			BlockState state = level.m_8055_(cursor);
			VoxelShape shape = state.m_60812_(level, cursor);
			if (shape.m_83281_()) {
				continue;
			}

			double topY = y + shape.m_83297_(Direction.Axis.Y);
			if (topY <= kwami.m_20186_() + 0.35D) {
				return new GroundTarget(topY);
			}
		}

		return null;
	}

	/**
	 * Removes the grounded flag so a later freeze places the kwami on the ground again.
	 */
	private static void releaseFrozen(LivingEntity kwami) {
		kwami.getPersistentData().m_128379_(FROZEN_KEY, false);
		kwami.getPersistentData().m_128473_(FROZEN_GROUNDED_KEY);
		if (kwami instanceof Mob mob) {
			mob.m_21557_(false);
		}
		kwami.m_20124_(net.minecraft.world.entity.Pose.STANDING);
		kwami.m_146926_(0.0F);
		kwami.m_20256_(Vec3.f_82478_);
		setAnimation(kwami, "fly");
		kwami.f_19864_ = true;
	}

	/**
	 * Needs no blocking owner and friend level. The entity link and ownership are updated and the
	 * bond synced before the menu opens, so the menu opens with the updated entry.
	 */
	private static void openFriendSettingsMenu(ServerPlayer player, Entity target, ResourceLocation kwamiType) {
		LivingEntity kwami = target instanceof LivingEntity living ? living : null;
		Optional<KwamiBondOwnership.Owner> blockingOwner = MiracleBoxKwamiEvents.findBlockingBondOwner(player, kwamiType, kwami);
		if (blockingOwner.isPresent()) {
			player.m_213846_(Component.m_237110_(
				"message.kwami_plus.bond.stolen",
				target.m_5446_(),
				blockingOwner.get().ownerName()
			));
			return;
		}

		player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond -> {
			if (!bond.isFriend(kwamiType)) {
				player.m_213846_(Component.m_237110_(
					"message.kwami_plus.behavior.locked",
					KwamiBond.FRIEND_THRESHOLD
				));
				return;
			}

			bond.updateKnownKwamiEntity(kwamiType, target.m_20148_(), target.m_5446_().getString());
			MiracleBoxKwamiEvents.claimBondOwnership(player, kwamiType, kwami);
			KwamiBond.Entry entry = bond.getBond(kwamiType).orElseThrow();
			KwamiBondNetwork.syncTo(player, bond);
			KwamiBondNetwork.openBehaviorMenu(player, entry);
		});
	}

	/**
	 * An exact match on the bond's stored entity UUID wins at any distance. Otherwise a relink
	 * within 48 blocks rewrites the stored UUID to this kwami, so on later ticks the exact search
	 * finds it directly.
	 */
	private static KwamiController findController(LivingEntity kwami) {
		if (!(kwami.m_9236_() instanceof ServerLevel serverLevel)) {
			return null;
		}

		ResourceLocation kwamiType = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
		if (kwamiType == null) {
			return null;
		}
		ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);

		KwamiController exactController = findExactController(kwami, serverLevel, normalizedKwamiType);
		if (exactController != null) {
			return exactController;
		}

		KwamiController relinkedController = findRelinkController(kwami, serverLevel, normalizedKwamiType, kwamiType);
		if (relinkedController != null) {
			relinkKnownKwamiEntity(relinkedController.player(), normalizedKwamiType, kwami);
		}
		return relinkedController;
	}

	/**
	 * Falls back to the regular controller when the level is not a server level or the type has no
	 * registry key.
	 */
	private static KwamiController findDroppedMiraculousRetrievalController(LivingEntity kwami, KwamiController regularController) {
		if (!(kwami.m_9236_() instanceof ServerLevel serverLevel)) {
			return regularController;
		}

		ResourceLocation kwamiType = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
		if (kwamiType == null) {
			return regularController;
		}
		ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);

		KwamiController taggedOwnerController = findTaggedOwnerRetrievalController(kwami, serverLevel, normalizedKwamiType);
		if (taggedOwnerController != null) {
			return taggedOwnerController;
		}

		KwamiController trackedOwnerController = findTrackedOwnerRetrievalController(serverLevel, normalizedKwamiType);
		if (trackedOwnerController != null) {
			return trackedOwnerController;
		}

		return regularController;
	}

	/**
	 * The owner tag lives in the kwami's own NBT; the owner must be online and in this same level.
	 */
	private static KwamiController findTaggedOwnerRetrievalController(LivingEntity kwami, ServerLevel serverLevel, ResourceLocation normalizedKwamiType) {
		Optional<KwamiBondOwnership.Owner> taggedOwner = KwamiBondOwnership.read(kwami.getPersistentData(), normalizedKwamiType);
		if (taggedOwner.isEmpty()) {
			return null;
		}

		ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(taggedOwner.get().ownerId());
		if (owner == null || owner.m_284548_() != serverLevel) {
			return null;
		}
		return retrievalControllerFor(owner, normalizedKwamiType);
	}

	/**
	 * HashMap order is unspecified, so with several owners tracking drops of this type in this
	 * level, whichever key comes first with an ally bond wins.
	 */
	private static KwamiController findTrackedOwnerRetrievalController(ServerLevel serverLevel, ResourceLocation normalizedKwamiType) {
		for (DroppedMiraculousKey key : DROPPED_MIRACULOUS_TARGETS.keySet()) {
			if (!key.kwamiType().equals(normalizedKwamiType)) {
				continue;
			}

			DroppedMiraculousTarget target = DROPPED_MIRACULOUS_TARGETS.get(key);
			if (target == null || !target.dimension().equals(serverLevel.m_46472_().m_135782_())) {
				continue;
			}

			ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(key.ownerId());
			if (owner == null || owner.m_284548_() != serverLevel) {
				continue;
			}

			KwamiController controller = retrievalControllerFor(owner, normalizedKwamiType);
			if (controller != null) {
				return controller;
			}
		}
		return null;
	}

	/**
	 * Only bonds at ally level yield a controller; anything less gives null.
	 */
	private static KwamiController retrievalControllerFor(ServerPlayer owner, ResourceLocation normalizedKwamiType) {
		return owner.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
			.flatMap(bond -> bond.getBond(normalizedKwamiType))
			.filter(entry -> entry.percent() >= KwamiBond.ALLY_THRESHOLD)
			.map(entry -> new KwamiController(owner, entry))
			.orElse(null);
	}

	/**
	 * Among all players in the level whose friend-level bond stores this kwami's UUID, the nearest
	 * one wins; no range limit applies.
	 */
	private static KwamiController findExactController(LivingEntity kwami, ServerLevel serverLevel, ResourceLocation normalizedKwamiType) {
		KwamiController closest = null;
		double closestDistance = Double.MAX_VALUE;
		for (ServerPlayer player : serverLevel.m_6907_()) {
			Optional<KwamiBond.Entry> entry = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
				.flatMap(bond -> bond.getBond(normalizedKwamiType));
			if (entry.isEmpty() || entry.get().percent() < KwamiBond.FRIEND_THRESHOLD || entry.get().entityId() == null) {
				continue;
			}

			if (!entry.get().entityId().equals(kwami.m_20148_())) {
				continue;
			}

			double distance = player.m_20280_(kwami);
			if (distance < closestDistance) {
				closest = new KwamiController(player, entry.get());
				closestDistance = distance;
			}
		}

		return closest;
	}

	/**
	 * Players must be friends, not blocked by another owner and allowed by canRelinkToKwami; the
	 * nearest within 48 blocks, compared as squared distance, wins.
	 */
	private static KwamiController findRelinkController(LivingEntity kwami, ServerLevel serverLevel, ResourceLocation normalizedKwamiType, ResourceLocation currentKwamiType) {
		KwamiController closest = null;
		double closestDistance = CONTROL_RANGE * CONTROL_RANGE;
		for (ServerPlayer player : serverLevel.m_6907_()) {
			Optional<KwamiBond.Entry> entry = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
				.flatMap(bond -> bond.getBond(normalizedKwamiType));
			if (entry.isEmpty() || entry.get().percent() < KwamiBond.FRIEND_THRESHOLD) {
				continue;
			}
			Optional<KwamiBondOwnership.Owner> blockingOwner = MiracleBoxKwamiEvents.findBlockingBondOwner(player, normalizedKwamiType, kwami);
			if (blockingOwner.isPresent()) {
				continue;
			}
			if (!canRelinkToKwami(kwami, serverLevel, entry.get(), currentKwamiType, normalizedKwamiType)) {
				continue;
			}

			double distance = player.m_20280_(kwami);
			if (distance < closestDistance) {
				closest = new KwamiController(player, entry.get());
				closestDistance = distance;
			}
		}

		return closest;
	}

	/**
	 * With no stored entity, only a kwami whose raw type differs from its normalized type
	 * qualifies. A stored UUID equal to this kwami returns false because the exact search covers
	 * it; otherwise relinking needs the stored entity to be absent from this level or not alive.
	 */
	private static boolean canRelinkToKwami(LivingEntity kwami, ServerLevel serverLevel, KwamiBond.Entry entry, ResourceLocation currentKwamiType, ResourceLocation normalizedKwamiType) {
		if (entry.entityId() == null) {
			return !currentKwamiType.equals(normalizedKwamiType);
		}

		if (entry.entityId().equals(kwami.m_20148_())) {
			return false;
		}

		Entity knownEntity = serverLevel.m_8791_(entry.entityId());
		return knownEntity == null || !knownEntity.m_6084_();
	}

	private static void relinkKnownKwamiEntity(ServerPlayer player, ResourceLocation normalizedKwamiType, LivingEntity kwami) {
		player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond -> {
			bond.updateKnownKwamiEntity(normalizedKwamiType, kwami.m_20148_(), kwami.m_5446_().getString());
			MiracleBoxKwamiEvents.claimBondOwnership(player, normalizedKwamiType, kwami);
			KwamiBondNetwork.syncTo(player, bond);
		});
	}

	private static void orbitPlayer(LivingEntity kwami, KwamiController controller) {
		ServerPlayer player = controller.player();
		// The UUID halves are XORed into a seed, so each kwami gets its own fixed offsets for
		// phase, speed, radius and height wave from seedUnit with salts 0 to 6.
		long orbitSeed = kwami.m_20148_().getMostSignificantBits() ^ kwami.m_20148_().getLeastSignificantBits();
		int lane = orbitLane(controller.bond().kwamiType());
		double lanePhase = (lane / (double) ORBIT_LANE_COUNT) * Math.PI * 2.0D;
		double phase = lanePhase + seedUnit(orbitSeed, 0) * 0.45D;
		double time = kwami.m_9236_().m_46467_();
		// Example: lane 0 turns at 0.052 to 0.060 per tick and lane 10 at 0.036 to 0.044, so outer
		// lanes circle more slowly.
		double speed = Math.max(0.032D, 0.052D - lane * 0.0016D + seedUnit(orbitSeed, 1) * 0.008D);
		double angle = time * speed + phase;
		double baseRadius = ORBIT_INNER_RADIUS + lane * ORBIT_RING_SPACING + seedUnit(orbitSeed, 2) * 0.08D;
		double radiusPulse = ORBIT_RADIUS_WAVE * (0.55D + seedUnit(orbitSeed, 3) * 0.45D);
		double radius = baseRadius + radiusPulse * Math.sin(time * (0.010D + seedUnit(orbitSeed, 4) * 0.010D) + phase);
		double verticalFrequency = 0.65D + seedUnit(orbitSeed, 5) * 0.95D;
		double verticalPhase = phase * (0.45D + seedUnit(orbitSeed, 6));
		double verticalWave = 0.5D + 0.5D * Math.sin(angle * verticalFrequency + verticalPhase);
		// With an eye height of 1.62 the range is 1.62 + 0.75 - 0.75 = 1.62, so the kwami bobs
		// between 0.75 and 2.37 above the feet.
		double verticalRange = player.m_20192_() + ORBIT_HIGH_HEIGHT_PADDING - ORBIT_LOW_HEIGHT;
		double height = ORBIT_LOW_HEIGHT + verticalRange * verticalWave;
		Vec3 targetPosition = new Vec3(
			player.m_20185_() + Math.cos(angle) * radius,
			player.m_20186_() + height,
			player.m_20189_() + Math.sin(angle) * radius
		);
		// KwamiAmbientBehavior may replace the orbit point and the speed cap, with 0.24 passed in
		// as the default.
		KwamiAmbientBehavior.AmbientTarget ambientTarget = KwamiAmbientBehavior.target(
			kwami,
			player,
			controller.bond().kwamiType(),
			targetPosition,
			0.24D
		);
		targetPosition = ambientTarget.position();
		double maxMovementSpeed = ambientTarget.maxSpeed();

		Vec3 visibleReference = new Vec3(
			targetPosition.m_7096_(),
			player.m_20186_() + (player.m_20192_() * 0.85D),
			targetPosition.m_7094_()
		);
		KwamiNoClipSafety.keepVisible(kwami, visibleReference);

		Vec3 direction = targetPosition.m_82546_(kwami.m_20182_());
		double distance = direction.m_82553_();
		// More than 10 blocks from the target the kwami is teleported there with zero velocity
		// instead of flying.
		if (distance > 10.0D) {
			kwami.m_6021_(targetPosition.m_7096_(), targetPosition.m_7098_(), targetPosition.m_7094_());
			kwami.m_20256_(Vec3.f_82478_);
			kwami.m_20242_(true);
			return;
		}

		if (distance <= 0.03D) {
			kwami.m_20256_(kwami.m_20184_().m_82490_(0.35D));
			kwami.m_20242_(true);
			return;
		}

		// The blend keeps 0.72 of the old velocity, so orbit changes are smooth. Example: 1 block
		// away gives 0.035 + 0.085 = 0.12, and from rest the step is 0.28 * 0.12 = 0.0336, before
		// the cap.
		double movementSpeed = Math.min(maxMovementSpeed, 0.035D + distance * 0.085D);
		Vec3 wantedMovement = direction.m_82541_().m_82490_(movementSpeed);
		Vec3 movement = kwami.m_20184_().m_82490_(0.72D).m_82549_(wantedMovement.m_82490_(0.28D));
		if (movement.m_82553_() > maxMovementSpeed) {
			movement = movement.m_82541_().m_82490_(maxMovementSpeed);
		}
		kwami.m_20256_(movement);
		kwami.m_20242_(true);

		kwami.m_146922_((float) (Math.atan2(movement.m_7094_(), movement.m_7096_()) * 180.0D / Math.PI) - 90.0F);
		kwami.m_5616_(kwami.m_146908_());
		kwami.f_19864_ = true;
	}

	/**
	 * Eleven named types have fixed lanes 0 to 10; any other type takes floorMod of its hash by
	 * 11, also 0 to 10, so it may share a lane, and a hash of -5 gives lane 6.
	 */
	private static int orbitLane(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> 0;
			case "plagg" -> 1;
			case "nooroo" -> 2;
			case "duusu" -> 3;
			case "trixx" -> 4;
			case "pollen" -> 5;
			case "wayzz" -> 6;
			case "luuna" -> 7;
			case "mei_shi" -> 8;
			case "croaak" -> 9;
			case "sass" -> 10;
			default -> Math.floorMod(kwamiType.hashCode(), ORBIT_LANE_COUNT);
		};
	}

	/**
	 * Mixes the seed with the salt through xor-shift and multiply rounds and keeps the low 24
	 * bits, giving a value in [0, 1) in steps of 1/16777216. The same seed and salt always give
	 * the same value, so orbit offsets stay stable across ticks.
	 */
	private static double seedUnit(long seed, int salt) {
		long mixed = seed + (-7046029254386353131L * (salt + 1L));
		mixed = (mixed ^ (mixed >>> 30)) * -4658895280553007687L;
		mixed = (mixed ^ (mixed >>> 27)) * -7723592293110705685L;
		mixed = mixed ^ (mixed >>> 31);
		return (mixed & 0xFFFFFFL) / 16777216.0D;
	}

	/**
	 * Calls a public setAnimation(String) on the entity's class if it has one; when it is missing
	 * or the call fails, nothing happens.
	 */
	private static void setAnimation(LivingEntity kwami, String animation) {
		try {
			Method method = kwami.getClass().getMethod("setAnimation", String.class);
			method.invoke(kwami, animation);
		} catch (ReflectiveOperationException ignored) {
		}
	}

	/**
	 * Only server players are synced, and only when the capability is present.
	 */
	private static void syncBond(Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}

		serverPlayer.getCapability(KwamiBondProvider.KWAMI_BOND)
			.ifPresent(bond -> KwamiBondNetwork.syncTo(serverPlayer, bond));
	}

	/**
	 * Shrinks the stack by one unless f_35937_ is set on the player's abilities.
	 */
	private static void consumeOffering(ServerPlayer player, ItemStack offering) {
		if (!player.m_150110_().f_35937_) {
			offering.m_41774_(1);
		}
	}

	/**
	 * One item goes to the inventory, or is dropped at the player when the inventory has no room.
	 */
	private static void giveKwagatama(ServerPlayer player, ResourceLocation kwamiType) {
		ItemStack reward = new ItemStack(getKwagatamaFor(kwamiType));
		if (!player.m_150109_().m_36054_(reward)) {
			player.m_36176_(reward, false);
		}
	}

	/**
	 * The eleven named types get their own kwagatama; any other type gets the generic one.
	 */
	private static Item getKwagatamaFor(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> BeldeBex.TIKKI_KWAGATAMA.get();
			case "plagg" -> BeldeBex.PLAGG_KWAGATAMA.get();
			case "nooroo" -> BeldeBex.NOOROO_KWAGATAMA.get();
			case "duusu" -> BeldeBex.DUUSU_KWAGATAMA.get();
			case "trixx" -> BeldeBex.TRIXX_KWAGATAMA.get();
			case "pollen" -> BeldeBex.POLLEN_KWAGATAMA.get();
			case "wayzz" -> BeldeBex.WAYZZ_KWAGATAMA.get();
			case "luuna" -> BeldeBex.LUUNA_KWAGATAMA.get();
			case "mei_shi" -> BeldeBex.MEI_SHI_KWAGATAMA.get();
			case "croaak" -> BeldeBex.CROAAK_KWAGATAMA.get();
			case "sass" -> BeldeBex.SASS_KWAGATAMA.get();
			default -> BeldeBex.KWAGATAMA.get();
		};
	}

	/**
	 * Builds a type id with the given path under a fixed namespace; giveReplacementKwagatama
	 * compares these ids with normalized kwami types by equals.
	 */
	private static ResourceLocation kwamiType(String path) {
		return new ResourceLocation("nastyas_miracle_stones_mod", path);
	}

	/**
	 * Pairs a player with that player's bond entry for the kwami's type; bond() is the entry, not
	 * the whole capability.
	 */
	private record KwamiController(ServerPlayer player, KwamiBond.Entry bond) {
	}

	private record ReplacementTreat(ItemStack stack, ResourceLocation kwamiType) {
	}

	private record GroundTarget(double y) {
	}

	/**
	 * Key of DROPPED_MIRACULOUS_TARGETS; the type is normalized when entries are written.
	 */
	private record DroppedMiraculousKey(UUID ownerId, ResourceLocation kwamiType) {
	}

	/**
	 * itemId plus dimension identify the entity, position is where it was last remembered, and
	 * readyGameTime both delays retrieval and starts the expiry clock.
	 */
	private record DroppedMiraculousTarget(UUID itemId, ResourceLocation dimension, BlockPos position, long readyGameTime) {
	}
}
