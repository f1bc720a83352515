/*
 * Runs timed haywire episodes, each keyed by player UUID and normalized kwami type. start creates
 * or extends an episode. The server tick handler first undoes expired side effects, then, for each
 * live episode, puts a countdown name on the nearest matching kwami and fires a pulse every 32..73
 * ticks. A pulse is chosen by the type's path and may spawn temporary entities or hovering blocks,
 * swap terrain, freeze targets or grant shelter effects. Most pulses record what they changed,
 * with an expiry tick, in one of five static concurrent maps that the tick handler or stopAll
 * reverts.
 */
package com.beldebex.haywire;

import com.beldebex.bond.KwamiBond;
import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.realm.KwamiRealmEvents;
import com.beldebex.registry.BeldeBexTags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModBlocks;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModMobEffects;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class KwamiHaywireEvents {
	/**
	 * 3600 ticks, so formatTimer shows "3:00" right after start. A restart resets the expiry to
	 * this far ahead; it does not add to what is left.
	 */
	private static final int HAYWIRE_DURATION_TICKS = 3600;
	/**
	 * The next pulse comes MIN_ACTION_DELAY plus a random 0..41 ticks later, so 32..73 ticks
	 * apart.
	 */
	private static final int MIN_ACTION_DELAY = 32;
	private static final int ACTION_DELAY_SPREAD = 42;
	/**
	 * Half the side of the cube searched for living targets, so targets are at most 18 blocks from
	 * the pulse centre on each axis.
	 */
	private static final double EFFECT_RADIUS = 18.0D;
	/**
	 * randomDispersedNearby places effects on a ring between these two horizontal distances from
	 * the pulse centre, 10 up to but not including 48 blocks.
	 */
	private static final double EFFECT_MIN_DISTANCE = 10.0D;
	private static final double EFFECT_MAX_DISTANCE = 48.0D;
	/**
	 * Bed scans cover a cube with this half-width and BED_SAFE_VERTICAL_RADIUS up and down, and
	 * are then cut to a sphere. Patch builders add their own radius on top.
	 */
	private static final int BED_SAFE_RADIUS = 20;
	private static final int BED_SAFE_VERTICAL_RADIUS = 8;
	/**
	 * Miracle box scans work the same way. The horizontal radius is widened by each patch's
	 * radius, and the vertical half-height stays at 6.
	 */
	private static final int MIRACLE_BOX_SAFE_RADIUS = 8;
	private static final int MIRACLE_BOX_SAFE_VERTICAL_RADIUS = 6;
	/**
	 * Once 24 patches are tracked, Tikki terrain patches give way to crystal shapes.
	 */
	private static final int MAX_TEMP_TERRAIN_PATCHES = 24;
	/**
	 * Shelter-block tracking scans a box 37 blocks wide and 21 tall around the player.
	 */
	private static final int SHELTER_TRACK_HORIZONTAL_RADIUS = 18;
	private static final int SHELTER_TRACK_VERTICAL_RADIUS = 10;
	private static final int WAYZZ_SHELTER_SCAN_INTERVAL = 100;
	/**
	 * Caps the number of entities within 66 blocks of a pulse that hold any shelter effect,
	 * whether or not haywire gave it.
	 */
	private static final int MAX_ACTIVE_WAYZZ_ENTITY_SHELTERS = 6;
	/**
	 * Entity shelters last 80 + 0..160 ticks (80..240), cut to the haywire time left and never
	 * below 20.
	 */
	private static final int WAYZZ_ENTITY_SHELTER_MIN_LIFETIME_TICKS = 20 * 4;
	private static final int WAYZZ_ENTITY_SHELTER_EXTRA_LIFETIME_TICKS = 20 * 8;
	/**
	 * Each refresh gives a shelter effect lasting size ticks, which is 4..7. That is always longer
	 * than this 3-tick gap, so the effect does not lapse between refreshes.
	 */
	private static final int WAYZZ_ENTITY_SHELTER_REFRESH_TICKS = 3;
	/**
	 * Shelter size is 4 plus a random 0..3, so 4..7.
	 */
	private static final int WAYZZ_ENTITY_SHELTER_MIN_SIZE = 4;
	private static final int WAYZZ_ENTITY_SHELTER_SIZE_SPREAD = 3;
	/**
	 * Set both as an entity tag and as a persistent-data flag. discardTemporaryVisual removes an
	 * entity only if it carries the tag.
	 */
	private static final String TEMP_VISUAL_TAG = "BeldeBexHaywireVisual";
	/**
	 * These five keys live in the kwami's persistent data. They save the kwami's own name and
	 * visibility flag so they can be put back once the countdown name is removed.
	 */
	private static final String TIMER_NAME_ACTIVE_KEY = "BeldeBexHaywireTimerName";
	private static final String TIMER_NAME_TYPE_KEY = "BeldeBexHaywireTimerType";
	private static final String TIMER_NAME_HAD_ORIGINAL_KEY = "BeldeBexHaywireHadOriginalName";
	private static final String TIMER_NAME_ORIGINAL_KEY = "BeldeBexHaywireOriginalName";
	private static final String TIMER_NAME_VISIBLE_KEY = "BeldeBexHaywireOriginalVisible";
	/**
	 * Written into an item stack's tag, so a Tikki item that was picked up can still expire in the
	 * inventory.
	 */
	private static final String TIKKI_CREATION_TAG = "BeldeBexTikkiCreation";
	private static final String TIKKI_CREATION_EXPIRE_TICK_KEY = "BeldeBexTikkiCreationExpireTick";
	private static final ParticleOptions TIKKI_PARTICLES = new DustParticleOptions(new Vector3f(1.0F, 0.08F, 0.08F), 1.0F);

	/**
	 * One entry per player and type pair, so one player can run haywires of different types at the
	 * same time.
	 */
	private static final Map<HaywireKey, HaywireInstance> ACTIVE_HAYWIRE = new ConcurrentHashMap<>();
	/**
	 * Keyed by the spawned entity's UUID.
	 */
	private static final Map<UUID, TemporaryVisual> TEMP_VISUALS = new ConcurrentHashMap<>();
	/**
	 * Keyed by a random UUID per patch. Each patch keeps its own snapshot of original block
	 * states.
	 */
	private static final Map<UUID, TemporaryTerrainPatch> TEMP_TERRAIN_PATCHES = new ConcurrentHashMap<>();
	/**
	 * One entry per shell-ter block position. Later scans overwrite it with a new expiry and
	 * restore state.
	 */
	private static final Map<ShelterBlockKey, TrackedShelterBlock> TRACKED_SHELTER_BLOCKS = new ConcurrentHashMap<>();
	/**
	 * Keyed by the frozen entity's UUID. Repeated freezes merge into one entry.
	 */
	private static final Map<UUID, VenomFreeze> ACTIVE_VENOM_FREEZES = new ConcurrentHashMap<>();
	private static final Map<UUID, WayzzEntityShelter> ACTIVE_WAYZZ_ENTITY_SHELTERS = new ConcurrentHashMap<>();

	private KwamiHaywireEvents() {
	}

	/**
	 * Does nothing if the player fails the first check or is transformed according to the
	 * player-variables capability.
	 */
	public static void start(ServerPlayer player, ResourceLocation rawKwamiType) {
		if (player.m_5833_() || isTransformed(player)) {
			return;
		}

		// The type is normalized before the support check and before building the key. isActiveFor
		// and isKwamiType normalize the same way, so lookups by alias find this entry.
		ResourceLocation kwamiType = KwamiBond.normalizeKwamiType(rawKwamiType);
		if (!isSupported(kwamiType)) {
			return;
		}

		long gameTime = player.m_284548_().m_46467_();
		HaywireKey key = new HaywireKey(player.m_20148_(), kwamiType);
		// compute makes create-or-extend atomic. Started at tick 1000 an episode ends at 4600;
		// restarted at 2000 it ends at 5600. nextActionTick is left alone, but nextShelterScanTick
		// is pulled back to now so the next tick rescans shelter blocks.
		ACTIVE_HAYWIRE.compute(key, (ignored, existing) -> {
			if (existing == null) {
				return new HaywireInstance(player.m_20148_(), kwamiType, gameTime + HAYWIRE_DURATION_TICKS, gameTime);
			}

			existing.expireTick = gameTime + HAYWIRE_DURATION_TICKS;
			existing.nextShelterScanTick = Math.min(existing.nextShelterScanTick, gameTime);
			return existing;
		});

		// Shell-ter blocks near the player are tracked straight away with the episode's end as
		// their expiry, so they revert when the haywire ends.
		if ("wayzz".equals(kwamiType.m_135815_())) {
			trackWayzzShelterBlocks(player.m_284548_(), player.m_20183_(), gameTime + HAYWIRE_DURATION_TICKS);
		}
		// Announces to every player with the player's name, the kwami's display name and its power
		// name. The guard skips this when the player has no server.
		if (player.m_20194_() != null) {
			player.m_20194_().m_6846_().m_240416_(Component.m_237110_("message.kwami_plus.haywire.global",
					player.m_5446_(), displayName(kwamiType), powerName(kwamiType)), false);
		}
	}

	public static int stopAll(MinecraftServer server) {
		// The returned count is the haywires that were running, taken before anything is cleared or
		// restored.
		int stopped = ACTIVE_HAYWIRE.size();
		// Only players still online get their kwami's countdown name restored. The names of
		// offline players' kwamis stay as they are.
		for (HaywireInstance instance : ACTIVE_HAYWIRE.values()) {
			ServerPlayer player = server.m_6846_().m_11259_(instance.playerId);
			if (player != null) {
				clearKwamiTimerName(player.m_284548_(), player, instance);
			}
		}
		// The episodes are cleared first, then each kind of side effect is undone. Terrain patches
		// and shelter blocks in unloaded chunks stay in their maps, while venom freezes and entity
		// shelters are all dropped.
		ACTIVE_HAYWIRE.clear();
		discardTemporaryVisuals(server);
		restoreTemporaryTerrainPatches(server);
		restoreTrackedShelterBlocks(server);
		releaseAllVenomFreezes(server);
		releaseAllWayzzEntityShelters(server);
		return stopped;
	}

	/**
	 * Returns false for null arguments instead of throwing.
	 */
	public static boolean isActiveFor(ServerPlayer player, ResourceLocation rawKwamiType) {
		if (player == null || rawKwamiType == null) {
			return false;
		}

		ResourceLocation kwamiType = KwamiBond.normalizeKwamiType(rawKwamiType);
		return ACTIVE_HAYWIRE.containsKey(new HaywireKey(player.m_20148_(), kwamiType));
	}

	@SubscribeEvent
	public static void tickHaywire(TickEvent.ServerTickEvent event) {
		// The event fires twice per tick. Acting only in the END phase makes every countdown
		// advance once per tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		// now is read once and used for every expiry check in this tick.
		long now = event.getServer().m_129783_().m_46467_();
		// Cleanups run before any pulse, so an effect that expires this tick is undone before new
		// ones are made.
		removeExpiredVisuals(event, now);
		restoreExpiredTerrainPatches(event, now);
		restoreExpiredShelterBlocks(event.getServer(), now);
		tickVenomFreezes(event.getServer(), now);
		tickWayzzEntityShelters(event.getServer(), now);

		// The concurrent map's iterator allows removing entries during the loop.
		for (var iterator = ACTIVE_HAYWIRE.values().iterator(); iterator.hasNext();) {
			HaywireInstance instance = iterator.next();
			ServerPlayer player = event.getServer().m_6846_().m_11259_(instance.playerId);
			// An episode whose player is gone or fails either other check is dropped at once,
			// without restoring its kwami's name.
			if (player == null || player.m_213877_() || player.m_5833_()) {
				iterator.remove();
				continue;
			}

			if (now >= instance.expireTick) {
				// Rescanning with expiry now and then restoring straight away turns every
				// shell-ter block near the player back when the episode ends, instead of waiting
				// for older expiry ticks.
				if ("wayzz".equals(instance.kwamiType.m_135815_())) {
					trackWayzzShelterBlocks(player.m_284548_(), player.m_20183_(), now);
					restoreExpiredShelterBlocks(event.getServer(), now);
				}
				clearKwamiTimerName(player.m_284548_(), player, instance);
				iterator.remove();
				continue;
			}

			updateKwamiTimerName(player.m_284548_(), player, instance, now);

			ServerLevel level = player.m_284548_();
			// Every 100 ticks, shell-ter blocks near the player's current position are tracked
			// too, so blocks made after start also revert at the episode's end.
			if ("wayzz".equals(instance.kwamiType.m_135815_()) && now >= instance.nextShelterScanTick) {
				trackWayzzShelterBlocks(level, player.m_20183_(), instance.expireTick);
				instance.nextShelterScanTick = now + WAYZZ_SHELTER_SCAN_INTERVAL;
			}
			if (now < instance.nextActionTick) {
				continue;
			}

			triggerHaywirePulseForPlayers(player, instance, now);
			// The delay counts from this pulse, 32 to 73 ticks, using the player's level random
			// source.
			instance.nextActionTick = now + MIN_ACTION_DELAY + level.f_46441_.m_188503_(ACTION_DELAY_SPREAD);
		}
	}

	@SubscribeEvent
	public static void expirePickedUpTikkiCreations(TickEvent.PlayerTickEvent event) {
		// Only server-side players are checked, once per tick in the END phase.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}

		long now = player.m_284548_().m_46467_();
		// Every slot is checked each tick. An expired Tikki stack is emptied and particles appear
		// at about 55% of the player's height.
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			ItemStack stack = player.m_150109_().m_8020_(slot);
			if (!stack.m_41619_() && isExpiredTikkiCreation(stack, now)) {
				player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
				spawnTikkiVanishParticles(player.m_284548_(), player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.55D, 0.0D));
			}
		}
	}

	/**
	 * The nearest matching kwami within 32 blocks gets a name such as "Tikki Haywire 2:59". If
	 * there is none, nothing changes and the countdown shows again once one comes near.
	 */
	private static void updateKwamiTimerName(ServerLevel level, ServerPlayer player, HaywireInstance instance, long now) {
		LivingEntity kwami = findMatchingKwami(level, player, instance.kwamiType, 32.0D);
		if (kwami == null) {
			return;
		}

		CompoundTag data = kwami.getPersistentData();
		// The original name and visibility flag are saved only on the first tick. Later ticks see
		// the active flag and skip this, so they never save the countdown name as the original.
		if (!data.m_128471_(TIMER_NAME_ACTIVE_KEY)) {
			data.m_128379_(TIMER_NAME_HAD_ORIGINAL_KEY, kwami.m_8077_());
			if (kwami.m_8077_() && kwami.m_7770_() != null) {
				data.m_128359_(TIMER_NAME_ORIGINAL_KEY, Component.Serializer.m_130703_(kwami.m_7770_()));
			}
			data.m_128379_(TIMER_NAME_VISIBLE_KEY, kwami.m_20151_());
		}

		data.m_128379_(TIMER_NAME_ACTIVE_KEY, true);
		data.m_128359_(TIMER_NAME_TYPE_KEY, instance.kwamiType.toString());
		kwami.m_6593_(Component.m_237113_(displayName(instance.kwamiType) + " Haywire " + formatTimer(instance.expireTick - now)));
		kwami.m_20340_(true);
	}

	private static void clearKwamiTimerName(ServerLevel level, ServerPlayer player, HaywireInstance instance) {
		// Searches 64 blocks, twice the update radius, so a kwami that wandered off since its last
		// update is still found.
		AABB area = player.m_20191_().m_82400_(64.0D);
		for (LivingEntity kwami : level.m_6443_(LivingEntity.class, area,
				entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
						&& entity.getPersistentData().m_128471_(TIMER_NAME_ACTIVE_KEY)
						&& instance.kwamiType.toString().equals(entity.getPersistentData().m_128461_(TIMER_NAME_TYPE_KEY)))) {
			restoreKwamiTimerName(kwami);
		}
	}

	private static void restoreKwamiTimerName(LivingEntity kwami) {
		CompoundTag data = kwami.getPersistentData();
		if (!data.m_128471_(TIMER_NAME_ACTIVE_KEY)) {
			return;
		}

		// The saved name is used only if the kwami had a name and its text was stored. Otherwise
		// the name is set to null.
		if (data.m_128471_(TIMER_NAME_HAD_ORIGINAL_KEY) && data.m_128441_(TIMER_NAME_ORIGINAL_KEY)) {
			kwami.m_6593_(Component.Serializer.m_130701_(data.m_128461_(TIMER_NAME_ORIGINAL_KEY)));
		} else {
			kwami.m_6593_(null);
		}

		kwami.m_20340_(data.m_128471_(TIMER_NAME_VISIBLE_KEY));
		// All five keys are removed, so the next episode saves the kwami's real name again.
		data.m_128473_(TIMER_NAME_ACTIVE_KEY);
		data.m_128473_(TIMER_NAME_TYPE_KEY);
		data.m_128473_(TIMER_NAME_HAD_ORIGINAL_KEY);
		data.m_128473_(TIMER_NAME_ORIGINAL_KEY);
		data.m_128473_(TIMER_NAME_VISIBLE_KEY);
	}

	private static LivingEntity findMatchingKwami(ServerLevel level, ServerPlayer player, ResourceLocation kwamiType,
			double radius) {
		AABB area = player.m_20191_().m_82400_(radius);
		LivingEntity closest = null;
		double closestDistance = Double.MAX_VALUE;

		for (LivingEntity entity : level.m_6443_(LivingEntity.class, area,
				candidate -> candidate.m_6084_()
						&& candidate.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
						&& isKwamiType(candidate, kwamiType))) {
			// The closest kwami wins. On a tie the first found stays, since the comparison is
			// strict.
			double distance = entity.m_20280_(player);
			if (distance < closestDistance) {
				closestDistance = distance;
				closest = entity;
			}
		}

		return closest;
	}

	private static boolean isKwamiType(LivingEntity entity, ResourceLocation kwamiType) {
		ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		// The registry key goes through the same normalization as start, so aliases of a type
		// match.
		return entityType != null && KwamiBond.normalizeKwamiType(entityType).equals(kwamiType);
	}

	private static String formatTimer(long remainingTicks) {
		// Ticks round up to whole seconds, and negative values clamp to zero. 1219 ticks is 60.95
		// seconds, which rounds to 61 and shows "1:01".
		int totalSeconds = (int) Math.max(0L, Math.ceil(remainingTicks / 20.0D));
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
	}

	private static void removeExpiredVisuals(TickEvent.ServerTickEvent event, long now) {
		for (var iterator = TEMP_VISUALS.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			TemporaryVisual visual = entry.getValue();
			if (now >= visual.expireTick) {
				// A level that cannot be found gives null. discardTemporaryVisual then does
				// nothing, but the entry is still removed.
				ServerLevel level = event.getServer().m_129880_(visual.dimension);
				discardTemporaryVisual(level, entry.getKey(), visual);
				iterator.remove();
			}
		}
	}

	/**
	 * Removes every tracked visual whatever its expiry, for stopAll.
	 */
	private static void discardTemporaryVisuals(MinecraftServer server) {
		for (var iterator = TEMP_VISUALS.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			discardTemporaryVisual(server.m_129880_(entry.getValue().dimension), entry.getKey(), entry.getValue());
			iterator.remove();
		}
	}

	private static void discardTemporaryVisual(ServerLevel level, UUID entityId, TemporaryVisual visual) {
		if (level == null) {
			return;
		}

		Entity entity = level.m_8791_(entityId);
		// The tag check means only entities this class spawned are discarded, even if a UUID
		// resolves to something else.
		if (entity != null && entity.m_19880_().contains(TEMP_VISUAL_TAG)) {
			// The position is taken before the entity is removed, so the vanish particles appear
			// at its former mid-height.
			Vec3 position = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
			entity.m_146870_();
			if (visual.tikkiCreation) {
				spawnTikkiVanishParticles(level, position);
			}
		}
	}

	private static void restoreExpiredTerrainPatches(TickEvent.ServerTickEvent event, long now) {
		for (var iterator = TEMP_TERRAIN_PATCHES.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			TemporaryTerrainPatch patch = entry.getValue();
			if (now < patch.expireTick) {
				continue;
			}

			ServerLevel level = event.getServer().m_129880_(patch.dimension);
			// A patch is restored only when every one of its positions is loaded. Otherwise it
			// stays in the map and is tried again each tick.
			if (level != null && isTerrainPatchLoaded(level, patch)) {
				restoreTerrainPatch(level, patch);
				iterator.remove();
			}
		}
	}

	private static void restoreTemporaryTerrainPatches(MinecraftServer server) {
		// Patches that cannot be restored yet stay in the map.
		for (var iterator = TEMP_TERRAIN_PATCHES.entrySet().iterator(); iterator.hasNext();) {
			TemporaryTerrainPatch patch = iterator.next().getValue();
			ServerLevel level = server.m_129880_(patch.dimension);
			if (level != null && isTerrainPatchLoaded(level, patch)) {
				restoreTerrainPatch(level, patch);
				iterator.remove();
			}
		}
	}

	private static void restoreExpiredShelterBlocks(MinecraftServer server, long now) {
		for (var iterator = TRACKED_SHELTER_BLOCKS.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			TrackedShelterBlock block = entry.getValue();
			if (now < block.expireTick) {
				continue;
			}

			ServerLevel level = server.m_129880_(entry.getKey().dimension);
			// Each block is handled on its own. A block in an unloaded chunk keeps its entry and
			// is retried on later ticks.
			if (level != null && level.m_46749_(entry.getKey().pos)) {
				restoreShelterBlock(level, entry.getKey().pos, block.restoreState);
				iterator.remove();
			}
		}
	}

	private static void restoreTrackedShelterBlocks(MinecraftServer server) {
		// Ignores expiry and restores every loaded tracked block, for stopAll.
		for (var iterator = TRACKED_SHELTER_BLOCKS.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			ServerLevel level = server.m_129880_(entry.getKey().dimension);
			if (level != null && level.m_46749_(entry.getKey().pos)) {
				restoreShelterBlock(level, entry.getKey().pos, entry.getValue().restoreState);
				iterator.remove();
			}
		}
	}

	private static void restoreShelterBlock(ServerLevel level, BlockPos pos, BlockState restoreState) {
		// A position that no longer holds a shell-ter block is left alone, so whatever replaced it
		// is not overwritten.
		if (!isShellterBlock(level.m_8055_(pos))) {
			return;
		}

		level.m_7731_(pos, restoreState, 3);
	}

	/**
	 * Holds each frozen entity at the position stored when it was first frozen, until the entry
	 * expires.
	 */
	private static void tickVenomFreezes(MinecraftServer server, long now) {
		for (var iterator = ACTIVE_VENOM_FREEZES.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			VenomFreeze freeze = entry.getValue();
			ServerLevel level = server.m_129880_(freeze.dimension);
			Entity entity = level == null ? null : level.m_8791_(entry.getKey());
			// An entity that is away (a player logged out, a mob in an unloaded chunk) keeps its
			// entry, so its gravity is restored once it is back.
			if (entity == null) {
				continue;
			}
			if (entity.m_213877_()) {
				iterator.remove();
				continue;
			}

			if (now >= freeze.expireTick) {
				// On expiry the saved flag goes back and motion is zeroed, so the entity does not
				// keep a velocity from before the freeze.
				entity.m_20242_(freeze.originalNoGravity);
				entity.m_20256_(Vec3.f_82478_);
				iterator.remove();
				continue;
			}

			// Re-applied every tick: the entity is pinned back to the stored position and given
			// 8-tick effects. Those effects lapse about 8 ticks after the entry is removed,
			// whether by expiry or because the entity was removed.
			entity.m_20242_(true);
			entity.m_20256_(Vec3.f_82478_);
			entity.m_6021_(freeze.position.m_7096_(), freeze.position.m_7098_(), freeze.position.m_7094_());
			entity.m_183634_();
			if (entity instanceof LivingEntity livingEntity) {
				livingEntity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 8, 255, false, false, true));
				livingEntity.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 8, 255, false, false, true));
				livingEntity.m_7292_(new MobEffectInstance(NastyasMiracleStonesModModMobEffects.VENOM_EFFECT.get(), 8, 0,
						false, true, true));
			}
		}
	}

	private static void releaseAllVenomFreezes(MinecraftServer server) {
		for (var iterator = ACTIVE_VENOM_FREEZES.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			ServerLevel level = server.m_129880_(entry.getValue().dimension);
			Entity entity = level == null ? null : level.m_8791_(entry.getKey());
			// Unlike the per-tick handler, entries for absent entities are dropped here without
			// the flag being restored.
			if (entity != null) {
				entity.m_20242_(entry.getValue().originalNoGravity);
				entity.m_20256_(Vec3.f_82478_);
			}
			iterator.remove();
		}
	}

	private static void tickWayzzEntityShelters(MinecraftServer server, long now) {
		for (var iterator = ACTIVE_WAYZZ_ENTITY_SHELTERS.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			WayzzEntityShelter shelter = entry.getValue();
			ServerLevel level = server.m_129880_(shelter.dimension);
			Entity entity = level == null ? null : level.m_8791_(entry.getKey());
			// Unlike venom freezes, an entry whose entity is not found, is not living, or fails
			// the removal check is dropped at once.
			if (!(entity instanceof LivingEntity livingEntity) || entity.m_213877_()) {
				iterator.remove();
				continue;
			}

			if (now >= shelter.expireTick) {
				clearWayzzShelter(livingEntity);
				iterator.remove();
				continue;
			}

			if (now >= shelter.nextRefreshTick) {
				// The shelter effect lasts only size ticks (4..7), so it is renewed every 3 ticks
				// and vanishes within a few ticks after the refreshing stops.
				refreshWayzzShelter(livingEntity, shelter.size);
				shelter.nextRefreshTick = now + WAYZZ_ENTITY_SHELTER_REFRESH_TICKS;
			}
		}
	}

	private static void releaseAllWayzzEntityShelters(MinecraftServer server) {
		for (var iterator = ACTIVE_WAYZZ_ENTITY_SHELTERS.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			ServerLevel level = server.m_129880_(entry.getValue().dimension);
			Entity entity = level == null ? null : level.m_8791_(entry.getKey());
			if (entity instanceof LivingEntity livingEntity) {
				clearWayzzShelter(livingEntity);
			}

			iterator.remove();
		}
	}

	private static void restoreTerrainPatch(ServerLevel level, TemporaryTerrainPatch patch) {
		for (Map.Entry<BlockPos, BlockState> original : patch.originals.entrySet()) {
			BlockPos pos = original.getKey();
			// Positions outside the world border, or ones that now hold a block entity, are
			// skipped and keep their current block.
			if (!level.m_6857_().m_61937_(pos) || level.m_7702_(pos) != null) {
				continue;
			}

			level.m_7731_(pos, original.getValue(), 2);
		}

		// The vanish particles match the kind of patch: Plagg's end particles for cataclysm scars,
		// Tikki's for the others.
		if (patch.effect == TemporaryTerrainEffect.PLAGG) {
			spawnPlaggEndParticles(level, patch.center);
		} else {
			spawnTikkiVanishParticles(level, patch.center);
		}
	}

	private static boolean isTerrainPatchLoaded(ServerLevel level, TemporaryTerrainPatch patch) {
		for (BlockPos pos : patch.originals.keySet()) {
			if (!level.m_46749_(pos)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The pulse centre is 0.8 blocks above each online player who passes the first check, so one
	 * player's haywire reaches everyone. Only the source's own pulse gets the source; the others
	 * get null.
	 */
	private static void triggerHaywirePulseForPlayers(ServerPlayer source, HaywireInstance instance, long now) {
		if (source.m_20194_() == null) {
			triggerHaywirePulse(source.m_284548_(), source.m_20182_().m_82520_(0.0D, 0.8D, 0.0D), source, instance, now);
			return;
		}

		for (ServerPlayer affectedPlayer : source.m_20194_().m_6846_().m_11314_()) {
			if (affectedPlayer.m_5833_()) {
				continue;
			}

			triggerHaywirePulse(affectedPlayer.m_284548_(), affectedPlayer.m_20182_().m_82520_(0.0D, 0.8D, 0.0D),
					affectedPlayer == source ? source : null, instance, now);
		}
	}

	private static void triggerHaywirePulse(ServerLevel level, Vec3 center, ServerPlayer source, HaywireInstance instance,
			long now) {
		if (isHaywireProtectedLevel(level)) {
			return;
		}

		// Time left is at least 1, so lifetimes capped by it never reach zero.
		int remainingTicks = (int) Math.max(1L, instance.expireTick - now);
		// The cases must match the paths isSupported accepts. Any other path gives a silent pulse.
		switch (instance.kwamiType.m_135815_()) {
			case "tikki" -> createTikkiBurst(level, center, remainingTicks);
			case "plagg" -> createPlaggDecay(level, center, remainingTicks);
			case "trixx" -> createTrixxIllusion(level, center, remainingTicks);
			case "pollen" -> createPollenParalysis(level, source, center, remainingTicks);
			case "wayzz" -> createWayzzProtection(level, center, remainingTicks);
			case "duusu" -> createDuusuEmotionSurge(level, center, remainingTicks);
			default -> {
			}
		}
	}

	private static void createTikkiBurst(ServerLevel level, Vec3 center, int remainingTicks) {
		RandomSource random = level.f_46441_;
		Vec3 point = randomDispersedNearby(random, center);
		// One pulse in four makes a terrain patch lasting 160..279 ticks. The rest make a smaller
		// creation lasting 70..124 ticks, since 20*7/2 is 70 and 20*11/4 is 55. Both are capped by
		// the time left.
		if (random.m_188503_(4) == 0) {
			createTikkiTerrainPatch(level, point, randomLifetime(random, 20 * 8, 20 * 6, remainingTicks));
			return;
		}

		int life = randomLifetime(random, 20 * 7 / 2, 20 * 11 / 4, remainingTicks);
		// nextInt(5) gives 0..4, so the default case, a creature, takes one draw in five like each
		// of the other four.
		switch (random.m_188503_(5)) {
			case 0 -> createTikkiTree(level, point, life);
			case 1 -> createTikkiItem(level, point, life);
			case 2 -> createTikkiFlowerPatch(level, point, life);
			case 3 -> createTikkiCrystalShape(level, point, life);
			default -> createTikkiCreature(level, point, life);
		}
	}

	private static void createTikkiTerrainPatch(ServerLevel level, Vec3 point, int life) {
		// With 24 patches tracked, a crystal shape is made instead, lasting at most 90 ticks.
		if (TEMP_TERRAIN_PATCHES.size() >= MAX_TEMP_TERRAIN_PATCHES) {
			createTikkiCrystalShape(level, point, Math.min(life, 90));
			return;
		}

		RandomSource random = level.f_46441_;
		// The patch centre is the block below the open position findOpenGround returns.
		BlockPos center = findOpenGround(level, point).m_7495_();
		// Radius 4..7. The bed check adds that radius plus 2 to BED_SAFE_RADIUS, and the box check
		// adds it to MIRACLE_BOX_SAFE_RADIUS.
		int radius = 4 + random.m_188503_(4);
		if (!level.m_46749_(center) || !level.m_6857_().m_61937_(center)
				|| isNearProtectedBed(level, center, BED_SAFE_RADIUS + radius + 2)
				|| isNearMiracleBox(level, center, MIRACLE_BOX_SAFE_RADIUS + radius)) {
			return;
		}

		TikkiTerrainTheme theme = TikkiTerrainTheme.values()[random.m_188503_(TikkiTerrainTheme.values().length)];
		Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
		for (int x = -radius; x <= radius; x++) {
			for (int z = -radius; z <= radius; z++) {
				double distance = Math.sqrt((x * x) + (z * z));
				// The threshold varies from radius - 0.35 up to radius + 0.5, which roughens the
				// edge. With radius 4, a column at distance exactly 4 is kept only when the random
				// value is above about 0.41.
				if (distance > radius - 0.35 + random.m_188500_() * 0.85) {
					continue;
				}

				// Each column searches 8 up and 10 down for a surface block. Columns with none are
				// skipped.
				BlockPos surface = findSurfaceBlock(level, center.m_7918_(x, 0, z), 8, 10);
				if (surface == null) {
					continue;
				}

				applyTikkiTerrainTheme(level, originals, surface, theme, distance, radius, random);
			}
		}

		// If no block was changed, nothing is recorded, so there is no empty patch to restore.
		if (originals.isEmpty()) {
			return;
		}

		Vec3 patchCenter = Vec3.m_82512_(center);
		// Map.copyOf gives the patch a fixed snapshot, which restoreTerrainPatch later writes back
		// entry by entry.
		TEMP_TERRAIN_PATCHES.put(UUID.randomUUID(), new TemporaryTerrainPatch(level.m_46472_(),
				level.m_46467_() + life, patchCenter, Map.copyOf(originals), TemporaryTerrainEffect.TIKKI));
		spawnTikkiCreationParticles(level, patchCenter.m_82520_(0.0D, 1.0D, 0.0D));
		sendParticles(level, TIKKI_PARTICLES, patchCenter.m_82520_(0.0D, 0.4D, 0.0D), 70, radius * 0.65,
				0.45, radius * 0.65, 0.025D);
	}

	private static void applyTikkiTerrainTheme(ServerLevel level, Map<BlockPos, BlockState> originals, BlockPos surface,
			TikkiTerrainTheme theme, double distance, int radius, RandomSource random) {
		// Every write goes through setTemporaryTerrainBlock, so positions above the surface are
		// recorded and restored too.
		switch (theme) {
			case OCEAN -> {
				setTemporaryTerrainBlock(level, originals, surface,
						random.m_188499_() ? Blocks.f_49992_.m_49966_() : Blocks.f_50377_.m_49966_());
				setTemporaryTerrainBlock(level, originals, surface.m_7494_(), Blocks.f_49990_.m_49966_());
				// Water two blocks up is added only more than two blocks inside the edge, and then
				// only half the time.
				if (distance < radius - 2 && random.m_188499_()) {
					setTemporaryTerrainBlock(level, originals, surface.m_6630_(2), Blocks.f_49990_.m_49966_());
				}
			}
			case DESERT -> {
				setTemporaryTerrainBlock(level, originals, surface,
						random.m_188503_(3) == 0 ? Blocks.f_50062_.m_49966_() : Blocks.f_49992_.m_49966_());
				if (random.m_188503_(9) == 0) {
					setTemporaryTerrainBlock(level, originals, surface.m_7494_(), Blocks.f_50036_.m_49966_());
				}
			}
			case VILLAGE -> {
				BlockState[] villageBlocks = new BlockState[] {
						Blocks.f_50652_.m_49966_(),
						Blocks.f_50222_.m_49966_(),
						Blocks.f_50705_.m_49966_(),
						Blocks.f_50470_.m_49966_()
				};
				setTemporaryTerrainBlock(level, originals, surface, villageBlocks[random.m_188503_(villageBlocks.length)]);
				if (distance < radius - 1 && random.m_188503_(12) == 0) {
					setTemporaryTerrainBlock(level, originals, surface.m_7494_(),
							random.m_188499_() ? Blocks.f_50132_.m_49966_() : Blocks.f_50274_.m_49966_());
				}
			}
			case FOREST -> {
				setTemporaryTerrainBlock(level, originals, surface,
						random.m_188499_() ? Blocks.f_152544_.m_49966_() : Blocks.f_50599_.m_49966_());
				if (random.m_188503_(7) == 0) {
					setTemporaryTerrainBlock(level, originals, surface.m_7494_(), Blocks.f_49999_.m_49966_());
					setTemporaryTerrainBlock(level, originals, surface.m_6630_(2), Blocks.f_50050_.m_49966_());
				} else if (random.m_188503_(4) == 0) {
					setTemporaryTerrainBlock(level, originals, surface.m_7494_(), Blocks.f_50050_.m_49966_());
				}
			}
			case SNOW -> {
				setTemporaryTerrainBlock(level, originals, surface,
						random.m_188499_() ? Blocks.f_50127_.m_49966_() : Blocks.f_50354_.m_49966_());
				if (random.m_188503_(3) != 0) {
					setTemporaryTerrainBlock(level, originals, surface.m_7494_(), Blocks.f_50125_.m_49966_());
				}
			}
		}
	}

	private static void createTikkiTree(ServerLevel level, Vec3 point, int life) {
		RandomSource random = level.f_46441_;
		BlockPos base = findOpenGround(level, point);
		int trunkHeight = 2 + random.m_188503_(4);
		// The trunk is 2..5 hovering block entities on the base position, not placed blocks. The
		// crown block sits just above the trunk.
		for (int y = 0; y < trunkHeight; y++) {
			spawnTemporaryTikkiBlock(level, base.m_6630_(y), Blocks.f_49999_.m_49966_(), life);
		}

		BlockPos crown = base.m_6630_(trunkHeight);
		spawnTemporaryTikkiBlock(level, crown, Blocks.f_50050_.m_49966_(), life);
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			spawnTemporaryTikkiBlock(level, crown.m_121945_(direction), Blocks.f_50050_.m_49966_(), life);
			// Each of the four side leaves has a 50% chance of another leaf above it.
			if (level.f_46441_.m_188499_()) {
				spawnTemporaryTikkiBlock(level, crown.m_121945_(direction).m_7494_(), Blocks.f_50050_.m_49966_(), life);
			}
		}

		spawnTikkiCreationParticles(level, Vec3.m_82512_(crown));
	}

	private static void createTikkiItem(ServerLevel level, Vec3 point, int life) {
		RandomSource random = level.f_46441_;
		Item[] creations = new Item[] {
				Items.f_42410_,
				Items.f_42406_,
				Items.f_42572_,
				Items.f_42502_,
				Items.f_42415_,
				Items.f_42616_,
				Items.f_42436_,
				Items.f_42517_,
				Items.f_42778_,
				Items.f_42618_,
				Items.f_42570_,
				Items.f_42487_
		};
		BlockPos ground = findOpenGround(level, point);
		Vec3 spawn = Vec3.m_82512_(ground).m_82520_(0.0D, 0.35D, 0.0D);
		// The stack gets an expiry tick, so expirePickedUpTikkiCreations removes it if a player
		// picks it up before the entity expires.
		ItemStack stack = temporaryTikkiStack(new ItemStack(creations[random.m_188503_(creations.length)]),
				level.m_46467_() + life);
		ItemEntity item = new ItemEntity(level, spawn.m_7096_(), spawn.m_7098_(), spawn.m_7094_(), stack);
		// A small random push upward, up to 0.16, and sideways, at most 0.04 either way.
		item.m_20334_((random.m_188500_() - 0.5D) * 0.08D, 0.08D + random.m_188500_() * 0.08D,
				(random.m_188500_() - 0.5D) * 0.08D);
		item.m_20049_(TEMP_VISUAL_TAG);
		level.m_7967_(item);
		rememberTemporaryVisual(level, item, life, true);
		spawnTikkiCreationParticles(level, spawn);
	}

	private static void createTikkiFlowerPatch(ServerLevel level, Vec3 point, int life) {
		RandomSource random = level.f_46441_;
		BlockState[] flowers = new BlockState[] {
				Blocks.f_50112_.m_49966_(),
				Blocks.f_50111_.m_49966_(),
				Blocks.f_50113_.m_49966_(),
				Blocks.f_50114_.m_49966_(),
				Blocks.f_50121_.m_49966_(),
				Blocks.f_50120_.m_49966_()
		};
		BlockPos base = findOpenGround(level, point);
		// Places 3..7 flowers at random offsets of up to 2 blocks. Two draws can land on the same
		// position.
		int flowersToPlace = 3 + random.m_188503_(5);
		for (int i = 0; i < flowersToPlace; i++) {
			BlockPos pos = base.m_7918_(random.m_188503_(5) - 2, 0, random.m_188503_(5) - 2);
			spawnTemporaryTikkiBlock(level, pos, flowers[random.m_188503_(flowers.length)], life);
		}

		spawnTikkiCreationParticles(level, Vec3.m_82512_(base));
	}

	private static void createTikkiCrystalShape(ServerLevel level, Vec3 point, int life) {
		RandomSource random = level.f_46441_;
		BlockState[] states = new BlockState[] {
				Blocks.f_50214_.m_49966_(),
				Blocks.f_50206_.m_49966_(),
				Blocks.f_50074_.m_49966_(),
				Blocks.f_152490_.m_49966_(),
				Blocks.f_50386_.m_49966_()
		};
		BlockPos base = findOpenGround(level, point);
		// The column is 1..3 blocks tall. Each horizontal neighbour of the base has a 50% chance
		// of a block too.
		int height = 1 + random.m_188503_(3);
		for (int y = 0; y < height; y++) {
			spawnTemporaryTikkiBlock(level, base.m_6630_(y), states[random.m_188503_(states.length)], life);
		}

		for (Direction direction : Direction.Plane.HORIZONTAL) {
			if (random.m_188499_()) {
				spawnTemporaryTikkiBlock(level, base.m_121945_(direction), states[random.m_188503_(states.length)], life);
			}
		}

		spawnTikkiCreationParticles(level, Vec3.m_82512_(base.m_6630_(height)));
	}

	private static void createTikkiCreature(ServerLevel level, Vec3 point, int life) {
		EntityType<?>[] creations = new EntityType<?>[] {
				EntityType.f_20517_,
				EntityType.f_20555_,
				EntityType.f_217012_,
				EntityType.f_217014_,
				EntityType.f_20529_
		};
		Entity entity = creations[level.f_46441_.m_188503_(creations.length)].m_20615_(level);
		// If the entity type cannot create an entity, a Tikki item is made instead.
		if (entity == null) {
			createTikkiItem(level, point, life);
			return;
		}

		BlockPos base = findOpenGround(level, point);
		Vec3 spawn = Vec3.m_82512_(base);
		prepareTemporaryEntity(entity, life);
		entity.m_7678_(spawn.m_7096_(), spawn.m_7098_(), spawn.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
		level.m_7967_(entity);
		rememberTemporaryVisual(level, entity, life, true);
		spawnTikkiCreationParticles(level, spawn);
	}

	private static void createPlaggDecay(ServerLevel level, Vec3 center, int remainingTicks) {
		RandomSource random = level.f_46441_;
		// Two scars one time in three, otherwise one. Each gets its own point and a lifetime of
		// 95..169 ticks, capped by the time left.
		int scars = 1 + (random.m_188503_(3) == 0 ? 1 : 0);
		for (int scar = 0; scar < scars; scar++) {
			createPlaggDecayPatch(level, randomDispersedNearby(random, center), randomLifetime(random, 20 * 19 / 4, 20 * 15 / 4, remainingTicks));
		}
	}

	private static void createPlaggDecayPatch(ServerLevel level, Vec3 point, int life) {
		RandomSource random = level.f_46441_;
		// Searches up to 7 blocks around the point. Without a usable seed the scar is abandoned.
		BlockPos base = findCataclysmGroundSeed(level, point, 7);
		if (base == null) {
			return;
		}

		// Radius 5..7. The bed and miracle box margins grow with it.
		int radius = 5 + random.m_188503_(3);
		if (isNearProtectedBed(level, base, BED_SAFE_RADIUS + radius + 1)
				|| isNearMiracleBox(level, base, MIRACLE_BOX_SAFE_RADIUS + radius)) {
			return;
		}

		// The scar is recorded in TEMP_TERRAIN_PATCHES, so its expiry or stopAll restores it.
		// maxBlocks is 85..149.
		Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
		int changed = spreadCataclysm(level, base, radius, 85 + random.m_188503_(65), random, originals);
		if (changed <= 0) {
			return;
		}

		Vec3 patchCenter = Vec3.m_82512_(base);
		TEMP_TERRAIN_PATCHES.put(UUID.randomUUID(), new TemporaryTerrainPatch(level.m_46472_(),
				level.m_46467_() + life, patchCenter, Map.copyOf(originals), TemporaryTerrainEffect.PLAGG));
		sendParticles(level, ParticleTypes.f_123762_, patchCenter, 46, radius * 0.85, 0.9, radius * 0.85, 0.04D);
		sendParticles(level, ParticleTypes.f_123755_, patchCenter, 16, radius * 0.55, 0.55, radius * 0.55, 0.025D);
		sendParticles(level, ParticleTypes.f_123759_, patchCenter, 22, radius * 0.7, 0.55, radius * 0.7, 0.025D);

		AABB area = new AABB(patchCenter, patchCenter).m_82377_(radius + 1.5, radius + 1.5, radius + 1.5);
		// Living non-kwamis within radius + 1.5 of the centre get the effect for 45 ticks, or for
		// the scar's life if that is shorter.
		for (LivingEntity entity : level.m_6443_(LivingEntity.class, area,
				candidate -> candidate.m_6084_() && !candidate.m_6095_().m_204039_(BeldeBexTags.KWAMIS))) {
			entity.m_7292_(new MobEffectInstance(MobEffects.f_19615_, Math.min(45, life), 0, false, true, true));
		}
	}

	private static void createTrixxIllusion(ServerLevel level, Vec3 center, int remainingTicks) {
		RandomSource random = level.f_46441_;
		// The illusion is raised 0.4..1.7 blocks and lasts 55..89 ticks.
		Vec3 point = randomDispersedNearby(random, center).m_82520_(0.0D, 0.4D + random.m_188500_() * 1.3D, 0.0D);
		int life = randomLifetime(random, 55, 35, remainingTicks);
		// Half the time an entity, otherwise one of two block states shown as a hovering block.
		// Neither counts as a Tikki creation, so no vanish particles appear.
		if (random.m_188499_()) {
			EntityType<?>[] illusions = new EntityType<?>[] {
					EntityType.f_20452_,
					EntityType.f_20520_,
					EntityType.f_20558_,
					EntityType.f_20529_
			};
			Entity illusion = illusions[random.m_188503_(illusions.length)].m_20615_(level);
			if (illusion != null) {
				prepareTemporaryEntity(illusion, life);
				illusion.m_7678_(point.m_7096_(), point.m_7098_(), point.m_7094_(), random.m_188501_() * 360.0F, 0.0F);
				level.m_7967_(illusion);
				rememberTemporaryVisual(level, illusion, life);
			}
		} else {
			BlockState state = random.m_188499_() ? Blocks.f_50148_.m_49966_() : Blocks.f_50210_.m_49966_();
			spawnTemporaryBlock(level, BlockPos.m_274446_(point), state, life);
		}

		sendParticles(level, ParticleTypes.f_123771_, point, 26, 0.8D, 0.8D, 0.8D, 0.02D);
	}

	private static void createPollenParalysis(ServerLevel level, ServerPlayer source, Vec3 center, int remainingTicks) {
		RandomSource random = level.f_46441_;
		// avoidSource is false, so the source can be caught by its own pulse.
		List<LivingEntity> targets = randomLivingTargets(level, center, source, false);
		if (targets.isEmpty()) {
			sendParticles(level, ParticleTypes.f_123797_, randomDispersedNearby(level.f_46441_, center), 12, 0.4D, 0.5D, 0.4D, 0.01D);
			return;
		}

		int frozen = 0;
		// At most 2..5 targets are frozen. Targets are tried in the order the level query returns
		// them, so early ones get more chances.
		int maxFrozen = 2 + random.m_188503_(4);
		for (LivingEntity target : targets) {
			if (frozen >= maxFrozen) {
				break;
			}

			boolean sourceRisk = target == source;
			// The source is frozen 3 times in 10 and others 4 times in 10. For other players'
			// pulses source is null, so every target gets the 4-in-10 chance there.
			int chance = sourceRisk ? 3 : 4;
			if (random.m_188503_(10) >= chance) {
				continue;
			}

			freezeWithVenom(level, target, randomLifetime(random, 20 * 5, 20 * 4, remainingTicks));
			frozen++;
		}

		// If every roll failed, one random target is frozen anyway, for 80..129 ticks.
		if (frozen == 0) {
			LivingEntity fallback = targets.get(random.m_188503_(targets.size()));
			freezeWithVenom(level, fallback, randomLifetime(random, 80, 50, remainingTicks));
		}
	}

	private static void freezeWithVenom(ServerLevel level, LivingEntity target, int duration) {
		// The entry lasts at least 20 ticks, while the effects below use the raw duration.
		long expireTick = level.m_46467_() + Math.max(20, duration);
		ACTIVE_VENOM_FREEZES.compute(target.m_20148_(), (ignored, existing) -> {
			// A new entry captures position and gravity flag only if none exists or the old one
			// has expired. A second freeze keeps the first entry's values, so the flag already
			// forced on by the first freeze is never saved as the original.
			if (existing == null || existing.expireTick <= level.m_46467_()) {
				return new VenomFreeze(level.m_46472_(), expireTick, target.m_20182_(), target.m_20068_());
			}
			return new VenomFreeze(existing.dimension, Math.max(existing.expireTick, expireTick), existing.position,
					existing.originalNoGravity);
		});
		target.m_20242_(true);
		target.m_20256_(Vec3.f_82478_);

		target.m_7292_(new MobEffectInstance(NastyasMiracleStonesModModMobEffects.VENOM_EFFECT.get(), duration, 0, false, true, true));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 255, false, true, true));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, duration, 255, false, true, true));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, duration, 4, false, true, true));
		sendParticles(level, ParticleTypes.f_123810_, target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D), 26, 0.45, 0.45, 0.45, 0.015D);
		sendParticles(level, ParticleTypes.f_123797_, target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D), 16, 0.35, 0.35, 0.35, 0.01D);
	}

	private static void createWayzzProtection(ServerLevel level, Vec3 center, int remainingTicks) {
		RandomSource random = level.f_46441_;
		// One pulse in three may first end an existing entity shelter, before new targets are
		// chosen.
		randomlyUnshelterWayzzTarget(level, center);
		List<LivingEntity> targets = randomLivingTargets(level, center, null, false);
		// Entities holding any of the three shelter effects, or already tracked, are never given
		// another shelter.
		targets.removeIf(target -> hasWayzzShelter(target) || ACTIVE_WAYZZ_ENTITY_SHELTERS.containsKey(target.m_20148_()));
		if (targets.isEmpty()) {
			sendParticles(level, ParticleTypes.f_123748_, randomDispersedNearby(level.f_46441_, center), 14, 0.4D, 0.5D, 0.4D, 0.01D);
			return;
		}

		// Slots are the cap of 6 minus the number of shelter holders within 66 blocks of the
		// centre.
		int availableShelters = MAX_ACTIVE_WAYZZ_ENTITY_SHELTERS - countActiveWayzzShelters(level, center);
		if (availableShelters <= 0) {
			sendParticles(level, ParticleTypes.f_123748_, randomDispersedNearby(level.f_46441_, center), 10, 0.35, 0.45, 0.35, 0.01D);
			return;
		}
		// Shelters 1 or 2 targets, and no more than there are targets or free slots.
		int sheltered = Math.min(targets.size(), Math.min(availableShelters, 1 + random.m_188503_(2)));
		for (int i = 0; i < sheltered; i++) {
			LivingEntity target = targets.remove(random.m_188503_(targets.size()));
			// With 100 ticks left and a roll of 150, 80 + 150 = 230 is cut to 100. With 10 ticks
			// left the floor raises it to 20.
			int lifetime = Math.max(20, Math.min(remainingTicks, WAYZZ_ENTITY_SHELTER_MIN_LIFETIME_TICKS
					+ random.m_188503_(WAYZZ_ENTITY_SHELTER_EXTRA_LIFETIME_TICKS + 1)));
			int size = WAYZZ_ENTITY_SHELTER_MIN_SIZE + random.m_188503_(WAYZZ_ENTITY_SHELTER_SIZE_SPREAD + 1);
			ACTIVE_WAYZZ_ENTITY_SHELTERS.put(target.m_20148_(), new WayzzEntityShelter(level.m_46472_(),
					level.m_46467_() + lifetime, size, level.m_46467_()));
			refreshWayzzShelter(target, size);
			sendParticles(level, ParticleTypes.f_123748_, target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.65D, 0.0D),
					28, 0.7D, 0.7D, 0.7D, 0.015D);
			sendParticles(level, ParticleTypes.f_123810_, target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D),
					14, 0.45D, 0.55D, 0.45D, 0.01D);
		}
	}

	private static void randomlyUnshelterWayzzTarget(ServerLevel level, Vec3 center) {
		if (ACTIVE_WAYZZ_ENTITY_SHELTERS.isEmpty() || level.f_46441_.m_188503_(3) != 0) {
			return;
		}

		List<UUID> candidates = new ArrayList<>();
		for (Map.Entry<UUID, WayzzEntityShelter> entry : ACTIVE_WAYZZ_ENTITY_SHELTERS.entrySet()) {
			// Only shelters in this level, held by a living entity within 66 blocks of the centre,
			// qualify. The squared distance is compared with 66 * 66 = 4356.
			if (!entry.getValue().dimension.equals(level.m_46472_())) {
				continue;
			}

			Entity entity = level.m_8791_(entry.getKey());
			if (entity instanceof LivingEntity living && living.m_6084_() && living.m_20182_().m_82557_(center) <= 66.0D * 66.0D) {
				candidates.add(entry.getKey());
			}
		}

		if (candidates.isEmpty()) {
			return;
		}

		UUID targetId = candidates.get(level.f_46441_.m_188503_(candidates.size()));
		Entity entity = level.m_8791_(targetId);
		if (entity instanceof LivingEntity living) {
			clearWayzzShelter(living);
			sendParticles(level, ParticleTypes.f_123759_, living.m_20182_().m_82520_(0.0D, living.m_20206_() * 0.55D, 0.0D),
					18, 0.45D, 0.55D, 0.45D, 0.02D);
		}
		// The entry is removed even when the entity was not found and its effect stayed.
		ACTIVE_WAYZZ_ENTITY_SHELTERS.remove(targetId);
	}

	private static void refreshWayzzShelter(LivingEntity target, int size) {
		// Effect duration equals size, 4..7 ticks, so the shelter lasts only while
		// tickWayzzEntityShelters keeps refreshing it.
		target.m_7292_(new MobEffectInstance(NastyasMiracleStonesModModMobEffects.SHELLTER_SPHERE.get(), size, 0, false, true, true));
	}

	private static void clearWayzzShelter(LivingEntity target) {
		target.m_21195_(NastyasMiracleStonesModModMobEffects.SHELLTER_SPHERE.get());
	}

	private static boolean hasWayzzShelter(LivingEntity entity) {
		return entity.m_21023_(NastyasMiracleStonesModModMobEffects.SHELLTER_SPHERE.get())
				|| entity.m_21023_(NastyasMiracleStonesModModMobEffects.SHELLTER_CUBE.get())
				|| entity.m_21023_(NastyasMiracleStonesModModMobEffects.HAND_SHELLTER.get());
	}

	private static int countActiveWayzzShelters(ServerLevel level, Vec3 center) {
		int count = 0;
		for (LivingEntity entity : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(66.0D),
				KwamiHaywireEvents::hasWayzzShelter)) {
			count++;
			if (count >= MAX_ACTIVE_WAYZZ_ENTITY_SHELTERS) {
				return count;
			}
		}

		return count;
	}

	private static void createDuusuEmotionSurge(ServerLevel level, Vec3 center, int remainingTicks) {
		RandomSource random = level.f_46441_;
		// Spawns 1 emotion entity, or 2 one time in three. They are not recorded in TEMP_VISUALS,
		// so no expiry here removes them.
		int emotions = 1 + (random.m_188503_(3) == 0 ? 1 : 0);
		for (int i = 0; i < emotions; i++) {
			spawnDuusuEmotion(level, randomDispersedNearby(random, center));
		}

		LivingEntity target = randomLivingTarget(level, center, null, false);
		if (target != null) {
			// 80 ticks, or the time left if shorter.
			int duration = Math.min(80, remainingTicks);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, duration, 0, false, true, true));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, duration, 0, false, true, true));
		}

		Vec3 point = randomDispersedNearby(random, center).m_82520_(0.0D, 0.8D + random.m_188500_(), 0.0D);
		sendParticles(level, ParticleTypes.f_123750_, point, 12, 0.6D, 0.6D, 0.6D, 0.01D);
		sendParticles(level, ParticleTypes.f_123771_, point, 18, 0.7D, 0.7D, 0.7D, 0.015D);
	}

	private static void spawnDuusuEmotion(ServerLevel level, Vec3 point) {
		RandomSource random = level.f_46441_;
		EntityType<?>[] emotions = new EntityType<?>[] {
				NastyasMiracleStonesModModEntities.RAGE.get(),
				NastyasMiracleStonesModModEntities.ANGER.get(),
				NastyasMiracleStonesModModEntities.SADNESS.get(),
				NastyasMiracleStonesModModEntities.HAPPINESS.get(),
				NastyasMiracleStonesModModEntities.EUPHORIA.get()
		};
		Entity entity = emotions[random.m_188503_(emotions.length)].m_20615_(level);
		if (entity == null) {
			return;
		}

		BlockPos ground = findOpenGround(level, point);
		// Placed 0.05 above the bottom centre of the open position, facing a random direction.
		Vec3 spawn = Vec3.m_82512_(ground).m_82520_(0.0D, 0.05D, 0.0D);
		entity.m_7678_(spawn.m_7096_(), spawn.m_7098_(), spawn.m_7094_(), random.m_188501_() * 360.0F, 0.0F);
		level.m_7967_(entity);
		sendParticles(level, ParticleTypes.f_123750_, spawn.m_82520_(0.0D, 0.6D, 0.0D), 10, 0.5D, 0.5D, 0.5D, 0.012D);
		sendParticles(level, ParticleTypes.f_123771_, spawn.m_82520_(0.0D, 0.6D, 0.0D), 14, 0.6D, 0.6D, 0.6D, 0.012D);
	}

	private static LivingEntity randomLivingTarget(ServerLevel level, Vec3 center, ServerPlayer source, boolean avoidSource) {
		List<LivingEntity> targets = randomLivingTargets(level, center, source, avoidSource);
		if (targets.isEmpty()) {
			return null;
		}

		return targets.get(level.f_46441_.m_188503_(targets.size()));
	}

	private static List<LivingEntity> randomLivingTargets(ServerLevel level, Vec3 center, ServerPlayer source, boolean avoidSource) {
		AABB area = new AABB(center, center).m_82400_(EFFECT_RADIUS);
		// Excludes dead entities, kwamis, the source when avoidSource is set, and players that
		// pass either player check.
		return level.m_6443_(LivingEntity.class, area, entity -> entity.m_6084_()
				&& !entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
				&& (!avoidSource || entity != source)
				&& !(entity instanceof Player player && (player.m_7500_() || player.m_5833_())));
	}

	private static void spawnTemporaryBlock(ServerLevel level, BlockPos pos, BlockState state, int lifetimeTicks) {
		spawnTemporaryBlock(level, pos, state, lifetimeTicks, false);
	}

	private static void spawnTemporaryTikkiBlock(ServerLevel level, BlockPos pos, BlockState state, int lifetimeTicks) {
		spawnTemporaryBlock(level, pos, state, lifetimeTicks, true);
	}

	private static void spawnTemporaryBlock(ServerLevel level, BlockPos pos, BlockState state, int lifetimeTicks,
			boolean tikkiCreation) {
		spawnTemporaryBlock(level, pos, state, lifetimeTicks, tikkiCreation, true);
	}

	private static void spawnTemporaryBlock(ServerLevel level, BlockPos pos, BlockState state, int lifetimeTicks,
			boolean tikkiCreation, boolean protectBeds) {
		// Nothing spawns in unloaded chunks, outside the border, within 20 blocks of a tagged bed,
		// on protected blocks, or where the current block fails the last check.
		if (!level.m_46749_(pos) || !level.m_6857_().m_61937_(pos)
				|| protectBeds && isNearProtectedBed(level, pos)
				|| isHaywireProtectedBlock(level, pos)
				|| !level.m_8055_(pos).m_247087_()) {
			return;
		}

		// m_201971_ swaps the world block for the given state's fluid, so the block found there is
		// put back.
		BlockState worldState = level.m_8055_(pos);
		FallingBlockEntity fallingBlock = FallingBlockEntity.m_201971_(level, pos, state);
		level.m_7731_(pos, worldState, 3);
		// The block hovers with zero motion until it is discarded on expiry. The tag lets
		// discardTemporaryVisual recognise it.
		fallingBlock.m_20242_(true);
		fallingBlock.m_20256_(Vec3.f_82478_);
		fallingBlock.m_20049_(TEMP_VISUAL_TAG);
		fallingBlock.getPersistentData().m_128379_(TEMP_VISUAL_TAG, true);
		rememberTemporaryVisual(level, fallingBlock, lifetimeTicks, tikkiCreation);
	}

	private static void prepareTemporaryEntity(Entity entity, int lifetimeTicks) {
		entity.m_20331_(true);
		entity.m_20225_(true);
		entity.m_146915_(true);
		// Only FlyingMob entities get the flag set; every other entity has it cleared.
		entity.m_20242_(entity instanceof FlyingMob);
		entity.m_20049_(TEMP_VISUAL_TAG);
		entity.getPersistentData().m_128379_(TEMP_VISUAL_TAG, true);

		if (entity instanceof Mob mob) {
			mob.m_21557_(true);
		}

		if (entity instanceof LivingEntity livingEntity) {
			// Living entities get an effect that lasts their whole lifetime.
			livingEntity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, lifetimeTicks, 0, false, false, true));
		}
	}

	private static void rememberTemporaryVisual(ServerLevel level, Entity entity, int lifetimeTicks) {
		rememberTemporaryVisual(level, entity, lifetimeTicks, false);
	}

	private static void rememberTemporaryVisual(ServerLevel level, Entity entity, int lifetimeTicks,
			boolean tikkiCreation) {
		// Expiry is the level's current tick plus the lifetime. Recording the same UUID again
		// replaces the old entry.
		TEMP_VISUALS.put(entity.m_20148_(), new TemporaryVisual(level.m_46472_(), level.m_46467_() + lifetimeTicks,
				tikkiCreation));
	}

	private static ItemStack temporaryTikkiStack(ItemStack stack, long expireTick) {
		// The tag is written into the given stack, and the same stack is returned.
		CompoundTag tag = stack.m_41784_();
		tag.m_128379_(TIKKI_CREATION_TAG, true);
		tag.m_128356_(TIKKI_CREATION_EXPIRE_TICK_KEY, expireTick);
		return stack;
	}

	private static boolean isExpiredTikkiCreation(ItemStack stack, long now) {
		CompoundTag tag = stack.m_41783_();
		// A stack without a tag, or without the flag, never expires. A matching stack expires once
		// now reaches its stored tick.
		return tag != null
				&& tag.m_128471_(TIKKI_CREATION_TAG)
				&& tag.m_128454_(TIKKI_CREATION_EXPIRE_TICK_KEY) <= now;
	}

	private static void spawnTikkiCreationParticles(ServerLevel level, Vec3 position) {
		sendParticles(level, TIKKI_PARTICLES, position, 30, 0.75D, 0.75D, 0.75D, 0.02D);
		sendParticles(level, ParticleTypes.f_123748_, position, 14, 0.55D, 0.55D, 0.55D, 0.01D);
	}

	private static void spawnTikkiVanishParticles(ServerLevel level, Vec3 position) {
		sendParticles(level, TIKKI_PARTICLES, position, 26, 0.5D, 0.5D, 0.5D, 0.035D);
		sendParticles(level, ParticleTypes.f_123759_, position, 12, 0.35D, 0.35D, 0.35D, 0.02D);
	}

	private static void spawnPlaggEndParticles(ServerLevel level, Vec3 position) {
		sendParticles(level, ParticleTypes.f_123762_, position, 12, 0.55D, 0.45D, 0.55D, 0.02D);
		sendParticles(level, ParticleTypes.f_123759_, position, 8, 0.35D, 0.35D, 0.35D, 0.015D);
	}

	private static void trackWayzzShelterBlocks(ServerLevel level, BlockPos center, long expireTick) {
		if (isHaywireProtectedLevel(level)) {
			return;
		}

		BlockPos min = center.m_7918_(-SHELTER_TRACK_HORIZONTAL_RADIUS, -SHELTER_TRACK_VERTICAL_RADIUS,
				-SHELTER_TRACK_HORIZONTAL_RADIUS);
		BlockPos max = center.m_7918_(SHELTER_TRACK_HORIZONTAL_RADIUS, SHELTER_TRACK_VERTICAL_RADIUS,
				SHELTER_TRACK_HORIZONTAL_RADIUS);
		// The box is 37 x 21 x 37, which is 28,749 positions. Unloaded positions are skipped, and
		// each stored key uses the m_7949_ form of the scanned position.
		for (BlockPos scannedPos : BlockPos.m_121940_(min, max)) {
			BlockPos pos = scannedPos.m_7949_();
			if (!level.m_46749_(pos)) {
				continue;
			}

			BlockState state = level.m_8055_(pos);
			if (!isShellterBlock(state)) {
				continue;
			}

			// put replaces any earlier entry for the position, so the latest scan sets its expiry.
			// At the episode's end that expiry is now.
			TRACKED_SHELTER_BLOCKS.put(new ShelterBlockKey(level.m_46472_(), pos),
					new TrackedShelterBlock(expireTick, shelterRestoreState(state)));
		}
	}

	private static boolean isShellterBlock(BlockState state) {
		return state.m_60713_(NastyasMiracleStonesModModBlocks.SHELLTER_BLOCK.get())
				|| state.m_60713_(NastyasMiracleStonesModModBlocks.SHELLTER_DIRT.get())
				|| state.m_60713_(NastyasMiracleStonesModModBlocks.SHELLTER_STONE.get());
	}

	private static BlockState shelterRestoreState(BlockState state) {
		// SHELLTER_DIRT and SHELLTER_STONE each map to their own vanilla state. SHELLTER_BLOCK and
		// anything else map to Blocks.f_50016_.
		if (state.m_60713_(NastyasMiracleStonesModModBlocks.SHELLTER_DIRT.get())) {
			return Blocks.f_50493_.m_49966_();
		}

		if (state.m_60713_(NastyasMiracleStonesModModBlocks.SHELLTER_STONE.get())) {
			return Blocks.f_50069_.m_49966_();
		}

		return Blocks.f_50016_.m_49966_();
	}

	private static BlockPos findCataclysmGroundSeed(ServerLevel level, Vec3 point, int radius) {
		BlockPos origin = BlockPos.m_274446_(point);
		BlockPos best = null;
		double bestScore = Double.MAX_VALUE;
		// For radius 7 this scans 33 layers of 15 x 15 positions, from 10 above down to 22 below.
		for (int y = 10; y >= -22; y--) {
			for (int x = -radius; x <= radius; x++) {
				for (int z = -radius; z <= radius; z++) {
					BlockPos pos = origin.m_7918_(x, y, z);
					if (!isGoodCataclysmGroundSeed(level, pos)) {
						continue;
					}

					// Horizontal distance counts far more than height. A seed at (0, -20, 0)
					// scores 4 and beats (3, -5, 0), which scores 10. Ties keep the first found,
					// which is the higher one.
					double score = (x * x) + (z * z) + Math.abs(y) * 0.2;
					if (score < bestScore) {
						best = pos;
						bestScore = score;
					}
				}
			}
		}

		// The seed is the best-scored position found. Failing that, it is the surface block in the
		// origin column (8 up, 16 down), and only if cataclysm may damage it. A null return
		// abandons the scar.
		if (best != null) {
			return best;
		}
		BlockPos surface = findSurfaceBlock(level, origin, 8, 16);
		return surface != null && canCataclysmDamage(level, surface) ? surface : null;
	}

	private static int spreadCataclysm(ServerLevel level, BlockPos seed, int radius, int maxBlocks,
			RandomSource random, Map<BlockPos, BlockState> originals) {
		ArrayList<BlockPos> frontier = new ArrayList<>();
		Set<BlockPos> visited = new HashSet<>();
		// The seed is in the frontier even if it cannot be damaged itself, so it still spreads to
		// its neighbours.
		frontier.add(seed.m_7949_());
		visited.add(seed.m_7949_());

		int changed = 0;
		while (!frontier.isEmpty() && changed < maxBlocks) {
			// Taking a random frontier element gives the scar an irregular shape instead of a
			// layered flood.
			BlockPos pos = frontier.remove(random.m_188503_(frontier.size()));
			double distance = Math.sqrt(pos.m_123331_(seed));
			// Positions beyond radius plus 0..1.15 are dropped and do not spread further.
			if (distance > radius + random.m_188500_() * 1.15) {
				continue;
			}

			if (canCataclysmDamage(level, pos)) {
				applyCataclysmBlock(level, pos, seed, distance, radius, random, originals);
				changed++;
			}

			for (Direction direction : Direction.values()) {
				BlockPos next = pos.m_121945_(direction).m_7949_();
				if (visited.contains(next) || !isCataclysmSpreadCandidate(level, next)) {
					continue;
				}

				// Out of 7, a neighbour is queued with chance 6 sideways and 4 downward. Upward it
				// is 3, or 4 if the neighbour is tree-like, so scars climb trunks more readily.
				boolean verticalSpread = direction == Direction.UP || direction == Direction.DOWN;
				int chance = verticalSpread ? 4 : 6;
				if (direction == Direction.UP && !isTreeLike(level.m_8055_(next))) {
					chance = 3;
				}
				if (random.m_188503_(7) < chance) {
					// A position is marked visited only when it is queued. A neighbour that lost
					// its roll can be tried again from another position.
					visited.add(next);
					frontier.add(next);
				}
			}
		}

		return changed;
	}

	private static void applyCataclysmBlock(ServerLevel level, BlockPos pos, BlockPos seed, double distance,
			int radius, RandomSource random, Map<BlockPos, BlockState> originals) {
		BlockState original = level.m_8055_(pos);
		BlockState replacement;
		// Within 2.35 of the seed every block becomes Blocks.f_50016_. Further out that happens
		// four times in five, and the fifth gets a cataclysmed variant.
		if (distance <= 2.35 || random.m_188503_(5) != 0) {
			replacement = Blocks.f_50016_.m_49966_();
		} else {
			replacement = cataclysmedStateFor(original);
		}

		setTemporaryTerrainBlock(level, originals, pos, replacement);
		// One block in three also emits a small burst of particles.
		if (random.m_188503_(3) == 0) {
			Vec3 particlePos = Vec3.m_82512_(pos);
			sendParticles(level, ParticleTypes.f_123762_, particlePos, 6, 0.3D, 0.3D, 0.3D, 0.02D);
		}
	}

	private static BlockState cataclysmedStateFor(BlockState original) {
		// The checks run in order, so a block matching the first tag becomes CATACLYSMED_LOG even
		// if later checks would also match.
		if (original.m_204336_(BlockTags.f_13106_)) {
			return NastyasMiracleStonesModModBlocks.CATACLYSMED_LOG.get().m_49966_();
		}

		if (original.m_204336_(BlockTags.f_13090_)) {
			return NastyasMiracleStonesModModBlocks.CATACLYSMED_PLANKS.get().m_49966_();
		}

		if (original.m_60713_(Blocks.f_50075_) || original.m_60713_(Blocks.f_152598_)) {
			return NastyasMiracleStonesModModBlocks.CATACLYSMED_IRON.get().m_49966_();
		}

		// Ground-like blocks from the listed stone group become CATACLYSMED_STONE, and other
		// ground-like blocks become CATACLYSMED_DIRT. Anything left becomes CATACLYSMED_BLOCK.
		if (isGroundLike(original)) {
			if (original.m_60713_(Blocks.f_50069_)
					|| original.m_60713_(Blocks.f_50652_)
					|| original.m_60713_(Blocks.f_50470_)
					|| original.m_60713_(Blocks.f_50334_)
					|| original.m_60713_(Blocks.f_50228_)
					|| original.m_60713_(Blocks.f_50122_)
					|| original.m_60713_(Blocks.f_152497_)
					|| original.m_60713_(Blocks.f_152496_)) {
				return NastyasMiracleStonesModModBlocks.CATACLYSMED_STONE.get().m_49966_();
			}

			return NastyasMiracleStonesModModBlocks.CATACLYSMED_DIRT.get().m_49966_();
		}

		return NastyasMiracleStonesModModBlocks.CATACLYSMED_BLOCK.get().m_49966_();
	}

	private static boolean isGoodCataclysmGroundSeed(ServerLevel level, BlockPos pos) {
		if (!canCataclysmDamage(level, pos)) {
			return false;
		}

		BlockState state = level.m_8055_(pos);
		return isGroundLike(state) || isExposedSolid(level, pos);
	}

	private static boolean isCataclysmSpreadCandidate(ServerLevel level, BlockPos pos) {
		if (!canCataclysmDamage(level, pos)) {
			return false;
		}

		BlockState state = level.m_8055_(pos);
		// Blocks outside these groups still qualify one time in five. Each check draws from the
		// level random source.
		return isGroundLike(state) || isTreeLike(state) || isExposedSolid(level, pos)
				|| level.f_46441_.m_188503_(5) == 0;
	}

	private static boolean isGroundLike(BlockState state) {
		return state.m_60713_(Blocks.f_50440_)
				|| state.m_60713_(Blocks.f_50493_)
				|| state.m_60713_(Blocks.f_50546_)
				|| state.m_60713_(Blocks.f_50599_)
				|| state.m_60713_(Blocks.f_152549_)
				|| state.m_60713_(Blocks.f_220864_)
				|| state.m_60713_(Blocks.f_50069_)
				|| state.m_60713_(Blocks.f_152550_)
				|| state.m_60713_(Blocks.f_49992_)
				|| state.m_60713_(Blocks.f_49993_)
				|| state.m_60713_(Blocks.f_49994_)
				|| state.m_60713_(Blocks.f_50129_)
				|| state.m_60713_(Blocks.f_50062_)
				|| state.m_60713_(Blocks.f_50394_)
				|| state.m_60713_(Blocks.f_50352_)
				|| state.m_60713_(Blocks.f_50134_)
				|| state.m_60713_(Blocks.f_50259_)
				|| state.m_60713_(Blocks.f_50135_)
				|| state.m_60713_(Blocks.f_50136_);
	}

	private static boolean isTreeLike(BlockState state) {
		return state.m_204336_(BlockTags.f_13106_)
				|| state.m_204336_(BlockTags.f_13035_);
	}

	private static boolean isExposedSolid(ServerLevel level, BlockPos pos) {
		// True when the block passes the upward-face check and the position above it passes the
		// same check findOpenGround applies.
		return level.m_8055_(pos).m_60783_(level, pos, Direction.UP)
				&& level.m_8055_(pos.m_7494_()).m_247087_();
	}

	private static boolean canCataclysmDamage(ServerLevel level, BlockPos pos) {
		if (!canTemporarilyReplaceTerrain(level, pos)) {
			return false;
		}

		BlockState state = level.m_8055_(pos);
		// Rejects states that pass m_60795_ and states whose m_60800_ value is negative.
		return !state.m_60795_() && state.m_60800_(level, pos) >= 0.0F;
	}

	private static void setTemporaryTerrainBlock(ServerLevel level, Map<BlockPos, BlockState> originals, BlockPos rawPos,
			BlockState createdState) {
		BlockPos pos = rawPos.m_7949_();
		if (!canTemporarilyReplaceTerrain(level, pos)) {
			return;
		}

		// putIfAbsent keeps the first recorded state. If a position is written twice, restore
		// still returns the pre-patch block, not the first theme block. A position another live
		// patch holds keeps that patch's original, so overlapping patches restore in any order.
		originals.putIfAbsent(pos, TEMP_TERRAIN_PATCHES.values().stream()
				.filter(patch -> patch.dimension.equals(level.m_46472_()) && patch.originals.containsKey(pos))
				.map(patch -> patch.originals.get(pos)).findFirst().orElse(level.m_8055_(pos)));
		// Flag 2 is used here, while shell-ter restores and hovering blocks use 3.
		level.m_7731_(pos, createdState, 2);
	}

	private static boolean canTemporarilyReplaceTerrain(ServerLevel level, BlockPos pos) {
		// Refuses unloaded positions, positions outside the border, positions holding a block
		// entity and protected blocks. A block with the first tag or one of the four listed blocks
		// is also refused.
		if (!level.m_46749_(pos) || !level.m_6857_().m_61937_(pos) || level.m_7702_(pos) != null
				|| isHaywireProtectedBlock(level, pos)) {
			return false;
		}

		BlockState state = level.m_8055_(pos);
		return !state.m_204336_(BlockTags.f_13038_)
				&& !state.m_60713_(Blocks.f_50752_)
				&& !state.m_60713_(Blocks.f_50258_)
				&& !state.m_60713_(Blocks.f_50257_)
				&& !state.m_60713_(Blocks.f_50142_);
	}

	private static boolean isHaywireProtectedLevel(ServerLevel level) {
		// Everything in the kwami realm level is protected. Pulses, shelter tracking and block
		// placement all stop there.
		return level.m_46472_().equals(KwamiRealmEvents.KWAMI_REALM);
	}

	private static boolean isHaywireProtectedBlock(ServerLevel level, BlockPos pos) {
		return isHaywireProtectedLevel(level) || MiracleBoxKwamiEvents.isMiracleBoxBlock(level.m_8055_(pos));
	}

	private static boolean isNearMiracleBox(ServerLevel level, BlockPos center, int radius) {
		// Returns true in the protected level, so terrain builders abort there before scanning.
		if (isHaywireProtectedLevel(level)) {
			return true;
		}

		BlockPos min = center.m_7918_(-radius, -MIRACLE_BOX_SAFE_VERTICAL_RADIUS, -radius);
		BlockPos max = center.m_7918_(radius, MIRACLE_BOX_SAFE_VERTICAL_RADIUS, radius);
		int radiusSqr = radius * radius;
		for (BlockPos scannedPos : BlockPos.m_121940_(min, max)) {
			if (!level.m_46749_(scannedPos)) {
				continue;
			}

			// The cube is trimmed to a sphere of the given radius, height included. The vertical
			// extent is also capped at 6.
			if (scannedPos.m_123331_(center) > radiusSqr) {
				continue;
			}

			if (MiracleBoxKwamiEvents.isMiracleBoxBlock(level.m_8055_(scannedPos))) {
				return true;
			}
		}

		return false;
	}

	private static BlockPos findSurfaceBlock(ServerLevel level, BlockPos column, int searchUp, int searchDown) {
		// Scans from the top down within the build limits. For a column at y 64 with 8 up and 10
		// down, it checks 72 down to 54 and returns the first ground block with an open position
		// above.
		int maxY = Math.min(level.m_151558_() - 2, column.m_123342_() + searchUp);
		int minY = Math.max(level.m_141937_() + 1, column.m_123342_() - searchDown);
		for (int y = maxY; y >= minY; y--) {
			BlockPos ground = new BlockPos(column.m_123341_(), y, column.m_123343_());
			BlockPos open = ground.m_7494_();
			if (!level.m_46749_(ground) || !level.m_8055_(ground).m_60783_(level, ground, Direction.UP)
					|| !level.m_8055_(open).m_247087_()) {
				continue;
			}

			return ground;
		}

		return null;
	}

	private static BlockPos findOpenGround(ServerLevel level, Vec3 near) {
		// Starts up to 5 above the point and checks 12 positions downward. From y 70.3 it checks
		// ground at 75 down to 64 and returns the open position above the first hit.
		BlockPos start = BlockPos.m_274561_(near.m_7096_(), Math.min(level.m_151558_() - 2, near.m_7098_() + 5.0D),
				near.m_7094_());
		for (int i = 0; i < 12; i++) {
			BlockPos ground = start.m_6625_(i);
			BlockPos open = ground.m_7494_();
			if (level.m_46749_(open) && level.m_8055_(ground).m_60783_(level, ground, Direction.UP)
					&& level.m_8055_(open).m_247087_()) {
				return open;
			}
		}

		// With no ground found, the point's own block position is used.
		return BlockPos.m_274446_(near);
	}

	private static boolean isNearProtectedBed(ServerLevel level, BlockPos center) {
		return isNearProtectedBed(level, center, BED_SAFE_RADIUS);
	}

	private static boolean isNearProtectedBed(ServerLevel level, BlockPos center, int radius) {
		BlockPos min = center.m_7918_(-radius, -BED_SAFE_VERTICAL_RADIUS, -radius);
		BlockPos max = center.m_7918_(radius, BED_SAFE_VERTICAL_RADIUS, radius);
		// At the default radius the cube is 41 x 17 x 41. A tagged bed counts only if its squared
		// distance, height included, is within radius squared.
		for (BlockPos pos : BlockPos.m_121940_(min, max)) {
			if (!level.m_46749_(pos)) {
				continue;
			}

			if (!level.m_8055_(pos).m_204336_(BlockTags.f_13038_)) {
				continue;
			}

			if (pos.m_123331_(center) <= radius * radius) {
				return true;
			}
		}

		return false;
	}

	private static int randomLifetime(RandomSource random, int minTicks, int spreadTicks, int remainingTicks) {
		// Returns min plus 0..spread-1, capped by the time left and never below 1. With min 70,
		// spread 55 and 40 ticks left, the result is 40.
		return Math.max(1, Math.min(minTicks + random.m_188503_(Math.max(1, spreadTicks)), remainingTicks));
	}

	private static Vec3 randomDispersedNearby(RandomSource random, Vec3 center) {
		double angle = random.m_188500_() * Math.PI * 2.0D;
		// The distance is uniform between 10 and 48 blocks, and the height offset is between -0.7
		// and 1.9.
		double distance = EFFECT_MIN_DISTANCE + random.m_188500_() * (EFFECT_MAX_DISTANCE - EFFECT_MIN_DISTANCE);
		return center.m_82520_(Math.cos(angle) * distance, random.m_188500_() * 2.6D - 0.7D,
				Math.sin(angle) * distance);
	}

	private static Vec3 randomNearby(RandomSource random, Vec3 center, double radius) {
		double angle = random.m_188500_() * Math.PI * 2.0D;
		// The square root makes points fall evenly over the disc's area, not bunched near the
		// centre.
		double distance = Math.sqrt(random.m_188500_()) * radius;
		return center.m_82520_(Math.cos(angle) * distance, random.m_188500_() * 2.0D - 0.5D, Math.sin(angle) * distance);
	}

	private static void sendParticles(ServerLevel level, ParticleOptions particles, Vec3 position, int count,
			double xSpread, double ySpread, double zSpread, double speed) {
		level.m_8767_(particles, position.m_7096_(), position.m_7098_(), position.m_7094_(), count, xSpread, ySpread,
				zSpread, speed);
	}

	private static boolean isTransformed(ServerPlayer player) {
		// Counts as not transformed when the player has no such capability.
		return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
				.map(variables -> variables.is_player_transformed)
				.orElse(false);
	}

	private static boolean isSupported(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			// These six paths must match the cases in triggerHaywirePulse, displayName and
			// powerName.
			case "tikki", "plagg", "trixx", "pollen", "wayzz", "duusu" -> true;
			default -> false;
		};
	}

	private static String displayName(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> "Tikki";
			case "plagg" -> "Plagg";
			case "trixx" -> "Trixx";
			case "pollen" -> "Pollen";
			case "wayzz" -> "Wayzz";
			case "duusu" -> "Duusu";
			default -> "The Kwami";
		};
	}

	private static String powerName(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> "Lucky Charm";
			case "plagg" -> "Cataclysm";
			case "trixx" -> "Mirage";
			case "pollen" -> "Venom";
			case "wayzz" -> "Shell-ter";
			case "duusu" -> "Amokization";
			default -> "their power";
		};
	}

	/**
	 * Record equality uses both fields, so the same player with another type is a separate key.
	 */
	private record HaywireKey(UUID playerId, ResourceLocation kwamiType) {
	}

	private static final class HaywireInstance {
		private final UUID playerId;
		private final ResourceLocation kwamiType;
		/**
		 * Changed in place by restarts and ticks, under ACTIVE_HAYWIRE's compute or in its tick
		 * loop.
		 */
		private long expireTick;
		private long nextActionTick;
		private long nextShelterScanTick;

		private HaywireInstance(UUID playerId, ResourceLocation kwamiType, long expireTick, long now) {
			this.playerId = playerId;
			this.kwamiType = kwamiType;
			this.expireTick = expireTick;
			// The first pulse comes 10 ticks after creation. The shelter scan is due immediately.
			this.nextActionTick = now + 10L;
			this.nextShelterScanTick = now;
		}
	}

	private record TemporaryVisual(ResourceKey<Level> dimension, long expireTick, boolean tikkiCreation) {
	}

	private enum TikkiTerrainTheme {
		OCEAN,
		DESERT,
		VILLAGE,
		FOREST,
		SNOW
	}

	private enum TemporaryTerrainEffect {
		TIKKI,
		PLAGG
	}

	/**
	 * originals holds each changed position's state from before any patch touched it, so restoring
	 * writes those states back in any order.
	 */
	private record TemporaryTerrainPatch(ResourceKey<Level> dimension, long expireTick, Vec3 center,
			Map<BlockPos, BlockState> originals, TemporaryTerrainEffect effect) {
	}

	private record ShelterBlockKey(ResourceKey<Level> dimension, BlockPos pos) {
	}

	/**
	 * restoreState comes from shelterRestoreState when the block is scanned.
	 */
	private record TrackedShelterBlock(long expireTick, BlockState restoreState) {
	}

	/**
	 * position and originalNoGravity are taken at the first freeze and kept through later
	 * extensions.
	 */
	private record VenomFreeze(ResourceKey<Level> dimension, long expireTick, Vec3 position,
			boolean originalNoGravity) {
	}

	private static final class WayzzEntityShelter {
		private final ResourceKey<Level> dimension;
		private final long expireTick;
		private final int size;
		/**
		 * Advances by WAYZZ_ENTITY_SHELTER_REFRESH_TICKS each time the tick handler renews the
		 * effect.
		 */
		private long nextRefreshTick;

		private WayzzEntityShelter(ResourceKey<Level> dimension, long expireTick, int size, long nextRefreshTick) {
			this.dimension = dimension;
			this.expireTick = expireTick;
			this.size = size;
			this.nextRefreshTick = nextRefreshTick;
		}
	}
}
