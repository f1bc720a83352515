/*
 * Drives kwami entities tied to miracle boxes: outings out of a box, courier flights that carry a
 * miraculous between a box, dropped items and players, recalls to a holder, and orbiting around a
 * carrier. Forge handlers scan boxes near players and react to box clicks, respawns and kwami
 * spawns. The public entry updateBoxLingering dispatches on flags in each kwami's persistent data.
 * The start methods write those keys, and each update method reads them on every call until a
 * finish or abort helper clears them. Ownership lives on box block entities, on bond-owner tags on
 * stacks and kwamis, and in a per-player stolen-owner cache.
 */
package com.beldebex.box;

import com.beldebex.BeldeBex;
import com.beldebex.ancient.AncientKwamiControlEvents;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.bond.NastiaTransformCompatibility;
import com.beldebex.haywire.KwamiHaywireEvents;
import com.beldebex.kwami.KwamiAmbientBehavior;
import com.beldebex.kwami.KwamiNoClipSafety;
import com.beldebex.realm.KwamiRealmEvents;
import com.beldebex.registry.BeldeBexTags;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModGameRules;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Handles Kwami delivery, recall, and bond ownership for miraculous boxes.
 *
 * Drives kwamis released from a miracle box and the couriers that carry miraculouses. Each kwami's
 * state lives in its persistent data under "BeldeBex" keys, so phases and timers are stored per
 * kwami rather than in fields.
 *
 * Kwami behaviour is coordinated through BeldeBex-prefixed persistent-data keys. The delivering,
 * returning and recalling flags decide which of the candidate checks below will accept a kwami.
 *
 * Server-side event handlers for returning miraculous items to a player's box. Searches stay in
 * the player's current level, and box ownership is claimed on first use.
 *
 * Helpers read and write owner and snapshot keys on stacks, container items and kwami persistent
 * data, using the player's server level.
 *
 * The static members are registered on the Forge event bus under the kwami_plus mod id.
 */
@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {
    /**
     * Namespace of the companion item and entity mod. Kwami type ids are built in it, and both the
     * name-based miracle box test and the item path matching in KwamiMapping.matches only accept
     * ids in this namespace.
     */
    private static final String NASTIA_NAMESPACE = "nastyas_miracle_stones_mod";

    /**
     * Key in a box block entity's persistent data that holds the owning player's UUID. setOwner
     * writes it when the box is placed or first claimed, and getOwner reads it; an absent key
     * means the box is unowned and the next claimOrCheckOwner caller takes it.
     */
    private static final String BOX_OWNER_KEY = "BeldeBexOwner";
    /**
     * The kwami type's path is appended to this prefix, so each box keeps a separate
     * game-time stamp for each kwami kind.
     */
    private static final String LAST_EMERGENCE_KEY_PREFIX = "BeldeBexLastEmergence_";
    /**
     * The four boolean job flags on a kwami. updateBoxLingering checks recall first, then
     * delivery, then return, then box, so a kwami carrying more than one is driven by the earliest
     * in that order; the start and finish helpers set the unused ones to false to avoid that.
     */
    private static final String ENTITY_BOX_FLAG_KEY = "BeldeBexMiracleBoxKwami";
    private static final String ENTITY_RETURN_FLAG_KEY = "BeldeBexReturningMiraculous";
    private static final String ENTITY_DELIVERY_FLAG_KEY = "BeldeBexDeliveringMiraculous";
    private static final String ENTITY_RECALL_FLAG_KEY = "BeldeBexRecallingToPlayer";
    /**
     * Set by startRecallingKwami when requireMatchingMiraculous is false, and always by death
     * recovery. Without it, updateKwamiRecall drops the recall as soon as the target player has no
     * matching miraculous.
     */
    private static final String ENTITY_RECALL_WITHOUT_MIRACULOUS_KEY = "BeldeBexRecallWithoutMiraculous";
    /**
     * Marks a recall started after the player died. Such a recall skips both the travel timeout
     * and long-distance catch-up, and hovers in place while the target is absent or dead instead
     * of being dropped.
     */
    private static final String ENTITY_DEATH_RECOVERY_KEY = "BeldeBexDeathRecovery";
    /**
     * UUID of the player a delivery or recall flies toward. A delivery without it aborts back to
     * the box; a recall without it loses its recall keys.
     */
    private static final String ENTITY_DELIVERY_TARGET_KEY = "BeldeBexDeliveryTarget";
    /**
     * UUID of a dropped item entity that a delivery courier must first fly to and pick up; it is
     * removed once the item is taken.
     */
    private static final String ENTITY_DROPPED_MIRACULOUS_KEY = "BeldeBexDroppedMiraculous";
    /**
     * UUID of the player an empty return courier must reach and take the miraculous from before it
     * heads for the box; it is removed after the pickup.
     */
    private static final String ENTITY_RETURN_PICKUP_TARGET_KEY = "BeldeBexReturnPickupTarget";
    /**
     * The carried ItemStack, saved as a compound tag. getReturnItem rebuilds it and reads an
     * absent key as an empty stack.
     */
    private static final String ENTITY_RETURN_ITEM_KEY = "BeldeBexReturnItem";
    /**
     * UUID of the box owner; belongsToBox, shouldNoClip and getOwnerPlayer use it. It differs from
     * BOX_OWNER_KEY, which lives on the block entity.
     */
    private static final String ENTITY_BOX_OWNER_KEY = "BeldeBexMiracleBoxOwner";
    /**
     * UUID of the player a kwami orbits as a carrier companion. Its presence, with no job flags
     * set, is what isCarrierCompanionOf and updateCarrierCompanion look for.
     */
    private static final String ENTITY_CARRIER_OWNER_KEY = "BeldeBexCarrierOwner";
    /**
     * Game time when the carrier was first seen without a matching miraculous and untransformed.
     * Once CARRIER_MIRACULOUS_GRACE_TICKS pass from it, the companion link is dropped.
     */
    private static final String ENTITY_CARRIER_MISSING_SINCE_KEY = "BeldeBexCarrierMissingSince";
    /**
     * Dimension id string and integer coordinates of the box the kwami belongs to or returns to.
     * getBoxPos rebuilds the position from the three coordinate keys and reads 0 for any that are
     * absent.
     */
    private static final String ENTITY_BOX_DIM_KEY = "BeldeBexMiracleBoxDim";
    private static final String ENTITY_BOX_X_KEY = "BeldeBexMiracleBoxX";
    private static final String ENTITY_BOX_Y_KEY = "BeldeBexMiracleBoxY";
    private static final String ENTITY_BOX_Z_KEY = "BeldeBexMiracleBoxZ";
    /**
     * Kwami type id as a string, the same value as KwamiMapping.kwamiType().toString(); the update
     * methods turn it back into a mapping on every call.
     */
    private static final String ENTITY_KWAMI_TYPE_KEY = "BeldeBexKwamiType";
    /**
     * Game time when an outing or courier job started. Emergence progress, the 4800-tick courier
     * timeout and several duplicate tie-breaks all measure from it.
     */
    private static final String ENTITY_SPAWN_TIME_KEY = "BeldeBexSpawnTime";
    /**
     * Game time at which an outing switches to the return phase; eating resets it to 260 ticks
     * after the meal.
     */
    private static final String ENTITY_OUTING_END_KEY = "BeldeBexOutingEnd";
    /**
     * Current outing phase, one of the PHASE_ strings, plus the game time it began; a blank phase
     * restarts at PHASE_EMERGE.
     */
    private static final String ENTITY_PHASE_KEY = "BeldeBexPhase";
    private static final String ENTITY_PHASE_STARTED_KEY = "BeldeBexPhaseStarted";
    /**
     * Slot index and group size of a kwami spawned by one scan; updateEmergence spreads the spiral
     * angle by index / count.
     */
    private static final String ENTITY_EMERGENCE_INDEX_KEY = "BeldeBexEmergenceIndex";
    private static final String ENTITY_EMERGENCE_COUNT_KEY = "BeldeBexEmergenceCount";
    /**
     * Outing food state: whether the kwami has eaten (it searches at most once per meal), and the
     * earliest time the next chest search may run.
     */
    private static final String ENTITY_HAS_EATEN_KEY = "BeldeBexHasEaten";
    private static final String ENTITY_FOOD_SEARCHED_KEY = "BeldeBexFoodSearched";
    private static final String ENTITY_NEXT_FOOD_SEARCH_KEY = "BeldeBexNextFoodSearch";
    /**
     * True while this kwami holds a food chest open. The chest position is the three keys after
     * it, and closeFoodChestIfNeeded uses both to close it again.
     */
    private static final String ENTITY_CHEST_OPEN_KEY = "BeldeBexChestOpen";
    private static final String ENTITY_CHEST_X_KEY = "BeldeBexChestX";
    private static final String ENTITY_CHEST_Y_KEY = "BeldeBexChestY";
    private static final String ENTITY_CHEST_Z_KEY = "BeldeBexChestZ";
    /**
     * End time of the eating phase and the eaten item's registry id, used to draw item particles.
     */
    private static final String ENTITY_EAT_UNTIL_KEY = "BeldeBexEatUntil";
    private static final String ENTITY_FOOD_ITEM_KEY = "BeldeBexFoodItem";
    /**
     * End time of the follow-owner phase, chosen in choosePostEmergencePhase.
     */
    private static final String ENTITY_FOLLOW_UNTIL_KEY = "BeldeBexFollowUntil";
    /**
     * The current explore target, its salt and its expiry. The salt rises by one each time
     * chooseExploreTarget runs, so a kwami's successive targets differ while staying repeatable
     * for the same UUID and box.
     */
    private static final String ENTITY_TARGET_X_KEY = "BeldeBexTargetX";
    private static final String ENTITY_TARGET_Y_KEY = "BeldeBexTargetY";
    private static final String ENTITY_TARGET_Z_KEY = "BeldeBexTargetZ";
    private static final String ENTITY_TARGET_SALT_KEY = "BeldeBexTargetSalt";
    private static final String ENTITY_TARGET_EXPIRES_KEY = "BeldeBexTargetExpires";
    /**
     * Last result of shouldNoClip, saved so chooseExploreTarget and updateExplore can use it
     * without looking up the bond again.
     */
    private static final String ENTITY_ACTIVE_NOCLIP_KEY = "BeldeBexActiveNoClip";
    /**
     * Earliest game time at which spawnForceFieldInFrontOfKwami emits another unforced pulse.
     */
    private static final String ENTITY_FORCE_FIELD_NEXT_PULSE_KEY = "BeldeBexNextForceFieldPulse";
    /**
     * Keys written by other kwami behaviour (freeze, perch, retrieval).
     * clearStateThatWouldFightCourier removes them before any courier job starts.
     */
    private static final String ENTITY_FROZEN_KEY = "BeldeBexFrozen";
    private static final String ENTITY_FROZEN_GROUNDED_KEY = "BeldeBexFrozenGrounded";
    private static final String ENTITY_PERCH_OWNER_KEY = "BeldeBexPerchOwner";
    private static final String ENTITY_PERCH_SLOT_KEY = "BeldeBexPerchSlot";
    private static final String ENTITY_RETRIEVE_STACK_KEY = "BeldeBexRetrieveMiraculous";
    private static final String ENTITY_RETRIEVE_ITEM_KEY = "BeldeBexRetrieveMiraculousItem";
    /**
     * Stall memory for couriers: the last position and distance to target, plus counters of
     * stalled and line-blocked calls. clearCourierMovementMemory wipes all six.
     */
    private static final String ENTITY_COURIER_LAST_X_KEY = "BeldeBexCourierLastX";
    private static final String ENTITY_COURIER_LAST_Y_KEY = "BeldeBexCourierLastY";
    private static final String ENTITY_COURIER_LAST_Z_KEY = "BeldeBexCourierLastZ";
    private static final String ENTITY_COURIER_LAST_DISTANCE_KEY = "BeldeBexCourierLastDistance";
    private static final String ENTITY_COURIER_STUCK_TICKS_KEY = "BeldeBexCourierStuckTicks";
    private static final String ENTITY_COURIER_BLOCKED_TICKS_KEY = "BeldeBexCourierBlockedTicks";
    /**
     * Game time until which a courier keeps temporary no-clip after it got stuck or blocked.
     */
    private static final String ENTITY_COURIER_TEMP_NOCLIP_UNTIL_KEY = "BeldeBexCourierTempNoClipUntil";
    /**
     * UUID stamped on a miraculous stack and copied onto kwamis. Two live kwamis sharing it count
     * as duplicates of one miraculous, and all but one are discarded.
     */
    private static final String MIRACULOUS_ID_KEY = "BeldeBexMiraculousId";
    /**
     * Registry id of a non-active miraculous variant, plus the chosen camo. curioStack uses them
     * to turn an active box stack back into the same wearable item.
     */
    private static final String MIRACULOUS_SOURCE_ITEM_KEY = "BeldeBexSourceMiraculousItem";
    private static final String MIRACULOUS_CAMO_PREF_KEY = "BeldeBexMiraculousCamoPref";
    /**
     * Bond snapshot carried on stacks and kwami data: owner UUID and name, bond percent, no-clip
     * and follow settings. restoreBondSnapshot raises the owner's bond back to this percent later.
     */
    private static final String BOND_SNAPSHOT_OWNER_KEY = "BeldeBexBondSnapshotOwner";
    private static final String BOND_SNAPSHOT_NAME_KEY = "BeldeBexBondSnapshotName";
    private static final String BOND_SNAPSHOT_PERCENT_KEY = "BeldeBexBondSnapshotPercent";
    private static final String BOND_SNAPSHOT_NOCLIP_KEY = "BeldeBexBondSnapshotNoClip";
    private static final String BOND_SNAPSHOT_FOLLOW_KEY = "BeldeBexBondSnapshotFollow";
    /**
     * Player persistent-data copy of the last miracle box used. findBeldeBexReturnBox reads it
     * before any other source and clears it when the box is gone or owned by someone else.
     */
    private static final String PLAYER_RETURN_BOX_DIM_KEY = "BeldeBexReturnBoxDim";
    private static final String PLAYER_RETURN_BOX_X_KEY = "BeldeBexReturnBoxX";
    private static final String PLAYER_RETURN_BOX_Y_KEY = "BeldeBexReturnBoxY";
    private static final String PLAYER_RETURN_BOX_Z_KEY = "BeldeBexReturnBoxZ";
    /**
     * Prefixes joined with a kwami type path, such as BeldeBexStolenOwner_tikki, to cache on the
     * holder the original owner of a miraculous they carry.
     */
    private static final String PLAYER_STOLEN_OWNER_PREFIX = "BeldeBexStolenOwner_";
    private static final String PLAYER_STOLEN_OWNER_NAME_PREFIX = "BeldeBexStolenOwnerName_";

    /**
     * Phase names stored under BeldeBexPhase. updateBoxOuting sends any unknown value to the
     * explore handler.
     */
    private static final String PHASE_EMERGE = "emerge";
    private static final String PHASE_EXPLORE = "explore";
    private static final String PHASE_FOLLOW_OWNER = "follow_owner";
    private static final String PHASE_SEEK_FOOD = "seek_food";
    private static final String PHASE_EATING = "eating";
    private static final String PHASE_RETURN = "return";

    /**
     * 160 ticks, so scanOwnedMiracleBoxes does its work only when the player's counter is a
     * multiple of 160, once every 8 seconds.
     */
    private static final int BOX_SCAN_INTERVAL_TICKS = 8 * 20;
    /**
     * The scan covers a cube of 33 by 13 by 33 blocks around the player, 14157 positions.
     */
    private static final int HORIZONTAL_SCAN_RADIUS = 16;
    private static final int VERTICAL_SCAN_RADIUS = 6;
    /**
     * Each scan emerges a kwami with probability 14 in 100. A kind that emerged then waits 1600
     * ticks (80 seconds) before the same box can emerge it again.
     */
    private static final int EMERGENCE_CHANCE_PERCENT = 14;
    private static final int EMERGENCE_COOLDOWN_TICKS = 80 * 20;
    /**
     * At most two box kwamis of one owner and box are out at a time, and one scan adds at most one
     * of them.
     */
    private static final int MAX_ACTIVE_BOX_KWAMIS = 2;
    private static final int MAX_NEW_EMERGENCES_PER_SCAN = 1;
    /**
     * Block radius of the block-entity sweep that findReturnBox uses when no remembered box is
     * valid.
     */
    private static final int RETURN_BOX_SEARCH_RADIUS = 96;
    private static final int RETURN_TIMEOUT_TICKS = 4 * 60 * 20;
    /**
     * The emerge spiral lasts 60 ticks. A kwami may look for food 35 ticks after spawning, retries
     * 45 ticks after a failed search, and gives up reaching a chest after 260 ticks.
     */
    private static final int EMERGE_TICKS = 3 * 20;
    private static final int MIN_EXPLORE_BEFORE_FOOD_TICKS = 35;
    private static final int FOOD_SEARCH_RETRY_TICKS = 45;
    private static final int SEEK_FOOD_TIMEOUT_TICKS = 260;
    /**
     * Eating lasts 64 ticks, after which the outing is cut to 260 more ticks.
     */
    private static final int EATING_TICKS = 64;
    private static final int POST_EATING_EXPLORE_TICKS = 260;
    /**
     * A normal outing ends 900 to 1399 ticks after spawning; a forced one from a box click ends
     * 1200 to 1699 ticks after.
     */
    private static final int OUTING_MIN_TICKS = 45 * 20;
    private static final int OUTING_RANDOM_TICKS = 25 * 20;
    private static final int FORCED_OUTING_MIN_TICKS = 60 * 20;
    private static final int FORCED_OUTING_RANDOM_TICKS = 25 * 20;
    /**
     * Each explore target is kept for 100 to 199 ticks before a new one is chosen.
     */
    private static final int EXPLORE_TARGET_MIN_TICKS = 5 * 20;
    private static final int EXPLORE_TARGET_RANDOM_TICKS = 5 * 20;
    /**
     * After emerging, a kwami follows its online owner with chance 35 in 100, for 160 to 379
     * ticks.
     */
    private static final int FOLLOW_OWNER_CHANCE_PERCENT = 35;
    private static final int FOLLOW_OWNER_MIN_TICKS = 8 * 20;
    private static final int FOLLOW_OWNER_RANDOM_TICKS = 11 * 20;
    /**
     * Food chests must be within 20 blocks of the box (checked as squared distance 400) and within
     * 10 blocks vertically.
     */
    private static final int FOOD_SEARCH_RADIUS = 20;
    private static final int FOOD_SEARCH_VERTICAL_RADIUS = 10;
    /**
     * The emerge spiral rises 2 blocks above the box top. Explore targets lie within 20 blocks
     * with no-clip, otherwise within 12.
     */
    private static final double EMERGE_HEIGHT = 2.0D;
    private static final double EXPLORE_RADIUS = 20.0D;
    private static final double ROOM_EXPLORE_RADIUS = 12.0D;
    /**
     * Search radii for existing box kwamis (32), returning kwamis (64) and death recovery (192
     * horizontally, 128 vertically).
     */
    private static final double EXISTING_KWAMI_SEARCH_RADIUS = 32.0D;
    private static final double RETURN_KWAMI_SEARCH_RADIUS = 64.0D;
    private static final double DEATH_RECOVERY_SEARCH_RADIUS = 192.0D;
    private static final double DEATH_RECOVERY_VERTICAL_SEARCH_RADIUS = 128.0D;
    private static final double MISSING_KWAMI_RECOVERY_NEAR_RADIUS = 24.0D;
    /**
     * A box kwami whose squared distance from the box top exceeds 34 squared (1156) is switched to
     * the return phase.
     */
    private static final double MAX_BOX_DISTANCE = 34.0D;
    private static final double DIRECT_BOX_RETURN_DISTANCE = 128.0D;
    private static final double COURIER_MOVE_SPEED = 0.68D;
    private static final double DROPPED_MIRACULOUS_SEARCH_RADIUS = 96.0D;
    /**
     * A companion stops being pushed once within 2.4 blocks of its orbit point and moves at up to
     * 0.28 blocks per tick.
     */
    private static final double CARRIER_COMPANION_TARGET_DISTANCE = 2.4D;
    private static final double CARRIER_COMPANION_SPEED = 0.28D;
    /**
     * 3600 ticks (3 minutes) without a matching miraculous before a carrier companion gives up its
     * carrier.
     */
    private static final int CARRIER_MIRACULOUS_GRACE_TICKS = 3 * 60 * 20;
    /**
     * Stall recovery: 40 calls without 0.12 blocks of progress, or 10 calls with a blocked line of
     * sight (5 when pinned straight above or below), give the courier no-clip for 160 ticks.
     */
    private static final int COURIER_STUCK_RECOVERY_TICKS = 2 * 20;
    private static final int COURIER_TEMP_NOCLIP_TICKS = 8 * 20;
    private static final int COURIER_BLOCKED_NOCLIP_TICKS = 10;
    private static final int COURIER_VERTICAL_BLOCKED_NOCLIP_TICKS = 5;
    private static final double COURIER_STUCK_PROGRESS_DISTANCE = 0.12D;
    /**
     * Couriers closer than 0.75 blocks to their target never trigger stall or block recovery.
     */
    private static final double COURIER_STUCK_MIN_DISTANCE = 0.75D;
    private static final double COURIER_RECOVERY_TARGET_GAP = 1.4D;
    /**
     * A courier more than 64 blocks from its target and more than 96 blocks from every player
     * jumps to between 1.4 and 14 blocks short of the target.
     */
    private static final double COURIER_LONG_DISTANCE_CATCHUP_DISTANCE = 64.0D;
    private static final double COURIER_LONG_DISTANCE_TARGET_GAP = 14.0D;
    private static final double COURIER_VISIBLE_FLIGHT_RADIUS = 96.0D;
    /**
     * Radius for finding kwamis whose bond-owner tag is read or written (48), and for finding
     * duplicate companions (96).
     */
    private static final double BOND_OWNER_ENTITY_SEARCH_RADIUS = 48.0D;
    private static final double DUPLICATE_COMPANION_SEARCH_RADIUS = 96.0D;
    /**
     * The carrier-companion boundary: 7 blocks horizontally and 4 blocks up from the carrier's
     * feet. Force-field pulses are at least 8 ticks apart unless forced.
     */
    private static final double STOLEN_FORCE_FIELD_RADIUS = 7.0D;
    private static final double STOLEN_FORCE_FIELD_TOP_OFFSET = 4.0D;
    private static final int FORCE_FIELD_PULSE_INTERVAL_TICKS = 8;

    /**
     * One entry per kwami: active miraculous item, entity type, type id, box compatibility and
     * foods. getMappingForMiraculous returns the first entry whose matches accepts a stack. Luuna,
     * Mei Shi and Croaak cannot use a box, and Sass lists no foods, so only an Animal kwami's own
     * food check can make it eat.
     */
    private static final List<KwamiMapping> KWAMI_MAPPINGS = List.of(
            new KwamiMapping(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE,
                    NastyasMiracleStonesModModEntities.TIKKI,
                    kwamiType("tikki"),
                    true,
                    macarons()),
            new KwamiMapping(NastyasMiracleStonesModModItems.CAT_MIRACULOUS_ACTIVE,
                    NastyasMiracleStonesModModEntities.PLAGG,
                    kwamiType("plagg"),
                    true,
                    foods(
                            NastyasMiracleStonesModModItems.PIECEOF_CAMEMBERT,
                            NastyasMiracleStonesModModItems.CAMAMBERT,
                            NastyasMiracleStonesModModItems.CAMAMBERT_BLOCK,
                            NastyasMiracleStonesModModItems.COSMO_CAMAMBERT,
                            NastyasMiracleStonesModModItems.CHEESECAKE_SLICE)),
            new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_BUTTERFLY_MIRACULOUS,
                    NastyasMiracleStonesModModEntities.NOOROO,
                    kwamiType("nooroo"),
                    true,
                    foods(
                            NastyasMiracleStonesModModItems.PURPLE_MACARON,
                            NastyasMiracleStonesModModItems.MAGENTA_MACARON,
                            NastyasMiracleStonesModModItems.GALETTE_PIECE,
                            NastyasMiracleStonesModModItems.KING_GALETTE,
                            NastyasMiracleStonesModModItems.COSMO_MACARON)),
            new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_FOX_MIRACULOUS,
                    NastyasMiracleStonesModModEntities.TRIXX,
                    kwamiType("trixx"),
                    true,
                    foods(
                            NastyasMiracleStonesModModItems.ORANGE_MACARON,
                            NastyasMiracleStonesModModItems.FRUIT_PIE,
                            NastyasMiracleStonesModModItems.COSMO_MACARON)),
            new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_BEE_MIRACULOUS,
                    NastyasMiracleStonesModModEntities.POLLEN,
                    kwamiType("pollen"),
                    true,
                    foods(
                            NastyasMiracleStonesModModItems.YELLOW_MACARON,
                            NastyasMiracleStonesModModItems.COSMO_HONEYCOMB,
                            () -> Items.f_42784_,
                            () -> Items.f_42787_,
                            () -> Items.f_42788_)),
            new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_TURTLE_MIRACULOUS,
                    NastyasMiracleStonesModModEntities.WAYZZ,
                    kwamiType("wayzz"),
                    true,
                    foods(
                            NastyasMiracleStonesModModItems.GREEN_MACARON,
                            NastyasMiracleStonesModModItems.LIME_MACARON,
                            NastyasMiracleStonesModModItems.COSMO_KELP,
                            () -> Items.f_41910_,
                            () -> Items.f_42576_)),
            new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_PEACOCK_MIRACULOUS,
                    NastyasMiracleStonesModModEntities.DUUSU,
                    kwamiType("duusu"),
                    true,
                    foods(
                            NastyasMiracleStonesModModItems.LIGHT_BLUE_MACARON,
                            NastyasMiracleStonesModModItems.BLUE_MACARON,
                            NastyasMiracleStonesModModItems.ALMOND,
                            NastyasMiracleStonesModModItems.COSMO_ALMOND,
                            NastyasMiracleStonesModModItems.COSMO_MACARON)),
            new KwamiMapping(NastyasMiracleStonesModModItems.WOLF_MIRACULOUS_ACTIVE,
                    NastyasMiracleStonesModModEntities.LUUNA,
                    kwamiType("luuna"),
                    false,
                    foods(
                            NastyasMiracleStonesModModItems.BLUE_MACARON,
                            NastyasMiracleStonesModModItems.CYAN_MACARON,
                            NastyasMiracleStonesModModItems.BANANA,
                            NastyasMiracleStonesModModItems.COSMO_MACARON)),
            new KwamiMapping(NastyasMiracleStonesModModItems.SPIRIT_MIRACULOUS,
                    NastyasMiracleStonesModModEntities.MEI_SHI,
                    kwamiType("mei_shi"),
                    false,
                    foods(
                            NastyasMiracleStonesModModItems.JADE,
                            NastyasMiracleStonesModModItems.JADE_BLOCK,
                            NastyasMiracleStonesModModItems.GREEN_MACARON,
                            NastyasMiracleStonesModModItems.COSMO_MACARON)),
            new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_TOAD_MIRACULOUS,
                    NastyasMiracleStonesModModEntities.CROAAK,
                    kwamiType("croaak"),
                    false,
                    foods(
                            NastyasMiracleStonesModModItems.LIME_MACARON,
                            NastyasMiracleStonesModModItems.GREEN_MACARON,
                            NastyasMiracleStonesModModItems.COSMO_KELP,
                            () -> Items.f_41910_)),
            new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_SNAKE_MIRACULOUS,
                    NastyasMiracleStonesModModEntities.SASS,
                    kwamiType("sass"),
                    true,
                    foods()));

    /**
     * All members are static; the class holds no instance state.
     */
    private MiracleBoxKwamiEvents() {
    }

    /**
     * Stamps a newly placed miracle box with the placing player's UUID and records it as that
     * player's return box. Non-player placements, other blocks and positions without a block
     * entity are ignored.
     */
    @SubscribeEvent
    public static void rememberPlacedMiracleBoxOwner(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isMiracleBoxBlock(event.getPlacedBlock())) {
            return;
        }
        BlockEntity blockEntity = player.m_9236_().m_7702_(event.getPos());
        if (blockEntity != null) {
            setOwner(blockEntity, player.m_20148_());
            if (player.m_9236_() instanceof ServerLevel level) {
                rememberReturnBox(player, level, event.getPos());
            }
        }
    }

    /**
     * Right-clicking a miracle box with a kwagatama calls that kwami out of the box. Clicks with
     * any other item pass through untouched. Unsupported kwamis and haywire blocks consume the
     * click with a message. An owner mismatch returns early, leaving the click uncanceled.
     */
    @SubscribeEvent
    public static void callKwamiFromMiracleBox(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = event.getPos();
        BlockState state = level.m_8055_(pos);
        if (!isMiracleBoxBlock(state)) {
            return;
        }

        ItemStack held = event.getItemStack();
        KwamiMapping mapping = getMappingForKwagatama(held);
        if (mapping == null) {
            return;
        }

        if (!mapping.boxCompatible()) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            player.m_213846_(Component.m_237115_("message.kwami_plus.box_call.unsupported_kwami"));
            return;
        }
        // This case also consumes the click. isHaywireTravelBlocked has already told the player.
        if (isHaywireTravelBlocked(player, mapping)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        BlockEntity blockEntity = level.m_7702_(pos);
        // claimOrCheckOwner lets the first player to use an unowned box claim it; a box owned by
        // someone else ends here without canceling, so the click goes on to normal block handling.
        if (blockEntity == null || !claimOrCheckOwner(blockEntity, player.m_20148_())) {
            return;
        }

        // Past this point the click is always consumed, even when one of the messages below
        // explains why nothing emerged.
        rememberReturnBox(player, level, pos);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!boxContainsKwami(blockEntity, mapping)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.box_call.missing_miraculous"));
            return;
        }
        if (hasExistingBoxKwami(level, pos, player.m_20148_(), mapping)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.box_call.already_out"));
            return;
        }

        triggerOpeningAnimation(level, pos, state);
        // Index 0 of count 1 and forcedGemJob true give the longer forced outing and make the
        // clicking player the kwami's vanilla owner right away.
        if (spawnKwamiFromBox(level, pos, player.m_20148_(), mapping, 0, 1, true)) {
            // Stamping the emergence time starts the same 1600-tick cooldown per kind that
            // processMiracleBox checks, so a scan does not emerge a second copy right after a
            // call.
            blockEntity.getPersistentData().m_128356_(LAST_EMERGENCE_KEY_PREFIX + mapping.kwamiType().m_135815_(), level.m_46467_());
            blockEntity.m_6596_();
            player.m_213846_(Component.m_237115_("message.kwami_plus.box_call.called"));
        }
    }

    /**
     * Every 160 ticks, sweeps the cube around each server player for miracle boxes in loaded
     * chunks. Each owned box is remembered as the return box and given a chance to emerge a kwami.
     * Since every owned box found overwrites the remembered position, the last one in x, y, z loop
     * order wins.
     */
    @SubscribeEvent
    public static void scanOwnedMiracleBoxes(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        if (player.f_19797_ % BOX_SCAN_INTERVAL_TICKS != 0 || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        BlockPos center = player.m_20183_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int x = -HORIZONTAL_SCAN_RADIUS; x <= HORIZONTAL_SCAN_RADIUS; x++) {
            for (int y = -VERTICAL_SCAN_RADIUS; y <= VERTICAL_SCAN_RADIUS; y++) {
                for (int z = -HORIZONTAL_SCAN_RADIUS; z <= HORIZONTAL_SCAN_RADIUS; z++) {
                    cursor.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);
                    // Unloaded positions are skipped, so the sweep never asks for chunks that are
                    // not already loaded.
                    if (!level.m_46805_(cursor)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(cursor);
                    if (!isMiracleBoxBlock(state)) {
                        continue;
                    }

                    BlockEntity blockEntity = level.m_7702_(cursor);
                    if (blockEntity == null) {
                        continue;
                    }

                    // An unowned box is claimed by the first player whose sweep reaches it.
                    UUID owner = getOwner(blockEntity);
                    if (owner == null) {
                        setOwner(blockEntity, player.m_20148_());
                        owner = player.m_20148_();
                    }

                    if (owner.equals(player.m_20148_())) {
                        rememberReturnBox(player, level, cursor.m_7949_());
                        processMiracleBox(level, cursor.m_7949_(), state, blockEntity, player);
                    }
                }
            }
        }
    }

    /**
     * On a death respawn, looks through the respawned player's bond entries and flies each
     * surviving bonded kwami from near the death spot to the new player. LOWEST priority makes it
     * run after other Clone listeners with higher priority. Clones that are not deaths, or whose
     * original is not in a ServerLevel, are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void recoverCompanionKwamisAfterDeath(PlayerEvent.Clone event) {
        if (!event.isWasDeath()
                || !(event.getOriginal() instanceof ServerPlayer original)
                || !(event.getEntity() instanceof ServerPlayer respawned)
                || !(original.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        respawned.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(respawnedBond ->
                recoverCompanionKwamisBond(original, respawned, level, respawnedBond));
    }

    /**
     * Every 5 player ticks, keeps stolen-ownership tags on each kwami type. A blocking owner tag
     * found on the holder's matching stacks is cached on the holder. Without one, a cached owner
     * that still blocks is written back onto matching stacks and nearby kwamis that lack an owner
     * tag. A cached owner that no longer blocks is dropped from the cache.
     */
    @SubscribeEvent
    public static void preserveStolenOwnershipOnConvertedMiraculouses(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 5 != 0) {
            return;
        }

        for (KwamiMapping mapping : KWAMI_MAPPINGS) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwnerOnMatchingMiraculouses(player, mapping);
            if (owner.isPresent()) {
                rememberCachedStolenOwner(player, mapping, owner.get());
                continue;
            }

            Optional<KwamiBondOwnership.Owner> cachedOwner = readCachedStolenOwner(player, mapping);
            if (cachedOwner.isEmpty()) {
                continue;
            }

            if (!ownerBlocksPlayer(player, mapping.kwamiType(), cachedOwner.get())) {
                clearCachedStolenOwner(player, mapping);
                continue;
            }

            // writeBondOwnerIfMissing leaves stacks that already name an owner untouched, so only
            // untagged matching stacks receive the cached owner.
            updateMatchingMiraculouses(player, mapping, stack -> writeBondOwnerIfMissing(stack, cachedOwner.get(), mapping));
            tagNearbyKwamisIfMissing(player, mapping, cachedOwner.get());
        }
    }

    /**
     * When a mapped kwami entity joins a server level, settles which copy survives and who owns
     * it. The order matters. Duplicate companions of a nearby carrier are canceled first. Then a
     * free kwami is restored as a companion of a nearby player with the miraculous or bond. Then
     * same-identity duplicates are resolved. Only then is an untagged kwami given a stolen owner.
     */
    @SubscribeEvent
    public static void preserveStolenOwnershipOnSpawnedKwami(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }

        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        KwamiMapping mapping = getMappingForKwami(entityId);
        if (mapping == null) {
            return;
        }

        if (cancelDuplicateSpawnedCompanion(event, level, entity, mapping)) {
            return;
        }

        if (restoreSpawnedKwamiFromNearbyMiraculous(level, entity, mapping)) {
            // A restored kwami can still lose to a same-id duplicate; the return value is ignored
            // because this handler ends here either way.
            cancelDuplicateMiraculousIdKwami(event, level, entity, mapping);
            return;
        }

        if (cancelDuplicateMiraculousIdKwami(event, level, entity, mapping)) {
            return;
        }

        CompoundTag data = entity.getPersistentData();
        // A kwami that already names a bond owner keeps it and is not retagged.
        if (KwamiBondOwnership.read(data, mapping.kwamiType()).isPresent()) {
            return;
        }

        ServerPlayer protectedHolder = null;
        KwamiBondOwnership.Owner protectedOwner = null;
        // Squared 48 blocks. Each closer qualifying player replaces the best, and a player at
        // exactly the current best distance also replaces it, so among equal distances the later
        // one in the level's list wins.
        double bestDistance = 48.0 * 48.0;

        for (ServerPlayer candidate : level.m_6907_()) {
            double distance = candidate.m_20280_(entity);
            if (distance > bestDistance) {
                continue;
            }

            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwnerOnMatchingMiraculouses(candidate, mapping)
                    .or(() -> readCachedStolenOwner(candidate, mapping));
            // The owner must come from a tagged matching stack or the holder's cache, and must
            // still block the holder, meaning they are not the holder and are offline or still
            // bonded.
            if (owner.isEmpty() || !ownerBlocksPlayer(candidate, mapping.kwamiType(), owner.get())) {
                continue;
            }

            protectedHolder = candidate;
            protectedOwner = owner.get();
            bestDistance = distance;
        }

        if (protectedHolder == null || protectedOwner == null) {
            return;
        }

        // The kwami is tagged with the original owner and the holder's cache is refreshed, so
        // later stack conversions can be retagged from it.
        writeBondOwner(data, protectedOwner, mapping);
        rememberCachedStolenOwner(protectedHolder, mapping, protectedOwner);
        entity.f_19864_ = true;
    }

    /**
     * Turns a freshly joined kwami with no job, box or carrier link into the companion of the
     * nearest player within 48 blocks who has a matching miraculous owned by them or unowned, or a
     * bond for this kind. Returns false when no such player exists or the kwami already has a
     * role, leaving it as it was.
     */
    private static boolean restoreSpawnedKwamiFromNearbyMiraculous(ServerLevel level, LivingEntity entity, KwamiMapping mapping) {
        CompoundTag data = entity.getPersistentData();
        if (hasActiveCourierData(data)
                || data.m_128471_(ENTITY_BOX_FLAG_KEY)
                || data.m_128403_(ENTITY_BOX_OWNER_KEY)
                || data.m_128403_(ENTITY_CARRIER_OWNER_KEY)) {
            return false;
        }

        ServerPlayer ownerPlayer = null;
        ItemStack ownerMiraculous = ItemStack.f_41583_;
        double bestDistance = 48.0 * 48.0;

        for (ServerPlayer candidate : level.m_6907_()) {
            double distance = candidate.m_20280_(entity);
            if (distance > bestDistance) {
                continue;
            }

            Optional<ItemStack> matching = findMatchingMiraculousStack(candidate, mapping);
            boolean candidateHasBond = playerHasBond(candidate, mapping);
            if (matching.isEmpty() && !candidateHasBond) {
                continue;
            }

            ItemStack stack = matching.orElse(ItemStack.f_41583_);
            Optional<KwamiBondOwnership.Owner> existingOwner = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType());
            // A candidate whose best matching stack is tagged to another owner is skipped;
            // findMatchingMiraculousStack never returns such a stack, so this mainly guards an
            // unowned result.
            if (existingOwner.isPresent() && !existingOwner.get().ownerId().equals(candidate.m_20148_())) {
                continue;
            }

            // A candidate with no bond of their own still qualifies when the stack carries a bond
            // snapshot for them or an owner tag.
            if (!candidateHasBond
                    && !hasBondSnapshotFor(stack.m_41783_(), candidate)
                    && existingOwner.isEmpty()) {
                continue;
            }

            ownerPlayer = candidate;
            ownerMiraculous = stack;
            bestDistance = distance;
        }

        if (ownerPlayer == null) {
            return false;
        }

        ServerPlayer restoredOwner = ownerPlayer;
        if (playerHasBond(restoredOwner, mapping)) {
            // The updater returns false for stacks owned by someone else, so only unowned or
            // self-owned stacks are retagged with this player and their bond snapshot.
            updateMatchingMiraculouses(restoredOwner, mapping, stack -> {
                Optional<KwamiBondOwnership.Owner> existingOwner = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType());
                if (existingOwner.isPresent() && !existingOwner.get().ownerId().equals(restoredOwner.m_20148_())) {
                    return false;
                }
                writeBondOwner(stack, restoredOwner, mapping);
                return true;
            });
            // The best stack is read again after tagging so the copy below sees the fresh identity
            // and snapshot.
            ownerMiraculous = findMatchingMiraculousStack(restoredOwner, mapping).orElse(ownerMiraculous);
        }

        // The kwami becomes a plain carrier companion: every job flag is cleared, and the carrier
        // and type keys are set so updateCarrierCompanion will drive it. copyBondSnapshot and
        // restoreBondSnapshot both return early when given a null tag.
        CompoundTag source = ownerMiraculous.m_41783_();
        data.m_128379_(ENTITY_BOX_FLAG_KEY, false);
        data.m_128379_(ENTITY_RETURN_FLAG_KEY, false);
        data.m_128379_(ENTITY_DELIVERY_FLAG_KEY, false);
        data.m_128379_(ENTITY_RECALL_FLAG_KEY, false);
        data.m_128362_(ENTITY_CARRIER_OWNER_KEY, restoredOwner.m_20148_());
        data.m_128359_(ENTITY_KWAMI_TYPE_KEY, mapping.kwamiType().toString());
        data.m_128473_(ENTITY_CARRIER_MISSING_SINCE_KEY);
        copyBondSnapshot(source, data);

        // An owner tag on the miraculous wins over the carrier, so a kwami restored from a stolen
        // stack stays tagged to the original owner; with no tag, a bonded carrier is written as
        // owner.
        Optional<KwamiBondOwnership.Owner> miraculousOwner = KwamiBondOwnership.read(source, mapping.kwamiType());
        if (miraculousOwner.isPresent()) {
            writeBondOwner(data, miraculousOwner.get(), mapping);
        } else if (playerHasBond(restoredOwner, mapping)) {
            writeBondOwner(data, restoredOwner, mapping);
        }

        restoreBondSnapshot(restoredOwner, entity, mapping, source);
        setVanillaKwamiOwner(entity, restoredOwner);
        entity.m_20242_(true);
        if (entity instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        restoredOwner.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond ->
                restoreSpawnedKwamiBond(mapping, entity, restoredOwner, bond));

        // Restores the bond record, vanilla ownership, flying state and visibility, then reports
        // success so the join handler ends here.
        NastiaTransformCompatibility.markKwamiVisible(restoredOwner, mapping.kwamiType(), isSadKwamiEntity(entity));
        setAnimation(entity, KWAMI_FLY_ANIM);
        entity.f_19864_ = true;
        return true;
    }

    /**
     * Cancels the join of a free kwami when some player within 96 blocks holds a matching
     * miraculous and already has a same-type companion other than this entity. Courier and box
     * kwamis are never canceled by this check.
     */
    private static boolean cancelDuplicateSpawnedCompanion(EntityJoinLevelEvent event, ServerLevel level, LivingEntity entity, KwamiMapping mapping) {
        CompoundTag data = entity.getPersistentData();
        if (hasActiveCourierData(data) || data.m_128471_(ENTITY_BOX_FLAG_KEY)) {
            return false;
        }

        for (ServerPlayer candidate : level.m_6907_()) {
            if (!hasMatchingMiraculous(candidate, mapping) || candidate.m_20280_(entity) > DUPLICATE_COMPANION_SEARCH_RADIUS * DUPLICATE_COMPANION_SEARCH_RADIUS) {
                continue;
            }

            LivingEntity existingEntity = findCarrierCompanionDuplicate(level, candidate, mapping, entity);
            if (existingEntity == null) {
                continue;
            }

            // The canceled entity's held display is cleared first so its display state is synced
            // as empty.
            setDisplayedHeldItem(entity, ItemStack.f_41583_);
            event.setCanceled(true);
            return true;
        }

        return false;
    }

    /**
     * Cancels the join event when this kwami loses the same-identity contest; losers that are
     * already in the world are discarded by the helper.
     */
    private static boolean cancelDuplicateMiraculousIdKwami(EntityJoinLevelEvent event, ServerLevel level, LivingEntity entity, KwamiMapping mapping) {
        if (!discardDuplicateMiraculousIdKwami(level, entity, mapping)) {
            return false;
        }

        event.setCanceled(true);
        return true;
    }

    /**
     * Gathers every live, KWAMIS-tagged entity of the same kind carrying the same
     * BeldeBexMiraculousId, keeps the one isPreferredMiraculousIdKwami ranks highest, and discards
     * the others. Returns true only when the given entity itself lost, so callers stop working
     * with it. A kwami without an id is never compared.
     */
    private static boolean discardDuplicateMiraculousIdKwami(ServerLevel level, LivingEntity entity, KwamiMapping mapping) {
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128403_(MIRACULOUS_ID_KEY)) {
            return false;
        }

        UUID miraculousId = data.m_128342_(MIRACULOUS_ID_KEY);
        List<LivingEntity> matches = new ArrayList<>();
        // The given entity is listed first and starts as the keeper without the alive and tag
        // checks the others get, so a tie with it keeps it.
        matches.add(entity);

        for (Entity other : level.m_8583_()) {
            if (!(other instanceof LivingEntity living)
                    || living == entity
                    || !isSameMiraculousIdKwami(living, mapping, miraculousId)) {
                continue;
            }

            matches.add(living);
        }

        if (matches.size() <= 1) {
            return false;
        }

        LivingEntity keep = entity;
        for (LivingEntity candidate : matches) {
            // A running best: each candidate replaces the keeper only if ranked strictly higher,
            // so the result does not depend on list order.
            if (isPreferredMiraculousIdKwami(level, candidate, keep, mapping)) {
                keep = candidate;
            }
        }

        for (LivingEntity match : matches) {
            if (match == keep) {
                continue;
            }

            discardDuplicateKwami(match);
        }

        // The losers, which may include the given entity, have already been discarded by this
        // point.
        return keep != entity;
    }

    /**
     * The other entity must be alive, tagged as a kwami, map to the same kwami type and carry an
     * equal identity UUID.
     */
    private static boolean isSameMiraculousIdKwami(LivingEntity entity, KwamiMapping mapping, UUID miraculousId) {
        if (!entity.m_6084_() || !entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)) {
            return false;
        }

        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        KwamiMapping otherMapping = getMappingForKwami(entityId);
        CompoundTag data = entity.getPersistentData();
        return otherMapping != null
                && otherMapping.kwamiType().equals(mapping.kwamiType())
                && data.m_128403_(MIRACULOUS_ID_KEY)
                && data.m_128342_(MIRACULOUS_ID_KEY).equals(miraculousId);
    }

    /**
     * Ranking: higher score first, then earlier BeldeBexSpawnTime, then the smaller UUID, so
     * every caller picks the same survivor from the same set.
     */
    private static boolean isPreferredMiraculousIdKwami(ServerLevel level, LivingEntity candidate, LivingEntity current, KwamiMapping mapping) {
        // Scores decide first; for example a recalling kwami known to a bond scores 1000 + 800 +
        // 10 = 1810 and beats a box kwami at 250 + 100 + 10 = 360.
        int candidateScore = miraculousIdKwamiScore(level, candidate, mapping);
        int currentScore = miraculousIdKwamiScore(level, current, mapping);
        if (candidateScore != currentScore) {
            return candidateScore > currentScore;
        }

        long candidateSpawnTime = candidate.getPersistentData().m_128454_(ENTITY_SPAWN_TIME_KEY);
        long currentSpawnTime = current.getPersistentData().m_128454_(ENTITY_SPAWN_TIME_KEY);
        if (candidateSpawnTime != currentSpawnTime) {
            return candidateSpawnTime < currentSpawnTime;
        }

        return candidate.m_20148_().compareTo(current.m_20148_()) < 0;
    }

    /**
     * Role weights: an active courier job 1000, the entity known to some bond 800, a carrier link
     * 600, the box flag 250, a box owner 100, a carried or retrieved stack 75, alive 10. The
     * weights are spaced so the strongest role present decides.
     */
    private static int miraculousIdKwamiScore(ServerLevel level, LivingEntity entity, KwamiMapping mapping) {
        CompoundTag data = entity.getPersistentData();
        int score = 0;
        if (hasActiveCourierData(data)) {
            score += 1000;
        }
        if (isKnownBondEntity(level, entity, mapping)) {
            score += 800;
        }
        if (data.m_128403_(ENTITY_CARRIER_OWNER_KEY)) {
            score += 600;
        }
        if (data.m_128471_(ENTITY_BOX_FLAG_KEY)) {
            score += 250;
        }
        if (data.m_128403_(ENTITY_BOX_OWNER_KEY)) {
            score += 100;
        }
        if (data.m_128441_(ENTITY_RETURN_ITEM_KEY) || data.m_128441_(ENTITY_RETRIEVE_STACK_KEY)) {
            score += 75;
        }
        if (entity.m_6084_()) {
            score += 10;
        }
        return score;
    }

    /**
     * True when any online player's bond entry for this kind points at this entity's UUID; players
     * in every dimension are checked.
     */
    private static boolean isKnownBondEntity(ServerLevel level, LivingEntity entity, KwamiMapping mapping) {
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            boolean known = player.getCapability(KwamiBondProvider.KWAMI_BOND)
                    .resolve()
                    .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                    .map(bond -> bond.entityId() != null && bond.entityId().equals(entity.m_20148_()))
                    .orElse(false);
            if (known) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the held display and the carrier and carried-stack keys, then ends the entity. The
     * carried stack is not dropped, so the kept twin is the only holder of that miraculous.
     */
    private static void discardDuplicateKwami(LivingEntity entity) {
        setDisplayedHeldItem(entity, ItemStack.f_41583_);
        CompoundTag data = entity.getPersistentData();
        data.m_128473_(ENTITY_CARRIER_OWNER_KEY);
        data.m_128473_(ENTITY_RETURN_ITEM_KEY);
        data.m_128473_(ENTITY_RETRIEVE_STACK_KEY);
        data.m_128473_(ENTITY_RETRIEVE_ITEM_KEY);
        entity.m_146870_();
    }

    /**
     * Public per-call driver for a kwami. It returns false only for a box kwami its bonded owner
     * wants orbiting, or when updateCarrierCompanion declines the kwami; otherwise this class has
     * handled the kwami. Realm display kwamis are claimed without any change. Job flags are
     * checked in the order recall, delivery, return, so the first one set wins.
     */
    public static boolean updateBoxLingering(LivingEntity entity) {
        if (KwamiRealmEvents.isRealmDisplay(entity)) {
            return true;
        }

        CompoundTag data = entity.getPersistentData();
        if (data.m_128471_(ENTITY_RECALL_FLAG_KEY)) {
            updateKwamiRecall(entity, data);
            return true;
        }
        if (data.m_128471_(ENTITY_DELIVERY_FLAG_KEY)) {
            updateMiraculousDelivery(entity, data);
            return true;
        }
        if (data.m_128471_(ENTITY_RETURN_FLAG_KEY)) {
            updateMiraculousReturn(entity, data);
            return true;
        }
        if (data.m_128471_(ENTITY_BOX_FLAG_KEY) && boxKwamiWantsBondOrbit(entity, data)) {
            return false;
        }
        if (!data.m_128471_(ENTITY_BOX_FLAG_KEY)) {
            return updateCarrierCompanion(entity, data);
        }

        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return true;
        }

        // getMappingForKwami returns null for a null or unknown type, and such a kwami is ended at
        // once below.
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_(ENTITY_KWAMI_TYPE_KEY));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        BlockPos pos = getBoxPos(data);
        // A box kwami outlives its box only as long as the mapping is box-compatible, the kwami is
        // in the box's dimension, the block is still a miracle box and the box still holds the
        // active miraculous. If any of these fails, its food chest is closed and it is ended.
        if (mapping == null || !mapping.boxCompatible() || !level.m_46472_().m_135782_().toString().equals(data.m_128461_(ENTITY_BOX_DIM_KEY))
                || !isMiracleBoxBlock(level.m_8055_(pos)) || !boxContainsKwami(level.m_7702_(pos), mapping)) {
            closeFoodChestIfNeeded(level, data);
            entity.m_146870_();
            return true;
        }

        // Of two box kwamis of one kind for the same box and owner, the older one (then the
        // smaller UUID) survives.
        if (hasPreferredDuplicate(level, entity, pos, data, mapping)) {
            closeFoodChestIfNeeded(level, data);
            entity.m_146870_();
            return true;
        }

        updateBoxOuting(level, entity, pos, mapping);
        return true;
    }

    /**
     * A kwagatama command: brings the player's out-of-box kwami and miraculous back into their
     * return box. Each failure is reported to the player, in this order: unknown or unsupported
     * kind, haywire, transformed player, no box, full slot, missing miraculous, no kwami out.
     * Success starts a return flight, or for a far-away player an instant return.
     */
    public static void returnMiraculousFromKwagatama(ServerPlayer player, ResourceLocation rawKwamiType) {
        ResourceLocation kwamiType = KwamiBond.normalizeKwamiType(rawKwamiType);
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.unknown_kwami"));
            return;
        }
        if (!mapping.boxCompatible()) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.unsupported_box"));
            return;
        }
        // A haywire block returns at once, as isHaywireTravelBlocked has already told the player.
        // Every other failure below tells the player why.
        if (isHaywireTravelBlocked(player, mapping)) {
            return;
        }
        if (isPlayerTransformed(player)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.transformed"));
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockPos pos = findReturnBox(level, player).orElse(null);
        if (pos == null) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_box"));
            return;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        // canInsertReturnItem needs the kind's return slot to be empty, so a box with that slot
        // filled counts as full even when other slots are free.
        if (!(blockEntity instanceof Container container) || !canInsertReturnItem(container, mapping)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.box_full"));
            return;
        }
        // A player without the miraculous may have had it taken. An online player holding a stack
        // tagged to them gets a barrier pulse and both sides are told. Otherwise the message says
        // whether it is already in the box or simply missing.
        if (!hasMatchingMiraculous(player, mapping)) {
            ServerPlayer carrier = findHolderOfOwnedMiraculous(player, mapping);
            if (carrier != null) {
                spawnStolenMiraculousBarrier(carrier, findStolenCarrierKwami(level, player, carrier, mapping));
                player.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.stolen_protected",
                        carrier.m_36316_().getName()));
                carrier.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.stolen_barrier",
                        player.m_36316_().getName()));
                return;
            }
            if (boxContainsKwami(blockEntity, mapping)) {
                player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.already_in_box"));
                return;
            }
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_miraculous"));
            return;
        }
        LivingEntity kwami = findExistingReturningKwami(level, player, mapping);
        if (kwami == null) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_kwami_out"));
            return;
        }
        // 16384 is 128 squared: a player more than 128 blocks from the box centre gets an instant
        // return. If that fails, the flight below is tried anyway.
        if (shouldReturnDirectly(player, pos)) {
            if (directReturnMiraculousToBox(level, player, kwami, pos, mapping)) {
                player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.return_started"));
                return;
            }
        }
        // The flight starts empty; the kwami first flies to the player and takes the miraculous
        // off them (see updateMiraculousReturnPickup).
        if (!startReturningKwamiFromPlayer(level, player, kwami, pos, mapping)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.failed"));
            return;
        }

        player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.return_started"));
    }

    /**
     * Public entry that sends the kind's miraculous from the owner's box to an online recipient,
     * who may be the owner.
     */
    public static void deliverMiraculousToPlayer(ServerPlayer owner, ResourceLocation kwamiType, ServerPlayer recipient) {
        dispatchMiraculousFromBox(owner, kwamiType, recipient);
    }

    public static void sendMiraculousToPlayer(ServerPlayer owner, ResourceLocation kwamiType, String playerName) {
        // A null or all-blank name is rejected before any lookup, and surrounding spaces are
        // removed before the lookup.
        String trimmedName = playerName == null ? "" : playerName.trim();
        if (trimmedName.isBlank()) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.target_blank"));
            return;
        }

        // Only an online player with this trimmed name, matched ignoring case, is found.
        ServerPlayer recipient = owner.m_20194_().m_6846_().m_11255_(trimmedName);
        if (recipient == null) {
            owner.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.target_missing", trimmedName));
            return;
        }

        dispatchMiraculousFromBox(owner, kwamiType, recipient);
    }

    /**
     * Calls the kind's kwami to a player who already holds the miraculous. A recall started here
     * needs the player to keep a matching miraculous, or updateKwamiRecall drops it.
     */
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

    /**
     * A self-delivery gets a single message; otherwise both owner and recipient are told, each
     * with the other's name.
     */
    private static void sendDeliveryStartedMessages(ServerPlayer owner, ServerPlayer recipient) {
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

    /**
     * Returns true after telling the player when the kind is haywire for them; callers then stop
     * without any further message.
     */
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

    /**
     * Display name for the haywire message; kinds outside the list read "This Kwami".
     */
    private static String kwamiDisplayName(KwamiMapping mapping) {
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

    /**
     * Sends the kind's miraculous out of the owner's box with a kwami courier. Checks run in
     * order: kind, haywire, a self-recall shortcut, box compatibility, transformed recipient,
     * recipient in the owner's level, owned box. A box without the active miraculous falls back to
     * recovering a dropped owned one, then to a stolen-holder barrier, and otherwise reports it
     * missing.
     */
    private static void dispatchMiraculousFromBox(ServerPlayer owner, ResourceLocation kwamiType, ServerPlayer recipient) {
        kwamiType = KwamiBond.normalizeKwamiType(kwamiType);
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.unknown_kwami"));
            return;
        }

        if (isHaywireTravelBlocked(owner, mapping)) {
            return;
        }

        // The owner already carries the miraculous, so the Kwami is called back instead of sent from the box.
        if (owner.equals(recipient) && hasMatchingMiraculous(owner, mapping)) {
            recallKwamiToPlayer(owner, mapping);
            return;
        }

        // Non-box kinds are rejected only after the recall shortcut, so a holder can still recall
        // such a kwami to themselves.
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
        // Recipients in another level are refused, since couriers fly only within one ServerLevel.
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
        if (blockEntity == null || !claimOrCheckOwner(blockEntity, owner.m_20148_())) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_box"));
            return;
        }

        if (!boxContainsKwami(blockEntity, mapping)) {
            // A dropped stack tagged to the owner, near any same-level player, is fetched by a
            // courier and taken to the recipient instead of one from the box.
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

        // takeActiveMiraculousFromBox removes one active stack from the box and stamps an identity
        // on it.
        ItemStack miraculous = takeActiveMiraculousFromBox(level, boxPos, mapping);
        if (miraculous.m_41619_()) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.box_call.missing_miraculous"));
            return;
        }

        if (!startDeliveringKwami(level, owner, recipient, boxPos, mapping, miraculous)) {
            // On failure the taken stack goes back into its return slot before the owner is told.
            insertReturnItem(level, boxPos, mapping, miraculous);
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.delivery_failed"));
            return;
        }

        sendDeliveryStartedMessages(owner, recipient);
    }

    /**
     * True for box kwamis whose box owner UUID equals the player's.
     */
    public static boolean isOwnedBoxKwami(LivingEntity kwami, ServerPlayer player) {
        CompoundTag data = kwami.getPersistentData();
        return data.m_128471_(ENTITY_BOX_FLAG_KEY)
                && data.m_128403_(ENTITY_BOX_OWNER_KEY)
                && data.m_128342_(ENTITY_BOX_OWNER_KEY).equals(player.m_20148_());
    }

    /**
     * Any of the three courier flags or the box flag makes a kwami busy; hasActiveCourierJob below
     * leaves out the box flag.
     */
    public static boolean isBusyKwami(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        return data.m_128471_(ENTITY_RETURN_FLAG_KEY)
                || data.m_128471_(ENTITY_DELIVERY_FLAG_KEY)
                || data.m_128471_(ENTITY_RECALL_FLAG_KEY)
                || data.m_128471_(ENTITY_BOX_FLAG_KEY);
    }

    public static boolean hasActiveCourierJob(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        return data.m_128471_(ENTITY_RETURN_FLAG_KEY)
                || data.m_128471_(ENTITY_DELIVERY_FLAG_KEY)
                || data.m_128471_(ENTITY_RECALL_FLAG_KEY);
    }

    /**
     * Hands a courier's carried miraculous to an intercepting player, as a single wearable built
     * with the interceptor's camo. If the box owner is online in this level, the stack gets the
     * owner's tag when it has none, and the interceptor caches them as the stolen owner unless
     * they are the same player. The kwami then drops every courier key and turns back to normal
     * physics.
     */
    public static ItemStack takeInterceptedCourierMiraculous(LivingEntity kwami, ServerPlayer interceptor) {
        if (kwami == null || interceptor == null || !hasActiveCourierJob(kwami)) {
            return ItemStack.f_41583_;
        }

        CompoundTag data = kwami.getPersistentData();
        ItemStack carried = getReturnItem(data);
        if (carried.m_41619_()) {
            return ItemStack.f_41583_;
        }

        carried.m_41764_(1);

        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_(ENTITY_KWAMI_TYPE_KEY));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping != null) {
            // curioStack keeps the carried tag and its identity but may change the item to the
            // wearable variant.
            carried = mapping.curioStack(carried, interceptor);
        }

        if (data.m_128403_(ENTITY_BOX_OWNER_KEY)
                && kwami.m_9236_() instanceof ServerLevel level
                && mapping != null
                && level.m_46003_(data.m_128342_(ENTITY_BOX_OWNER_KEY)) instanceof ServerPlayer owner) {
            KwamiBondOwnership.Owner bondOwner = new KwamiBondOwnership.Owner(owner.m_20148_(), owner.m_36316_().getName());
            writeBondOwnerIfMissing(carried, bondOwner, mapping);
            if (!owner.m_20148_().equals(interceptor.m_20148_())) {
                rememberCachedStolenOwner(interceptor, mapping, bondOwner);
            }
        }

        carried.m_41764_(1);
        clearInterceptedCourierState(kwami);
        return carried;
    }

    /**
     * True when a box kwami should no longer be held: the kind cannot use a box, the kwami is in
     * another dimension, the box is gone or lacks the active miraculous, or an older twin exists.
     * Non-box kwamis return false. The box chunk is requested first so the block reads below
     * reflect it.
     */
    public static boolean boxStateInvalidatesFrozenKwami(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        if (!data.m_128471_(ENTITY_BOX_FLAG_KEY) || !(kwami.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_(ENTITY_KWAMI_TYPE_KEY));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        BlockPos boxPos = getBoxPos(data);
        if (mapping == null || !mapping.boxCompatible()) {
            return true;
        }

        ensureChunkLoaded(level, boxPos);
        return !level.m_46472_().m_135782_().toString().equals(data.m_128461_(ENTITY_BOX_DIM_KEY))
                || !isMiracleBoxBlock(level.m_8055_(boxPos))
                || !boxContainsKwami(level.m_7702_(boxPos), mapping)
                || hasPreferredDuplicate(level, kwami, boxPos, data, mapping);
    }

    /**
     * True when the holder has a matching stack in the inventory or in curios; unknown kinds give
     * false.
     */
    public static boolean playerHasMatchingMiraculous(ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null && hasMatchingMiraculous(holder, mapping);
    }

    /**
     * Curios only, so a stack merely carried in the inventory does not count as worn.
     */
    public static boolean playerIsWearingMatchingMiraculous(ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null && hasMatchingMiraculousInCurios(holder, mapping);
    }

    /**
     * Returns the first online player, in the server list's order, who carries a matching
     * miraculous; that may be the requester.
     */
    public static ServerPlayer findOnlineMiraculousHolder(ServerPlayer requester, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return null;
        }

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

    /**
     * Starts a recall only when the holder is not haywire for the kind, is in the kwami's level
     * and carries a matching miraculous; that recall keeps requiring the miraculous.
     */
    public static boolean recallKwamiToMiraculousHolder(LivingEntity kwami, ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null
                && !KwamiHaywireEvents.isActiveFor(holder, mapping.kwamiType())
                && kwami.m_9236_() == holder.m_284548_()
                && hasMatchingMiraculous(holder, mapping)
                && startRecallingKwami(holder.m_284548_(), holder, kwami, mapping);
    }

    /**
     * Like the method above but without the miraculous requirement: the recall is marked to
     * continue even if the player carries none.
     */
    public static boolean recallKwamiToPlayer(LivingEntity kwami, ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null
                && !KwamiHaywireEvents.isActiveFor(holder, mapping.kwamiType())
                && kwami.m_9236_() == holder.m_284548_()
                && startRecallingKwami(holder.m_284548_(), holder, kwami, mapping, false);
    }

    /**
     * Finishes any job at once by snapping the kwami to the holder as their companion; false only
     * for an unknown kind or a kwami in another level.
     */
    public static boolean attachKwamiToMiraculousHolder(
            LivingEntity kwami,
            ServerPlayer holder,
            ResourceLocation kwamiType,
            boolean markEquippedVariables
    ) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null || kwami.m_9236_() != holder.m_284548_()) {
            return false;
        }

        finishDeliveryAtPlayer(holder.m_284548_(), kwami, holder, mapping, markEquippedVariables);
        return true;
    }

    /**
     * After a player picks up a miraculous, finds the kwami tied to it (the tagged owner's known
     * kwami, else the nearest fitting one near the holder, then near the owner) and attaches it to
     * the holder. Any owner tag is copied onto the kwami, and the holder caches a different owner
     * as stolen. The holder's equipped flags are left unchanged.
     */
    public static void attachPickedUpMiraculousToHolder(ServerPlayer holder, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        KwamiMapping mapping = getMappingForMiraculous(stack);
        if (mapping == null) {
            return;
        }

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

        taggedOwner.ifPresent(owner -> {
            writeBondOwner(kwami.getPersistentData(), owner, mapping);
            if (!owner.ownerId().equals(holder.m_20148_())) {
                rememberCachedStolenOwner(holder, mapping, owner);
            }
        });
        restoreBondSnapshot(holder, kwami, mapping, stack.m_41783_());
        finishDeliveryAtPlayer(holder.m_284548_(), kwami, holder, mapping, false);
    }

    /**
     * Uses an 8-block radius around the kwami, first checking the given container for a matching
     * stack.
     */
    public static boolean tryReturnLooseMiraculousWithKwami(
            ServerPlayer owner,
            LivingEntity kwami,
            Container sourceContainer,
            ResourceLocation kwamiType
    ) {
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
     * Finds an owner tag that blocks this player from bonding with the kind. The kwami's own data
     * is checked first, then the player's matching stacks, then their return box; nearby kwamis
     * are scanned only when no kwami was given. Each source passes only owners for whom
     * ownerBlocksPlayer is true.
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

    /**
     * Checks the holder's stacks, then the cached stolen owner, then nearby kwamis; the final
     * filter drops a cached owner who no longer blocks the holder.
     */
    public static Optional<KwamiBondOwnership.Owner> findKnownStolenOwner(ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return Optional.empty();
        }

        return findBlockingOwnerOnMatchingMiraculouses(holder, mapping)
                .or(() -> readCachedStolenOwner(holder, mapping))
                .or(() -> findBlockingOwnerOnNearbyKwamis(holder, mapping))
                .filter(owner -> ownerBlocksPlayer(holder, mapping.kwamiType(), owner));
    }

    /**
     * Writes the player as bond owner, with their snapshot and an identity, onto the kwami and
     * onto every matching stack in their inventory, curios and return box. Stacks already tagged
     * to someone else are overwritten too.
     */
    public static void claimBondOwnership(ServerPlayer player, ResourceLocation kwamiType, LivingEntity kwami) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return;
        }

        if (kwami != null) {
            writeBondOwner(kwami.getPersistentData(), player, mapping);
            kwami.f_19864_ = true;
        }
        updateMatchingMiraculouses(player, mapping, stack -> writeBondOwner(stack, player, mapping));
        updateMatchingMiraculousesInReturnBox(player, mapping, stack -> writeBondOwner(stack, player, mapping));
    }

    /**
     * Removes the bond-owner tag only where it names this player, on their stacks, return-box
     * stacks and nearby kwamis; those kwamis also lose vanilla ownership when it is this player's.
     */
    public static void releaseBondOwnership(ServerPlayer player, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return;
        }

        updateMatchingMiraculouses(player, mapping, stack -> clearBondOwner(stack, player, mapping));
        updateMatchingMiraculousesInReturnBox(player, mapping, stack -> clearBondOwner(stack, player, mapping));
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

    /**
     * Turns a miraculous in either hand into the kind's active item. Hands are tried main then
     * off, and the first hand with a mapped stack is used. One item is consumed: the active stack
     * replaces a stack that runs out, or is otherwise given back. Transformed players are refused,
     * and an already active stack only clears the equipped flags.
     */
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
        if (mapping.matchesActive(source)) {
            clearEquippedMiraculousVariables(player, mapping.kwamiType());
            player.m_213846_(Component.m_237115_("message.kwami_plus.hidden_recovery.already_active"));
            return;
        }

        ItemStack active = mapping.activeBoxStack(source);
        // Restores the bond from a snapshot the source carried for this player, if it is higher
        // than the current bond.
        restoreBondSnapshot(player, null, mapping, active.m_41783_());
        Optional<KwamiBondOwnership.Owner> activeOwner = KwamiBondOwnership.read(active.m_41783_(), mapping.kwamiType());
        boolean playerHasBond = player.getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .isPresent();
        // The player is written as owner only when bonded and the stack is unowned or already
        // theirs, so a stolen stack keeps its original owner.
        if (playerHasBond && (activeOwner.isEmpty() || activeOwner.get().ownerId().equals(player.m_20148_()))) {
            writeBondOwner(active.m_41784_(), player, mapping);
        }
        // Companion kwamis of the player for this kind within 192 blocks horizontally and 128
        // vertically, and their known bond kwami, are ended so none of them lingers when the kind
        // moves to the new active stack.
        discardStaleMissingKwami(player.m_284548_(), player, mapping);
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

    /**
     * Puts a copy of one item into the first empty curio slot that accepts it and updates the
     * player's equipped flags and camo from it. The passed stack is not shrunk, so callers remove
     * the source themselves. Unknown kinds, empty stacks and non-matching items return false.
     */
    public static boolean equipMiraculousInCurios(ServerPlayer player, ResourceLocation kwamiType, ItemStack stack) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null || stack.m_41619_() || !mapping.matches(stack)) {
            return false;
        }

        ItemStack toEquip = stack.m_41777_();
        toEquip.m_41764_(1);
        if (!insertMiraculousIntoCurios(player, mapping, toEquip)) {
            return false;
        }

        markEquippedMiraculousVariables(player, mapping.kwamiType(), toEquip);
        player.f_36096_.m_38946_();
        return true;
    }

    // Squared distance at which the kwami counts as having reached the player.
    private static final double PICKUP_REACH_SQR = 1.35D;
    /**
     * 4800 ticks is 4 minutes at 20 ticks per second, counted from BeldeBexSpawnTime. Every
     * courier phase gives up or finishes once this much time has passed.
     */
    private static final long COURIER_MAX_TRAVEL_TICKS = 4800L;
    /**
     * 128 squared; shouldReturnDirectly compares the player's squared distance to the box centre
     * against it. Couriers fly at up to 0.68 blocks per tick.
     */
    private static final double COURIER_MAX_TRAVEL_DISTANCE_SQR = 16384.0D;
    private static final double COURIER_FLIGHT_SPEED = 0.68D;
    private static final String RETRIEVE_MIRACULOUS = "BeldeBexRetrieveMiraculous";
    /**
     * Names handed to the kwami's own setAnimation method; "empty" is played as a kwami reaches
     * its box or is sent back.
     */
    private static final String KWAMI_EMPTY_ANIM = "empty";
    private static final String KWAMI_FLY_ANIM = "fly";

    /**
     * Per-call step of a return flight. An empty courier with a pickup target is handed to the
     * pickup stage. A courier carrying a stack flies to a point 1.15 above the box base. It
     * finishes on reaching the box mouth or after 4800 ticks from its start time. A timed-out
     * courier also finishes, so the stack reaches the box wherever the kwami is.
     */
    private static void updateMiraculousReturn(LivingEntity kwami, CompoundTag data) {
        if (!(kwami.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ItemStack stack = getReturnItem(data);
        setDisplayedHeldItem(kwami, stack);

        BlockPos boxPos = getBoxPos(data);
        if (stack.m_41619_() && data.m_128403_(ENTITY_RETURN_PICKUP_TARGET_KEY)) {
            updateMiraculousReturnPickup(level, kwami, data);
            return;
        }
        // The box chunk is requested before the block check, so a box in a chunk that is not yet
        // loaded is not mistaken for a missing one.
        ensureChunkLoaded(level, boxPos);
        if (stack.m_41619_()
                || !level.m_46472_().m_135782_().toString().equals(data.m_128461_(ENTITY_BOX_DIM_KEY))
                || !isMiracleBoxBlock(level.m_8055_(boxPos))) {
            // With nothing carried, or the box gone or in another dimension, the stack (if any) is
            // dropped at the kwami and the kwami ends.
            dropReturnItem(kwami, stack);
            kwami.m_146870_();
            return;
        }

        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        Vec3 target = boxReturnTarget(boxPos);
        boolean arrived = isAtBoxReturnMouth(kwami, boxPos);
        boolean timedOut = gameTime - data.m_128454_(ENTITY_SPAWN_TIME_KEY) >= COURIER_MAX_TRAVEL_TICKS;

        if (!arrived && !timedOut) {
            moveTowardCourier(kwami, target, COURIER_FLIGHT_SPEED);
            setAnimation(kwami, KWAMI_FLY_ANIM);
            return;
        }

        finishMiraculousReturnAtBox(level, kwami, data, boxPos, stack);
    }

    /**
     * Converts the carried stack to the kind's active box item and inserts it into the kind's
     * return slot. If the slot is already filled, the original carried stack is dropped at the
     * kwami instead. Either way the kwami ends.
     */
    private static void finishMiraculousReturnAtBox(ServerLevel level, LivingEntity kwami, CompoundTag data, BlockPos boxPos, ItemStack stack) {
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_(ENTITY_KWAMI_TYPE_KEY));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null || !mapping.boxCompatible()) {
            dropReturnItem(kwami, stack);
            kwami.m_146870_();
            return;
        }

        ensureChunkLoaded(level, boxPos);
        ItemStack boxStack = mapping.activeBoxStack(stack);
        // The kwami's identity and snapshot are copied over the stack's, so the box stack keeps
        // the identity the kwami carried.
        copyBondSnapshot(data, boxStack.m_41784_());
        triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
        if (!insertReturnItem(level, boxPos, mapping, boxStack)) {
            dropReturnItem(kwami, stack);
        }
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, KWAMI_EMPTY_ANIM);
        kwami.m_146870_();
    }

    /**
     * True for a player more than 128 blocks from the centre of the box block.
     */
    private static boolean shouldReturnDirectly(ServerPlayer player, BlockPos boxPos) {
        return player.m_20238_(Vec3.m_82512_(boxPos)) > COURIER_MAX_TRAVEL_DISTANCE_SQR;
    }

    /**
     * Instant return without a flight. One matching stack is taken from the player, curios first,
     * then tagged and converted to the active item, and put in the return slot. The kwami is
     * ended. If the insert fails, the taken stack is given back and false lets the caller try a
     * flight.
     */
    private static boolean directReturnMiraculousToBox(ServerLevel level, ServerPlayer player, LivingEntity kwami, BlockPos boxPos, KwamiMapping mapping) {
        ensureChunkLoaded(level, boxPos);
        BlockEntity blockEntity = level.m_7702_(boxPos);
        if (!(blockEntity instanceof Container container) || !canInsertReturnItem(container, mapping)) {
            return false;
        }

        ItemStack miraculous = takeMiraculousFromPlayer(player, mapping);
        if (miraculous.m_41619_()) {
            return false;
        }
        writeBondOwner(miraculous.m_41784_(), player, mapping);
        ItemStack boxStack = mapping.activeBoxStack(miraculous);
        writeBondOwner(boxStack.m_41784_(), player, mapping);
        if (!insertReturnItem(level, boxPos, mapping, boxStack)) {
            giveBackMiraculous(player, miraculous);
            return false;
        }
        clearEquippedMiraculousVariables(player, mapping.kwamiType());
        closeFoodChestIfNeeded(level, kwami.getPersistentData());
        triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, KWAMI_EMPTY_ANIM);
        kwami.m_146870_();
        return true;
    }

    /**
     * First leg of an empty return: fly to the player, take one matching miraculous off them and
     * store it as carried, then go on in the same call with the box leg. The job stops, leaving
     * the kwami free, if the box or player becomes invalid, the player transforms or 4800 ticks
     * pass.
     */
    private static void updateMiraculousReturnPickup(ServerLevel level, LivingEntity kwami, CompoundTag data) {
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_(ENTITY_KWAMI_TYPE_KEY));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        BlockPos boxPos = getBoxPos(data);
        if (mapping == null
                || !level.m_46472_().m_135782_().toString().equals(data.m_128461_(ENTITY_BOX_DIM_KEY))
                || !isMiracleBoxBlock(level.m_8055_(boxPos))
                || !(level.m_46003_(data.m_128342_(ENTITY_RETURN_PICKUP_TARGET_KEY)) instanceof ServerPlayer target)
                || target.m_284548_() != level
                || isPlayerTransformed(target)) {
            stopEmptyReturn(kwami, data);
            return;
        }

        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        boolean timedOut = gameTime - data.m_128454_(ENTITY_SPAWN_TIME_KEY) >= COURIER_MAX_TRAVEL_TICKS;
        if (timedOut) {
            stopEmptyReturn(kwami, data);
            return;
        }

        Vec3 targetPos = target.m_20182_().m_82520_(0.0D, target.m_20192_() * 0.7D, 0.0D);
        // 1.35 is squared, so the kwami takes the stack within about 1.16 blocks of the aim point,
        // which sits above the player's feet at 0.7 of their m_20192_ value.
        if (kwami.m_20182_().m_82557_(targetPos) > PICKUP_REACH_SQR) {
            moveTowardCourier(kwami, targetPos, COURIER_FLIGHT_SPEED);
            setAnimation(kwami, KWAMI_FLY_ANIM);
            return;
        }

        ItemStack miraculous = takeMiraculousFromPlayer(target, mapping);
        // If nothing could be taken but the player still holds a match, the kwami joins them as a
        // companion instead of returning empty.
        if (miraculous.m_41619_()) {
            if (hasMatchingMiraculous(target, mapping)) {
                finishDeliveryAtPlayer(level, kwami, target, mapping);
                return;
            }
            stopEmptyReturn(kwami, data);
            return;
        }

        ItemStack carried = miraculous.m_41777_();
        carried.m_41764_(1);
        CompoundTag itemTag = new CompoundTag();
        carried.m_41739_(itemTag);
        data.m_128365_(ENTITY_RETURN_ITEM_KEY, itemTag);
        data.m_128473_(ENTITY_RETURN_PICKUP_TARGET_KEY);
        data.m_128473_(ENTITY_CARRIER_OWNER_KEY);
        clearEquippedMiraculousVariables(target, mapping.kwamiType());
        setDisplayedHeldItem(kwami, carried);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.55F, 1.25F);
        // Calling the box leg at once starts the return flight in the same call as the pickup.
        updateMiraculousReturn(kwami, data);
    }

    /**
     * Cancels an empty return without ending the kwami. The return flag and pickup target go, the
     * carrier key was already removed when the return started, so updateCarrierCompanion will not
     * claim the kwami.
     */
    private static void stopEmptyReturn(LivingEntity kwami, CompoundTag data) {
        data.m_128379_(ENTITY_RETURN_FLAG_KEY, false);
        data.m_128473_(ENTITY_RETURN_PICKUP_TARGET_KEY);
        clearCourierMovementMemory(data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
        }
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
    }

    /**
     * Per-call step of a delivery. It has two legs: while nothing is carried but a dropped item id
     * is set, the courier fetches that item first; it then flies to the recipient. An invalid
     * kind, dimension or box drops any stack and ends the kwami. A missing, absent, other-level or
     * transformed recipient sends the stack back to the box instead.
     */
    private static void updateMiraculousDelivery(LivingEntity kwami, CompoundTag data) {
        if (!(kwami.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ItemStack stack = getReturnItem(data);
        setDisplayedHeldItem(kwami, stack);

        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_(ENTITY_KWAMI_TYPE_KEY));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        BlockPos boxPos = getBoxPos(data);
        boolean recoveringDroppedMiraculous = stack.m_41619_() && data.m_128403_(ENTITY_DROPPED_MIRACULOUS_KEY);
        if ((!recoveringDroppedMiraculous && stack.m_41619_())
                || mapping == null
                || !mapping.boxCompatible()
                || !level.m_46472_().m_135782_().toString().equals(data.m_128461_(ENTITY_BOX_DIM_KEY))
                || !isMiracleBoxBlock(level.m_8055_(boxPos))) {
            dropReturnItem(kwami, stack);
            kwami.m_146870_();
            return;
        }

        if (!data.m_128403_(ENTITY_DELIVERY_TARGET_KEY)) {
            abortDeliveryToBox(level, kwami, boxPos, mapping, stack);
            return;
        }

        if (!(level.m_46003_(data.m_128342_(ENTITY_DELIVERY_TARGET_KEY)) instanceof ServerPlayer target) || target.m_284548_() != level) {
            abortDeliveryToBox(level, kwami, boxPos, mapping, stack);
            return;
        }
        if (isPlayerTransformed(target)) {
            abortDeliveryToBox(level, kwami, boxPos, mapping, stack);
            return;
        }
        if (stack.m_41619_() && data.m_128403_(ENTITY_DROPPED_MIRACULOUS_KEY)) {
            updateDroppedMiraculousRecovery(level, kwami, data, target, mapping);
            return;
        }

        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        Vec3 targetPos = target.m_20182_().m_82520_(0.0D, target.m_20192_() * 0.7D, 0.0D);
        boolean arrived = kwami.m_20182_().m_82557_(targetPos) <= PICKUP_REACH_SQR;
        boolean timedOut = gameTime - data.m_128454_(ENTITY_SPAWN_TIME_KEY) >= COURIER_MAX_TRAVEL_TICKS;

        // Arrival is checked before the timeout, so a courier reaching the recipient on the last
        // tick still delivers.
        if (arrived) {
            // The carried stack becomes the wearable matching the recipient's camo. If no curio
            // slot takes it, it goes to the inventory or is dropped, and the player is told.
            ItemStack wearable = mapping.curioStack(stack, target);
            // Copying the stack's snapshot into the kwami's data lets finishDeliveryAtPlayer
            // restore the bond from the kwami as well.
            copyBondSnapshot(stack.m_41783_(), data);
            restoreBondSnapshot(target, kwami, mapping, stack.m_41783_());
            if (!equipMiraculousInCurios(target, mapping.kwamiType(), wearable)) {
                giveBackMiraculous(target, wearable);
                target.m_213846_(Component.m_237115_("message.kwami_plus.retrieve.no_curio_slot"));
            } else {
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11675_, SoundSource.PLAYERS, 0.6F, 1.2F);
            }
            finishDeliveryAtPlayer(level, kwami, target, mapping);
            return;
        }

        if (timedOut) {
            abortDeliveryToBox(level, kwami, boxPos, mapping, stack);
            return;
        }

        moveTowardCourier(kwami, targetPos, COURIER_FLIGHT_SPEED);
        setAnimation(kwami, KWAMI_FLY_ANIM);
    }

    /**
     * Per-call step of a recall. The kwami flies to the target's upper body until within about
     * 1.16 blocks, or until 4800 ticks pass (except for death recovery), then becomes the target's
     * companion. Without a kind or target, or with an invalid target, the recall keys are dropped
     * and the kwami is left where it is; death recovery instead waits in place.
     */
    private static void updateKwamiRecall(LivingEntity kwami, CompoundTag data) {
        if (!(kwami.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_(ENTITY_KWAMI_TYPE_KEY));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        boolean deathRecovery = data.m_128471_(ENTITY_DEATH_RECOVERY_KEY);
        if (mapping == null || !data.m_128403_(ENTITY_DELIVERY_TARGET_KEY)) {
            data.m_128473_(ENTITY_RECALL_FLAG_KEY);
            data.m_128473_(ENTITY_RECALL_WITHOUT_MIRACULOUS_KEY);
            data.m_128473_(ENTITY_DEATH_RECOVERY_KEY);
            return;
        }

        if (!(level.m_46003_(data.m_128342_(ENTITY_DELIVERY_TARGET_KEY)) instanceof ServerPlayer target)
                || target.m_284548_() != level
                || !target.m_6084_()) {
            if (deathRecovery) {
                holdDeathRecoveryKwami(kwami, data);
                return;
            }
            data.m_128473_(ENTITY_RECALL_FLAG_KEY);
            data.m_128473_(ENTITY_RECALL_WITHOUT_MIRACULOUS_KEY);
            data.m_128473_(ENTITY_DEATH_RECOVERY_KEY);
            return;
        }
        boolean hasMatchingMiraculous = hasMatchingMiraculous(target, mapping);
        // BeldeBexRecallWithoutMiraculous is the only way to recall a kwami to a player who lacks
        // a matching miraculous.
        if (!data.m_128471_(ENTITY_RECALL_WITHOUT_MIRACULOUS_KEY) && !hasMatchingMiraculous) {
            data.m_128473_(ENTITY_RECALL_FLAG_KEY);
            data.m_128473_(ENTITY_RECALL_WITHOUT_MIRACULOUS_KEY);
            data.m_128473_(ENTITY_DEATH_RECOVERY_KEY);
            return;
        }

        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21573_().m_26573_();
            mob.m_21530_();
        }

        Vec3 targetPos = target.m_20182_().m_82520_(0.0D, target.m_20192_() * 0.7D, 0.0D);
        boolean arrived = kwami.m_20182_().m_82557_(targetPos) <= PICKUP_REACH_SQR;
        boolean timedOut = level.m_46467_() - data.m_128454_(ENTITY_SPAWN_TIME_KEY) >= COURIER_MAX_TRAVEL_TICKS;
        if (arrived || (!deathRecovery && timedOut)) {
            // The matching-miraculous result decides whether the player's equipped flags are set,
            // so a recall without a miraculous does not mark one as worn.
            finishDeliveryAtPlayer(level, kwami, target, mapping, hasMatchingMiraculous);
            return;
        }

        moveTowardCourier(kwami, targetPos, COURIER_FLIGHT_SPEED);
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
    }

    /**
     * Keeps a death-recovery kwami hovering: velocity is cut to 35% each call and navigation is
     * stopped until the target player is back.
     */
    private static void holdDeathRecoveryKwami(LivingEntity kwami, CompoundTag data) {
        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        kwami.m_20256_(kwami.m_20184_().m_82490_(0.35D));
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }
        clearCourierMovementMemory(data);
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
    }

    /**
     * Dropped-item leg of a delivery. The courier flies to the item entity and takes one item from
     * it; the entity is ended when its stack runs out. The taken item is stored as carried, and
     * the delivery step runs again at once toward the recipient. A vanished or changed item, or a
     * timeout, sends the empty courier back through abortDeliveryToBox, which only ends it.
     */
    private static void updateDroppedMiraculousRecovery(ServerLevel level, LivingEntity kwami, CompoundTag data, ServerPlayer target, KwamiMapping mapping) {
        Entity entity = level.m_8791_(data.m_128342_(ENTITY_DROPPED_MIRACULOUS_KEY));
        if (!(entity instanceof ItemEntity itemEntity)
                || !itemEntity.m_6084_()
                || itemEntity.m_32055_().m_41619_()
                || !mapping.matches(itemEntity.m_32055_())) {
            abortDeliveryToBox(level, kwami, getBoxPos(data), mapping, ItemStack.f_41583_);
            return;
        }

        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        Vec3 itemTarget = droppedMiraculousPickupTarget(itemEntity);
        boolean arrived = canReachDroppedMiraculous(kwami, itemEntity, itemTarget);
        long gameTime = level.m_46467_();
        boolean timedOut = gameTime - data.m_128454_(ENTITY_SPAWN_TIME_KEY) >= COURIER_MAX_TRAVEL_TICKS;
        // Unlike the recipient leg, the timeout is checked before reaching, so an expired courier
        // never picks the item up.
        if (timedOut) {
            abortDeliveryToBox(level, kwami, getBoxPos(data), mapping, ItemStack.f_41583_);
            return;
        }

        if (!arrived) {
            moveTowardCourier(kwami, itemTarget, COURIER_FLIGHT_SPEED);
            setAnimation(kwami, KWAMI_FLY_ANIM);
            return;
        }

        ItemStack stack = itemEntity.m_32055_();
        ItemStack carried = stack.m_41777_();
        carried.m_41764_(1);
        stack.m_41774_(1);
        if (stack.m_41619_()) {
            itemEntity.m_146870_();
        } else {
            itemEntity.m_32045_(stack);
        }
        kwami.m_20256_(Vec3.f_82478_);

        CompoundTag itemTag = new CompoundTag();
        carried.m_41739_(itemTag);
        data.m_128365_(ENTITY_RETURN_ITEM_KEY, itemTag);
        copyBondSnapshot(carried.m_41783_(), data);
        data.m_128473_(ENTITY_DROPPED_MIRACULOUS_KEY);
        setDisplayedHeldItem(kwami, carried);
        level.m_5594_(null, kwami.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.5F, 1.25F);
        updateMiraculousDelivery(kwami, data);
    }

    /**
     * Aims slightly above the item: half its height, at most 0.2 blocks.
     */
    private static Vec3 droppedMiraculousPickupTarget(ItemEntity itemEntity) {
        return itemEntity.m_20182_().m_82520_(0.0D, Math.min(0.2D, itemEntity.m_20206_() * 0.5D), 0.0D);
    }

    /**
     * Reached when the kwami's box grown by 1.1 meets the item's box grown by 0.35, or when within
     * 2.25 blocks horizontally and 2.5 vertically of the aim point; for example an offset of (2,
     * 1, 1) has horizontal squared 5 against 5.0625 and counts.
     */
    private static boolean canReachDroppedMiraculous(LivingEntity kwami, ItemEntity itemEntity, Vec3 target) {
        if (kwami.m_20191_().m_82400_(1.1D).m_82381_(itemEntity.m_20191_().m_82400_(0.35D))) {
            return true;
        }
        Vec3 delta = target.m_82546_(kwami.m_20182_());
        double horizontalDistanceSqr = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
        return horizontalDistanceSqr <= 2.25D * 2.25D && Math.abs(delta.f_82480_) <= 2.5D;
    }

    private static void finishDeliveryAtPlayer(ServerLevel level, LivingEntity kwami, ServerPlayer target, KwamiMapping mapping) {
        finishDeliveryAtPlayer(level, kwami, target, mapping, true);
    }

    /**
     * Ends any job by making the kwami the target's carrier companion. Every job flag, carried
     * stack, outing phase, chest and stall key is cleared. The kwami is placed just above the
     * target's head and its no-clip is taken from the companion mod's game rule. Then vanilla
     * owner, bond record, visibility and optionally the equipped flags are refreshed.
     */
    private static void finishDeliveryAtPlayer(ServerLevel level, LivingEntity kwami, ServerPlayer target, KwamiMapping mapping, boolean markEquippedVariables) {
        CompoundTag data = kwami.getPersistentData();
        data.m_128379_(ENTITY_DELIVERY_FLAG_KEY, false);
        data.m_128379_(ENTITY_RETURN_FLAG_KEY, false);
        data.m_128379_(ENTITY_BOX_FLAG_KEY, false);
        data.m_128379_(ENTITY_RECALL_FLAG_KEY, false);
        data.m_128473_(ENTITY_RECALL_WITHOUT_MIRACULOUS_KEY);
        data.m_128473_(ENTITY_DEATH_RECOVERY_KEY);
        data.m_128473_(ENTITY_RETURN_ITEM_KEY);
        data.m_128473_(RETRIEVE_MIRACULOUS);
        data.m_128473_(ENTITY_RETRIEVE_ITEM_KEY);
        data.m_128473_(ENTITY_DELIVERY_TARGET_KEY);
        data.m_128473_(ENTITY_DROPPED_MIRACULOUS_KEY);
        clearCourierMovementMemory(data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        data.m_128473_(ENTITY_PHASE_KEY);
        data.m_128473_(ENTITY_CHEST_OPEN_KEY);
        data.m_128473_(ENTITY_CHEST_X_KEY);
        data.m_128473_(ENTITY_CHEST_Y_KEY);
        data.m_128473_(ENTITY_CHEST_Z_KEY);
        data.m_128362_(ENTITY_CARRIER_OWNER_KEY, target.m_20148_());
        data.m_128359_(ENTITY_KWAMI_TYPE_KEY, mapping.kwamiType().toString());
        data.m_128473_(ENTITY_CARRIER_MISSING_SINCE_KEY);
        data.m_128473_(ENTITY_RETURN_PICKUP_TARGET_KEY);

        kwami.m_7678_(target.m_20185_(), target.m_20186_() + target.m_20192_() + 0.2D, target.m_20189_(), target.m_146908_(), 0.0F);
        kwami.f_19794_ = level.m_46469_().m_46207_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING);
        kwami.m_20242_(true);
        kwami.m_20256_(Vec3.f_82478_);
        setVanillaKwamiOwner(kwami, target);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21573_().m_26573_();
            mob.m_21530_();
        }
        // The blocking owner is read before the snapshot is restored, and
        // finishDeliveryBondAtPlayer claims ownership for the target only when no other owner
        // blocks them.
        Optional<KwamiBondOwnership.Owner> blockingOwner = findBlockingOwner(target, mapping, data);
        restoreBondSnapshot(target, kwami, mapping, data);
        target.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond -> finishDeliveryBondAtPlayer(mapping, kwami, target, blockingOwner, bond));
        if (markEquippedVariables) {
            markEquippedMiraculousVariables(target, mapping.kwamiType());
        }
        AncientKwamiControlEvents.deliverStoredStackToPlayer(kwami, target);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        NastiaTransformCompatibility.markKwamiVisible(target, mapping.kwamiType(), isSadKwamiEntity(kwami));
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
    }

        /**
         * Drives a carrier companion. It returns false when the kwami has no carrier, an unknown
         * kind, or a carrier who is offline, in another level or dead; those cases also clear the
         * link. It also returns false when the carrier's bond wants the kwami orbiting and a curio
         * miraculous is worn. Otherwise it removes duplicates, keeps the carrier's equipped flags
         * in step, enforces the boundary and orbits the carrier, returning true.
         */
        private static boolean updateCarrierCompanion(LivingEntity entity, CompoundTag data) {
            if (!data.m_128403_(ENTITY_CARRIER_OWNER_KEY))
                return false;
            if (!(entity.m_9236_() instanceof ServerLevel level))
                return false;
            ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_(ENTITY_KWAMI_TYPE_KEY));
            KwamiMapping mapping = getMappingForKwami(kwamiType);
            if (mapping == null) {
                data.m_128473_(ENTITY_CARRIER_OWNER_KEY);
                return false;
            }
            Entity ownerEntity = level.m_46003_(data.m_128342_(ENTITY_CARRIER_OWNER_KEY));
            if (!(ownerEntity instanceof ServerPlayer player) || player.m_284548_() != level || !player.m_6084_()) {
                data.m_128473_(ENTITY_CARRIER_OWNER_KEY);
                return false;
            }
            if (discardDuplicateCarrierCompanion(level, entity, data, player, mapping))
                return true;
            if (discardDuplicateMiraculousIdKwami(level, entity, mapping))
                return true;
            boolean playerHasMiraculous = hasMatchingMiraculous(player, mapping);
            boolean curioHasMiraculous = hasMatchingMiraculousInCurios(player, mapping);
            boolean transformed = isPlayerTransformed(player);
            boolean carrierIdentityActive = playerHasMiraculous || transformed;
            long now = level.m_46467_();
            if (carrierIdentityActive || transformed) {
                data.m_128473_(ENTITY_CARRIER_MISSING_SINCE_KEY);
            } else {
                // Give up on the carrier once the miraculous has been missing for a while.
                long missingSince = data.m_128454_(ENTITY_CARRIER_MISSING_SINCE_KEY);
                // Example: first seen missing at time 5000, the link is kept until 8600, 3600
                // ticks later; a recovered miraculous or a transformation clears the stamp.
                if (missingSince <= 0L) {
                    data.m_128356_(ENTITY_CARRIER_MISSING_SINCE_KEY, now);
                } else if (now - missingSince >= CARRIER_MIRACULOUS_GRACE_TICKS) {
                    data.m_128473_(ENTITY_CARRIER_OWNER_KEY);
                    data.m_128473_(ENTITY_CARRIER_MISSING_SINCE_KEY);
                    return false;
                }
            }
            // Every 5 ticks of the carrier's counter the flags are resynced: a worn curio marks
            // them, otherwise they are cleared unless the carrier is transformed.
            if ((carrierIdentityActive || transformed || data.m_128441_(ENTITY_CARRIER_MISSING_SINCE_KEY)) && player.f_19797_ % 5 == 0) {
                if (curioHasMiraculous) {
                    markEquippedMiraculousVariables(player, mapping.kwamiType());
                } else if (!transformed) {
                    clearEquippedMiraculousVariables(player, mapping.kwamiType());
                }
                NastiaTransformCompatibility.markKwamiVisible(player, mapping.kwamiType(), isSadKwamiEntity(entity));
            }
            if (curioHasMiraculous && playerWantsBondOrbit(player, mapping, entity))
                return false;
            entity.f_19794_ = level.m_46469_().m_46207_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING);
            entity.m_20242_(true);
            if (entity instanceof Mob mob) {
                mob.m_21557_(false);
                mob.m_21573_().m_26573_();
                mob.m_21530_();
            }
            // The boundary check runs before orbiting; a kwami pulled back this call skips the
            // orbit step.
            if (enforceStolenForceFieldBoundary(level, entity, player))
                return true;
            // The orbit angle advances 0.045 radians per tick, offset by 0.71 per unit of the
            // kwami's m_19879_ value so several companions spread out. The orbit point is 1.15
            // blocks out at 0.72 of the carrier's m_20192_ value, bobbing by 0.18.
            double angle = now * 0.045D + entity.m_19879_() * 0.71D;
            Vec3 target = player.m_20182_().m_82520_(Math.cos(angle) * 1.15D, player.m_20192_() * 0.72D + 0.18D * Math.sin(angle * 0.6D), Math.sin(angle) * 1.15D);
            double speed = CARRIER_COMPANION_SPEED;
            // Within 10 blocks (100 squared), KwamiAmbientBehavior may replace the orbit point and
            // speed; farther out the plain orbit at 0.28 is used.
            if (entity.m_20280_(player) <= 100.0D) {
                KwamiAmbientBehavior.AmbientTarget ambient = KwamiAmbientBehavior.target(entity, player, mapping.kwamiType(), target, CARRIER_COMPANION_SPEED);
                target = ambient.position();
                speed = ambient.maxSpeed();
            }
            KwamiNoClipSafety.keepVisible(entity, target);
            Vec3 entityPos = entity.m_20182_();
            double distanceSqr = entityPos.m_82557_(target);
            // Beyond 48 blocks the kwami is moved straight to the target with zero velocity rather
            // than flown there.
            if (distanceSqr > 48.0D * 48.0D) {
                entity.m_7678_(target.m_7096_(), target.m_7098_(), target.m_7094_(), player.m_146908_(), 0.0F);
                entity.m_20256_(Vec3.f_82478_);
            } else if (distanceSqr > CARRIER_COMPANION_TARGET_DISTANCE * CARRIER_COMPANION_TARGET_DISTANCE) {
                moveTowardCourier(entity, target, speed);
            } else {
                // Inside 2.4 blocks the kwami only drifts, its velocity cut to 65% each call.
                entity.m_20256_(entity.m_20184_().m_82490_(0.65D));
            }
            setAnimation(entity, KWAMI_FLY_ANIM);
            entity.f_19864_ = true;
            return true;
        }

        /**
         * Among same-kind companions of this carrier within 96 blocks, keeps the one
         * isPreferredCarrierCompanion ranks highest. If that is not the current kwami, the current
         * one is ended and true is returned. Otherwise every other duplicate is ended and false
         * lets the caller go on.
         */
        private static boolean discardDuplicateCarrierCompanion(ServerLevel level, LivingEntity current, CompoundTag data, ServerPlayer carrier, KwamiMapping mapping) {
            LivingEntity keeper = current;
            List<LivingEntity> duplicates = level.m_6443_(LivingEntity.class, carrier.m_20191_().m_82400_(DUPLICATE_COMPANION_SEARCH_RADIUS), candidate ->
                    candidate.m_6095_() == mapping.entityType().get() && isCarrierCompanionOf(candidate, carrier, mapping));
            for (LivingEntity duplicate : duplicates) {
                if (duplicate == current)
                    continue;
                if (isPreferredCarrierCompanion(duplicate, keeper, carrier, mapping)) {
                    keeper = duplicate;
                }
            }
            if (keeper != current) {
                setDisplayedHeldItem(current, ItemStack.f_41583_);
                data.m_128473_(ENTITY_CARRIER_OWNER_KEY);
                current.m_146870_();
                return true;
            }
            for (LivingEntity duplicate : duplicates) {
                if (duplicate == current)
                    continue;
                CompoundTag duplicateData = duplicate.getPersistentData();
                setDisplayedHeldItem(duplicate, ItemStack.f_41583_);
                duplicateData.m_128473_(ENTITY_CARRIER_OWNER_KEY);
                duplicate.m_146870_();
            }
            return false;
        }

        /**
         * Returns the same-kind companion of this carrier nearest to them within 96 blocks,
         * leaving out the given entity, or null.
         */
        private static LivingEntity findCarrierCompanionDuplicate(ServerLevel level, ServerPlayer carrier, KwamiMapping mapping, LivingEntity exclude) {
            AABB area = carrier.m_20191_().m_82400_(DUPLICATE_COMPANION_SEARCH_RADIUS);
            List<LivingEntity> kwamis = level.m_6443_(LivingEntity.class, area, candidate ->
                    candidate != exclude
                            && candidate.m_6095_() == mapping.entityType().get()
                            && isCarrierCompanionOf(candidate, carrier, mapping));
            LivingEntity closest = null;
            double closestDistance = DUPLICATE_COMPANION_SEARCH_RADIUS * DUPLICATE_COMPANION_SEARCH_RADIUS;
            for (LivingEntity kwami : kwamis) {
                double distance = carrier.m_20280_(kwami);
                if (distance < closestDistance) {
                    closest = kwami;
                    closestDistance = distance;
                }
            }
            return closest;
        }

        /**
         * A companion has a carrier UUID equal to this carrier, no courier flag, no box flag, and
         * the same type string.
         */
        private static boolean isCarrierCompanionOf(LivingEntity candidate, ServerPlayer carrier, KwamiMapping mapping) {
            CompoundTag data = candidate.getPersistentData();
            return !hasActiveCourierData(data)
                    && !data.m_128471_(ENTITY_BOX_FLAG_KEY)
                    && data.m_128403_(ENTITY_CARRIER_OWNER_KEY)
                    && data.m_128342_(ENTITY_CARRIER_OWNER_KEY).equals(carrier.m_20148_())
                    && mapping.kwamiType().toString().equals(data.m_128461_(ENTITY_KWAMI_TYPE_KEY));
        }

        /**
         * The entity recorded in the carrier's bond entry for this kind always wins.
         */
        private static boolean isPreferredCarrierCompanion(LivingEntity candidate, LivingEntity best, ServerPlayer carrier, KwamiMapping mapping) {
            UUID tamedId = carrier.getCapability(KwamiBondProvider.KWAMI_BOND)
                    .resolve()
                    .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                    .map(KwamiBond.Entry::entityId)
                    .orElse(null);
            if (tamedId != null) {
                if (candidate.m_20148_().equals(tamedId))
                    return true;
                if (best.m_20148_().equals(tamedId))
                    return false;
            }
            // Otherwise the oldest spawn wins, with the UUID as a tie-breaker.
            long candidateSpawn = candidate.getPersistentData().m_128454_(ENTITY_SPAWN_TIME_KEY);
            long bestSpawn = best.getPersistentData().m_128454_(ENTITY_SPAWN_TIME_KEY);
            if (candidateSpawn != bestSpawn)
                return candidateSpawn < bestSpawn;
            return candidate.m_20148_().compareTo(best.m_20148_()) < 0;
        }

        /**
         * True when the box owner is online in this level, alive, and their bond for this kind is
         * at least the friend threshold with follow enabled and points at this exact kwami.
         */
        private static boolean boxKwamiWantsBondOrbit(LivingEntity entity, CompoundTag data) {
            if (!(entity.m_9236_() instanceof ServerLevel level) || !data.m_128403_(ENTITY_BOX_OWNER_KEY))
                return false;
            ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_(ENTITY_KWAMI_TYPE_KEY));
            KwamiMapping mapping = getMappingForKwami(kwamiType);
            if (mapping == null)
                return false;
            Entity ownerEntity = level.m_46003_(data.m_128342_(ENTITY_BOX_OWNER_KEY));
            if (!(ownerEntity instanceof ServerPlayer owner) || owner.m_284548_() != level || !owner.m_6084_())
                return false;
            return playerWantsBondOrbit(owner, mapping, entity);
        }

        private static boolean playerWantsBondOrbit(ServerPlayer owner, KwamiMapping mapping, LivingEntity entity) {
            return owner.getCapability(KwamiBondProvider.KWAMI_BOND)
                    .resolve()
                    .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                    .filter(bond -> bond.percent() >= KwamiBond.FRIEND_THRESHOLD)
                    .filter(KwamiBond.Entry::followEnabled)
                    .filter(bond -> entity.m_20148_().equals(bond.entityId()))
                    .isPresent();
        }

        // Keeps the kwami within 7 blocks horizontally and 4 blocks above the carrier's feet.
        private static boolean enforceStolenForceFieldBoundary(ServerLevel level, LivingEntity entity, ServerPlayer carrier) {
            // Applies to every carrier companion. A kwami outside the cylinder is moved to the
            // nearest point inside along its own horizontal direction and given a 0.08 push back
            // toward the carrier. Example: 10 blocks east and 6 up becomes 7 east and 4 up with
            // velocity (-0.08, 0, 0).
            Vec3 offset = entity.m_20182_().m_82546_(carrier.m_20182_());
            double horizontalDistance = Math.sqrt(offset.m_7096_() * offset.m_7096_() + offset.m_7094_() * offset.m_7094_());
            double minY = carrier.m_20186_();
            double maxY = carrier.m_20186_() + STOLEN_FORCE_FIELD_TOP_OFFSET;
            boolean outsideHorizontal = horizontalDistance > STOLEN_FORCE_FIELD_RADIUS;
            boolean outsideVertical = entity.m_20186_() < minY || entity.m_20186_() > maxY;
            if (!outsideHorizontal && !outsideVertical)
                return false;
            Vec3 direction;
            // Straight above or below the carrier there is no horizontal direction, so one built
            // from the carrier's rotation is used.
            if (horizontalDistance <= 0.001D) {
                direction = Vec3.m_82498_(0.0F, carrier.m_146908_());
            } else {
                direction = new Vec3(offset.m_7096_() / horizontalDistance, 0.0D, offset.m_7094_() / horizontalDistance);
            }
            double safeHorizontal = Math.min(horizontalDistance, STOLEN_FORCE_FIELD_RADIUS);
            double safeY = Math.min(Math.max(entity.m_20186_(), minY), maxY);
            Vec3 safePos = carrier.m_20182_()
                    .m_82549_(direction.m_82490_(safeHorizontal))
                    .m_82520_(0.0D, safeY - carrier.m_20186_(), 0.0D);
            entity.m_7678_(safePos.m_7096_(), safePos.m_7098_(), safePos.m_7094_(), entity.m_146908_(), 0.0F);
            entity.m_20256_(direction.m_82490_(-0.08D));
            entity.m_20242_(true);
            entity.f_19794_ = true;
            setAnimation(entity, KWAMI_FLY_ANIM);
            entity.f_19864_ = true;
            return true;
        }

        /**
         * Ends a courier that cannot deliver. A carried stack goes back into the box as the active
         * item when the box still stands and the return slot is free; otherwise it is dropped at
         * the kwami. With nothing carried, as after a failed item fetch, the kwami is simply
         * ended.
         */
        private static void abortDeliveryToBox(ServerLevel level, LivingEntity entity, BlockPos boxPos, KwamiMapping mapping, ItemStack carriedItem) {
            if (!carriedItem.m_41619_() && isMiracleBoxBlock(level.m_8055_(boxPos))
                    && insertReturnItem(level, boxPos, mapping, mapping.activeBoxStack(carriedItem))) {
                triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
            } else if (!carriedItem.m_41619_()) {
                dropReturnItem(entity, carriedItem);
            }
            setDisplayedHeldItem(entity, ItemStack.f_41583_);
            setAnimation(entity, KWAMI_EMPTY_ANIM);
            entity.m_146870_();
        }

        /**
         * One scan's chance of emerging a kwami from a box. It returns early when two box kwamis
         * are already out or the 14-in-100 roll fails. Only then are candidates filtered to kinds
         * the box holds that are not already out and whose 1600-tick cooldown has passed. One
         * candidate is chosen at random and spawned.
         */
        private static void processMiracleBox(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity, ServerPlayer owner) {
            long now = level.m_46467_();
            CompoundTag boxData = blockEntity.getPersistentData();
            List<KwamiMapping> compatibleCandidates = new ArrayList<>();
            int activeBoxKwamis = countExistingBoxKwamis(level, pos, owner.m_20148_());
            // Example: one kwami already out gives freeSlots 1 and desiredEmergence 1; two out
            // gives 0 and no roll is made.
            int freeSlots = MAX_ACTIVE_BOX_KWAMIS - activeBoxKwamis;
            int desiredEmergence = Math.min(MAX_NEW_EMERGENCES_PER_SCAN, freeSlots);
            if (desiredEmergence <= 0 || level.f_46441_.m_188503_(100) >= EMERGENCE_CHANCE_PERCENT)
                return;

            for (KwamiMapping mapping : KWAMI_MAPPINGS) {
                if (!mapping.boxCompatible() || !boxContainsKwami(blockEntity, mapping) || hasExistingBoxKwami(level, pos, owner.m_20148_(), mapping))
                    continue;
                String key = LAST_EMERGENCE_KEY_PREFIX + mapping.kwamiType().m_135815_();
                long lastEmergence = boxData.m_128454_(key);
                // A stored time of 0 means the kind never emerged from this box, so it skips the
                // cooldown.
                if (lastEmergence > 0L && now - lastEmergence < EMERGENCE_COOLDOWN_TICKS)
                    continue;
                compatibleCandidates.add(mapping);
            }

            if (compatibleCandidates.isEmpty())
                return;

            // The box animates once before spawning, even if the spawn then fails.
            triggerOpeningAnimation(level, pos, state);
            for (int i = 0; i < desiredEmergence && !compatibleCandidates.isEmpty(); i++) {
                KwamiMapping chosen = compatibleCandidates.remove(level.f_46441_.m_188503_(compatibleCandidates.size()));
                if (spawnKwamiFromBox(level, pos, owner.m_20148_(), chosen, i, desiredEmergence, false)) {
                    boxData.m_128356_(LAST_EMERGENCE_KEY_PREFIX + chosen.kwamiType().m_135815_(), now);
                }
            }
            blockEntity.m_6596_();
        }

        /**
         * Creates a box kwami at the box top, fills its outing keys and adds it to the level. The
         * outing ends at now + 900 + random(0..499) (forced: 1200 + random(0..499)). The first
         * food search is allowed at now + 35 + 10 per index + random(0..15). Returns false for
         * non-box kinds, a non-living entity, a lost identity contest or a failed add.
         */
        private static boolean spawnKwamiFromBox(ServerLevel level, BlockPos pos, UUID ownerId, KwamiMapping mapping, int emergenceIndex, int emergenceCount, boolean forcedGemJob) {
            if (!mapping.boxCompatible())
                return false;
            EntityType<?> type = mapping.entityType().get();
            Entity spawned = type.m_20615_(level);
            if (!(spawned instanceof LivingEntity entity))
                return false;

            Vec3 emergence = boxTopCenter(pos);
            entity.m_7678_(emergence.m_7096_(), emergence.m_7098_(), emergence.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
            entity.m_20242_(true);
            entity.f_19794_ = false;
            if (forcedGemJob) {
                Entity found = level.m_46003_(ownerId);
                if (found instanceof ServerPlayer ownerPlayer)
                    setVanillaKwamiOwner(entity, ownerPlayer);
            }
            if (entity instanceof Mob mob)
                mob.m_21530_();

            long now = level.m_46467_();
            CompoundTag entityData = entity.getPersistentData();
            entityData.m_128379_(ENTITY_BOX_FLAG_KEY, true);
            entityData.m_128379_(ENTITY_RECALL_FLAG_KEY, false);
            entityData.m_128362_(ENTITY_BOX_OWNER_KEY, ownerId);
            entityData.m_128359_(ENTITY_BOX_DIM_KEY, level.m_46472_().m_135782_().toString());
            entityData.m_128405_(ENTITY_BOX_X_KEY, pos.m_123341_());
            entityData.m_128405_(ENTITY_BOX_Y_KEY, pos.m_123342_());
            entityData.m_128405_(ENTITY_BOX_Z_KEY, pos.m_123343_());
            entityData.m_128359_(ENTITY_KWAMI_TYPE_KEY, mapping.kwamiType().toString());
            entityData.m_128356_(ENTITY_SPAWN_TIME_KEY, now);
            int minimumOuting = forcedGemJob ? FORCED_OUTING_MIN_TICKS : OUTING_MIN_TICKS;
            int randomOuting = forcedGemJob ? FORCED_OUTING_RANDOM_TICKS : OUTING_RANDOM_TICKS;
            entityData.m_128356_(ENTITY_OUTING_END_KEY, now + minimumOuting + level.f_46441_.m_188503_(randomOuting));
            entityData.m_128356_(ENTITY_NEXT_FOOD_SEARCH_KEY, now + MIN_EXPLORE_BEFORE_FOOD_TICKS + emergenceIndex * 10L + level.f_46441_.m_188503_(16));
            entityData.m_128405_(ENTITY_EMERGENCE_INDEX_KEY, emergenceIndex);
            entityData.m_128405_(ENTITY_EMERGENCE_COUNT_KEY, Math.max(1, emergenceCount));
            // Copies the identity of the box's active stack, stamping one on it if needed, so a
            // later courier for the same miraculous is recognised as a duplicate.
            copyBoxMiraculousIdentity(level, pos, mapping, entityData);
            entity.f_19794_ = shouldNoClip(level, entityData, mapping);
            setPhase(entityData, PHASE_EMERGE, now);
            setAnimation(entity, KWAMI_FLY_ANIM);
            // The duplicate check runs before the kwami is added to the level; when it loses, it
            // is never added.
            if (discardDuplicateMiraculousIdKwami(level, entity, mapping))
                return false;

            return level.m_7967_(entity);
        }

        /**
         * Per-call outing step. No-clip is recomputed from the owner's bond and stored, so the
         * outing switches between the walled and free variants as settings change. Over 34 blocks
         * from the box top, or past the outing end, forces the return phase, which nothing here
         * switches back from. The phase then picks the handler.
         */
        private static void updateBoxOuting(ServerLevel level, LivingEntity entity, BlockPos boxPos, KwamiMapping mapping) {
            CompoundTag data = entity.getPersistentData();
            long now = level.m_46467_();
            String phase = data.m_128461_(ENTITY_PHASE_KEY);
            if (phase.isBlank()) {
                setPhase(data, PHASE_EMERGE, now);
                phase = PHASE_EMERGE;
            }

            boolean activeNoClip = shouldNoClip(level, data, mapping);
            data.m_128379_(ENTITY_ACTIVE_NOCLIP_KEY, activeNoClip);
            entity.f_19794_ = activeNoClip;
            entity.m_20242_(true);
            if (activeNoClip) {
                // With no-clip active, KwamiNoClipSafety is given a point 1 block above the box
                // top, and navigation is stopped because movement goes straight through blocks.
                KwamiNoClipSafety.keepVisible(entity, boxTopCenter(boxPos).m_82520_(0.0D, 1.0D, 0.0D));
            }
            if (activeNoClip && entity instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }

            // Too far from the box (over 34 blocks) forces a return.
            double distanceFromBoxSqr = entity.m_20182_().m_82557_(boxTopCenter(boxPos));
            if (distanceFromBoxSqr > MAX_BOX_DISTANCE * MAX_BOX_DISTANCE) {
                setPhase(data, PHASE_RETURN, now);
                phase = PHASE_RETURN;
            }
            if (!PHASE_RETURN.equals(phase) && now >= data.m_128454_(ENTITY_OUTING_END_KEY)) {
                setPhase(data, PHASE_RETURN, now);
                phase = PHASE_RETURN;
            }

            switch (phase) {
                case PHASE_EMERGE:
                    updateEmergence(level, entity, boxPos, data, now);
                    break;
                case PHASE_FOLLOW_OWNER:
                    updateFollowOwner(level, entity, boxPos, data, now);
                    break;
                case PHASE_SEEK_FOOD:
                    updateSeekFood(level, entity, boxPos, mapping, data, now);
                    break;
                case PHASE_EATING:
                    updateEating(level, entity, boxPos, data, now);
                    break;
                case PHASE_RETURN:
                    updateReturnToBox(level, entity, boxPos, data);
                    break;
                case PHASE_EXPLORE:
                default:
                    updateExplore(level, entity, boxPos, mapping, data, now);
                    break;
            }
        }

        /**
         * Spirals the kwami up out of the box over 60 ticks, then picks the next phase. Progress
         * is clamped to 1, so late calls land at the top of the spiral.
         */
        private static void updateEmergence(ServerLevel level, LivingEntity entity, BlockPos boxPos, CompoundTag data, long now) {
            long start = data.m_128454_(ENTITY_SPAWN_TIME_KEY);
            double progress = Math.min(1.0D, (double) (now - start) / EMERGE_TICKS);
            int emergenceCount = Math.max(1, data.m_128451_(ENTITY_EMERGENCE_COUNT_KEY));
            int emergenceIndex = Math.max(0, data.m_128451_(ENTITY_EMERGENCE_INDEX_KEY));
            // Spiral upward out of the box, spreading simultaneous kwamis around the circle.
            double angle = progress * Math.PI * 4.0D + (Math.PI * 2.0D * emergenceIndex / emergenceCount);
            // Example, a single kwami 30 ticks in: progress 0.5, angle 2 pi, radius 0.15 + 0.10 =
            // 0.25, height 0.5 * 2.0 + sin(pi/2) * 0.15 = 1.15 above the box top. Several kwamis
            // use radius 0.25 to 0.80 and are offset by 2 pi * index / count.
            double radius = emergenceCount == 1 ? 0.15D + progress * 0.20D : 0.25D + progress * 0.55D;
            Vec3 top = boxTopCenter(boxPos);
            Vec3 target = new Vec3(top.m_7096_() + Math.cos(angle) * radius, top.m_7098_() + progress * EMERGE_HEIGHT + Math.sin(progress * Math.PI) * 0.15D, top.m_7094_() + Math.sin(angle) * radius);
            moveToward(entity, target, 0.14D);
            setAnimation(entity, KWAMI_FLY_ANIM);

            if (progress >= 1.0D) {
                choosePostEmergencePhase(level, entity, boxPos, data, now);
            }
        }

        /**
         * A 35-in-100 roll with the owner online starts a follow of 160 to 379 ticks; otherwise
         * the kwami explores from a fresh target.
         */
        private static void choosePostEmergencePhase(ServerLevel level, LivingEntity entity, BlockPos boxPos, CompoundTag data, long now) {
            boolean stayWithOwner = level.f_46441_.m_188503_(100) < FOLLOW_OWNER_CHANCE_PERCENT && getOwnerPlayer(level, data).isPresent();
            if (stayWithOwner) {
                data.m_128356_(ENTITY_FOLLOW_UNTIL_KEY, now + FOLLOW_OWNER_MIN_TICKS + level.f_46441_.m_188503_(FOLLOW_OWNER_RANDOM_TICKS));
                setPhase(data, PHASE_FOLLOW_OWNER, now);
                return;
            }
            chooseExploreTarget(level, entity, boxPos, data);
            setPhase(data, PHASE_EXPLORE, now);
        }

    /**
     * Orbits the owner until "BeldeBexFollowUntil". If the owner is absent or the time has
     * passed, it switches to exploring around the box.
     */
    private static void updateFollowOwner(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data, long gameTime) {
        Optional<ServerPlayer> ownerOpt = getOwnerPlayer(level, data);
        if (ownerOpt.isPresent() && gameTime < data.m_128454_(ENTITY_FOLLOW_UNTIL_KEY)) {
            ServerPlayer owner = ownerOpt.get();
            // Per-kwami seed so several kwamis orbit the owner at different speeds, radii and heights.
            long seed = kwami.m_20148_().getMostSignificantBits() ^ kwami.m_20148_().getLeastSignificantBits() ^ boxPos.m_121878_();
            double angle = gameTime * (0.055D + seedUnit(seed, 1) * 0.025D) + seedUnit(seed, 0) * Math.PI * 2.0D;
            double radius = 1.1D + seedUnit(seed, 2) * 0.9D;
            double height = 0.9D + Math.sin(gameTime * 0.045D + seedUnit(seed, 3) * Math.PI * 2.0D) * 0.35D;
            Vec3 target = new Vec3(owner.m_20185_() + Math.cos(angle) * radius, owner.m_20186_() + owner.m_20192_() + height, owner.m_20189_() + Math.sin(angle) * radius);
            moveToward(kwami, target, 0.18D);
            setAnimation(kwami, KWAMI_FLY_ANIM);
        } else {
            chooseExploreTarget(level, kwami, boxPos, data);
            setPhase(data, PHASE_EXPLORE, gameTime);
        }
    }

    /**
     * Wanders between explore targets around the box. While the kwami has not eaten, is at least
     * 35 ticks old and its search time has come, it looks for a food chest. The next search is set
     * 45 ticks ahead whether or not a chest is found, and a chest starts the seek-food phase.
     */
    private static void updateExplore(ServerLevel level, LivingEntity kwami, BlockPos boxPos, KwamiMapping mapping, CompoundTag data, long gameTime) {
        long spawnTime = data.m_128454_(ENTITY_SPAWN_TIME_KEY);
        if (!data.m_128471_(ENTITY_HAS_EATEN_KEY) && gameTime - spawnTime >= MIN_EXPLORE_BEFORE_FOOD_TICKS && gameTime >= data.m_128454_(ENTITY_NEXT_FOOD_SEARCH_KEY)) {
            boolean ignoreWall = data.m_128471_(ENTITY_ACTIVE_NOCLIP_KEY);
            FoodChest foodChest = findNearestFoodChest(level, boxPos, kwami, mapping, ignoreWall);
            data.m_128379_(ENTITY_FOOD_SEARCHED_KEY, true);
            data.m_128356_(ENTITY_NEXT_FOOD_SEARCH_KEY, gameTime + FOOD_SEARCH_RETRY_TICKS);
            if (foodChest != null) {
                setChestPos(data, foodChest.pos());
                setPhase(data, PHASE_SEEK_FOOD, gameTime);
                return;
            }
        }
        Vec3 target = getTarget(data);
        // A new target is chosen when none is stored, the kwami is within about 0.67 blocks (0.45
        // squared) of it, or it has expired.
        if (target == null || kwami.m_20182_().m_82557_(target) < 0.45D || gameTime >= data.m_128454_(ENTITY_TARGET_EXPIRES_KEY)) {
            chooseExploreTarget(level, kwami, boxPos, data);
            target = getTarget(data);
        }
        if (target != null) {
            moveToward(kwami, addWanderBob(target, data, gameTime), 0.16D);
        }
        setAnimation(kwami, KWAMI_FLY_ANIM);
    }

    /**
     * Flies to a food chest and takes one liked item. If the chest is gone, is not a container, is
     * a miracle box, or has no liked food, the kwami goes back to exploring and may search again
     * in 20 ticks. Failing to get within about 1.34 blocks (1.8 squared) within 260 ticks of the
     * phase start allows a new search in 30 ticks.
     */
    private static void updateSeekFood(ServerLevel level, LivingEntity kwami, BlockPos boxPos, KwamiMapping mapping, CompoundTag data, long gameTime) {
        BlockPos chestPos = getChestPos(data);
        if (chestPos == null || !level.m_46805_(chestPos)) {
            chooseExploreTarget(level, kwami, boxPos, data);
            data.m_128356_(ENTITY_NEXT_FOOD_SEARCH_KEY, gameTime + 20L);
            setPhase(data, PHASE_EXPLORE, gameTime);
            return;
        }
        BlockEntity blockEntity = level.m_7702_(chestPos);
        if (!(blockEntity instanceof Container chest) || isMiracleBoxBlock(level.m_8055_(chestPos))) {
            chooseExploreTarget(level, kwami, boxPos, data);
            data.m_128356_(ENTITY_NEXT_FOOD_SEARCH_KEY, gameTime + 20L);
            setPhase(data, PHASE_EXPLORE, gameTime);
            return;
        }
        Vec3 chestTarget = new Vec3(chestPos.m_123341_() + 0.5D, chestPos.m_123342_() + 1.2D, chestPos.m_123343_() + 0.5D);
        if (kwami.m_20182_().m_82557_(chestTarget) > 1.8D) {
            if (gameTime - data.m_128454_(ENTITY_PHASE_STARTED_KEY) > SEEK_FOOD_TIMEOUT_TICKS) {
                chooseExploreTarget(level, kwami, boxPos, data);
                data.m_128356_(ENTITY_NEXT_FOOD_SEARCH_KEY, gameTime + 30L);
                setPhase(data, PHASE_EXPLORE, gameTime);
                return;
            }
            moveToward(kwami, chestTarget, 0.20D);
            setAnimation(kwami, KWAMI_FLY_ANIM);
            return;
        }
        // The chest is opened before the food is taken; an empty result closes it again and the
        // kwami goes back to exploring.
        openFoodChest(level, chestPos, data);
        ItemStack food = takeOneFood(chest, kwami, mapping);
        if (food.m_41619_()) {
            closeFoodChestIfNeeded(level, data);
            chooseExploreTarget(level, kwami, boxPos, data);
            data.m_128356_(ENTITY_NEXT_FOOD_SEARCH_KEY, gameTime + 20L);
            setPhase(data, PHASE_EXPLORE, gameTime);
            return;
        }
        ResourceLocation foodId = ForgeRegistries.ITEMS.getKey(food.m_41720_());
        if (foodId != null) {
            data.m_128359_(ENTITY_FOOD_ITEM_KEY, foodId.toString());
        }
        // HasEaten stops further food searches for the rest of the outing.
        data.m_128379_(ENTITY_HAS_EATEN_KEY, true);
        data.m_128356_(ENTITY_EAT_UNTIL_KEY, gameTime + EATING_TICKS);
        setPhase(data, PHASE_EATING, gameTime);
        playEatingFeedback(level, kwami, data);
    }

    /**
     * Hovers near the chest, or 1.5 above the box top if no chest is stored, until
     * "BeldeBexEatUntil".
     */
    private static void updateEating(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data, long gameTime) {
        // Every eighth game tick plays full feedback (swing, particles, sound); other ticks only
        // set the animation. When eating ends, the chest is closed and the outing end is reset to
        // 260 ticks from now, shortening or lengthening it.
        BlockPos chestPos = getChestPos(data);
        Vec3 chestTarget = chestPos == null
            ? boxTopCenter(boxPos).m_82520_(0.0D, 1.5D, 0.0D)
            : new Vec3(chestPos.m_123341_() + 0.5D, chestPos.m_123342_() + 1.2D, chestPos.m_123343_() + 0.5D);
        moveToward(kwami, addWanderBob(chestTarget, data, gameTime), 0.09D);
        if (gameTime % 8L == 0L) {
            playEatingFeedback(level, kwami, data);
        } else {
            setAnimation(kwami, "eating");
        }
        if (gameTime >= data.m_128454_(ENTITY_EAT_UNTIL_KEY)) {
            closeFoodChestIfNeeded(level, data);
            setAnimation(kwami, KWAMI_FLY_ANIM);
            data.m_128356_(ENTITY_OUTING_END_KEY, gameTime + POST_EATING_EXPLORE_TICKS);
            chooseExploreTarget(level, kwami, boxPos, data);
            setPhase(data, PHASE_EXPLORE, gameTime);
        }
    }

    /**
     * Flies back to 1.15 above the box base and ends the kwami once it reaches the box mouth. An
     * outing kwami never took the miraculous out of the box, so nothing is inserted here.
     */
    private static void updateReturnToBox(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data) {
        Vec3 target = boxReturnTarget(boxPos);
        if (isAtBoxReturnMouth(kwami, boxPos)) {
            closeFoodChestIfNeeded(level, data);
            triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
            setAnimation(kwami, KWAMI_EMPTY_ANIM);
            kwami.m_146870_();
            return;
        }
        moveTowardCourier(kwami, target, 0.28D);
        setAnimation(kwami, KWAMI_FLY_ANIM);
    }

    /**
     * Starts an empty return flight from the player: the kwami becomes a return courier whose
     * first leg is to reach the player (pickup target) and take the miraculous. Any other role is
     * cleared. The start time is now, the player is written as bond owner, and the identity of the
     * player's best matching stack is copied. Returns false only for a kwami already returning,
     * dead or of another kind.
     */
    private static boolean startReturningKwamiFromPlayer(ServerLevel level, ServerPlayer player, LivingEntity kwami, BlockPos boxPos, KwamiMapping mapping) {
        if (!isReturningKwamiCandidate(kwami, mapping)) {
            return false;
        }

        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, player);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_(ENTITY_BOX_FLAG_KEY, false);
        data.m_128379_(ENTITY_RETURN_FLAG_KEY, true);
        data.m_128379_(ENTITY_RECALL_FLAG_KEY, false);
        data.m_128362_(ENTITY_BOX_OWNER_KEY, player.m_20148_());
        data.m_128362_(ENTITY_RETURN_PICKUP_TARGET_KEY, player.m_20148_());
        data.m_128359_(ENTITY_BOX_DIM_KEY, level.m_46472_().m_135782_().toString());
        data.m_128405_(ENTITY_BOX_X_KEY, boxPos.m_123341_());
        data.m_128405_(ENTITY_BOX_Y_KEY, boxPos.m_123342_());
        data.m_128405_(ENTITY_BOX_Z_KEY, boxPos.m_123343_());
        data.m_128359_(ENTITY_KWAMI_TYPE_KEY, mapping.kwamiType().toString());
        data.m_128356_(ENTITY_SPAWN_TIME_KEY, gameTime);
        data.m_128473_(ENTITY_RETURN_ITEM_KEY);
        data.m_128473_(ENTITY_CARRIER_OWNER_KEY);
        data.m_128473_(ENTITY_DROPPED_MIRACULOUS_KEY);
        writeBondOwner(data, player, mapping);
        copyPlayerMiraculousIdentity(player, mapping, data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * Starts a return flight with the stack already in hand. The given stack is copied to one item
     * and stored as carried, with its snapshot copied to the kwami. It returns false, before the
     * caller removes the source item, if the kwami is not a candidate or loses a same-identity
     * contest.
     */
    private static boolean startReturningKwami(ServerLevel level, ServerPlayer player, LivingEntity kwami, BlockPos boxPos, KwamiMapping mapping, ItemStack miraculous) {
        if (!isReturningKwamiCandidate(kwami, mapping)) {
            return false;
        }

        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, player);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        CompoundTag itemTag = new CompoundTag();
        ItemStack carried = miraculous.m_41777_();
        carried.m_41764_(1);
        carried.m_41739_(itemTag);

        long gameTime = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_(ENTITY_BOX_FLAG_KEY, false);
        data.m_128379_(ENTITY_RETURN_FLAG_KEY, true);
        data.m_128379_(ENTITY_RECALL_FLAG_KEY, false);
        data.m_128362_(ENTITY_BOX_OWNER_KEY, player.m_20148_());
        data.m_128359_(ENTITY_BOX_DIM_KEY, level.m_46472_().m_135782_().toString());
        data.m_128405_(ENTITY_BOX_X_KEY, boxPos.m_123341_());
        data.m_128405_(ENTITY_BOX_Y_KEY, boxPos.m_123342_());
        data.m_128405_(ENTITY_BOX_Z_KEY, boxPos.m_123343_());
        data.m_128359_(ENTITY_KWAMI_TYPE_KEY, mapping.kwamiType().toString());
        data.m_128356_(ENTITY_SPAWN_TIME_KEY, gameTime);
        data.m_128365_(ENTITY_RETURN_ITEM_KEY, itemTag);
        data.m_128473_(ENTITY_CARRIER_OWNER_KEY);
        data.m_128473_(ENTITY_DROPPED_MIRACULOUS_KEY);
        writeBondOwner(data, player, mapping);
        copyBondSnapshot(carried.m_41783_(), data);
        // Carried stack identity was copied just above, so this contest compares the kwami against
        // others carrying the same miraculous.
        if (discardDuplicateMiraculousIdKwami(level, kwami, mapping)) {
            return false;
        }

        setDisplayedHeldItem(kwami, carried);
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * Sends a kwami to pick up the owner's dropped miraculous and deliver it to the holder
     * (recipient). An existing returning-candidate kwami is reused when found; otherwise a new one
     * is created at the box top and added to the level only at the end. The box opens as it
     * leaves.
     */
    private static boolean startRecoveringDroppedMiraculous(ServerLevel level, ServerPlayer owner, ServerPlayer holder, BlockPos boxPos, KwamiMapping mapping, ItemEntity dropped) {
        LivingEntity kwami = findExistingKwamiForDroppedRecovery(level, owner, mapping, dropped);
        boolean spawned = false;
        if (kwami == null) {
            Entity raw = mapping.entityType().get().m_20615_(level);
            if (!(raw instanceof LivingEntity living)) {
                return false;
            }
            Vec3 spawn = boxTopCenter(boxPos);
            living.m_7678_(spawn.m_7096_(), spawn.m_7098_(), spawn.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
            kwami = living;
            spawned = true;
        }
        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, holder);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_(ENTITY_BOX_FLAG_KEY, false);
        data.m_128379_(ENTITY_RETURN_FLAG_KEY, false);
        data.m_128379_(ENTITY_DELIVERY_FLAG_KEY, true);
        data.m_128379_(ENTITY_RECALL_FLAG_KEY, false);
        data.m_128362_(ENTITY_BOX_OWNER_KEY, owner.m_20148_());
        // The delivery goes to the recipient, which may differ from the box owner.
        data.m_128362_(ENTITY_DELIVERY_TARGET_KEY, holder.m_20148_());
        // With the dropped id set and nothing carried, updateMiraculousDelivery runs the fetch leg
        // first.
        data.m_128362_(ENTITY_DROPPED_MIRACULOUS_KEY, dropped.m_20148_());
        data.m_128473_(ENTITY_RETURN_ITEM_KEY);
        data.m_128473_(ENTITY_CARRIER_OWNER_KEY);
        data.m_128359_(ENTITY_BOX_DIM_KEY, level.m_46472_().m_135782_().toString());
        data.m_128405_(ENTITY_BOX_X_KEY, boxPos.m_123341_());
        data.m_128405_(ENTITY_BOX_Y_KEY, boxPos.m_123342_());
        data.m_128405_(ENTITY_BOX_Z_KEY, boxPos.m_123343_());
        data.m_128359_(ENTITY_KWAMI_TYPE_KEY, mapping.kwamiType().toString());
        data.m_128356_(ENTITY_SPAWN_TIME_KEY, gameTime);
        copyBondSnapshot(dropped.m_32055_().m_41783_(), data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;

        // The identity copied from the dropped stack above is what this contest compares.
        if (discardDuplicateMiraculousIdKwami(level, kwami, mapping)) {
            return false;
        }

        triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
        // A reused kwami is already in the level; only a new one has to be added, and a failed add
        // reports failure.
        return !spawned || level.m_7967_(kwami);
    }

    private static boolean startRecallingKwami(ServerLevel level, ServerPlayer player, LivingEntity kwami, KwamiMapping mapping) {
        return startRecallingKwami(level, player, kwami, mapping, true);
    }

    /**
     * Turns the kwami into a recall courier toward the player. Every other role, its outing phase
     * and its chest keys are cleared; an open chest is closed first. The start time is now, so the
     * 4800-tick timeout counts from here. requireMatchingMiraculous false lets the recall finish
     * even when the player has no miraculous.
     */
    private static boolean startRecallingKwami(ServerLevel level, ServerPlayer player, LivingEntity kwami, KwamiMapping mapping, boolean requireMatchingMiraculous) {
        if (!isRecallKwamiCandidate(kwami, mapping)) {
            return false;
        }

        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, player);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_(ENTITY_BOX_FLAG_KEY, false);
        data.m_128379_(ENTITY_RETURN_FLAG_KEY, false);
        data.m_128379_(ENTITY_DELIVERY_FLAG_KEY, false);
        data.m_128379_(ENTITY_RECALL_FLAG_KEY, true);
        data.m_128379_(ENTITY_RECALL_WITHOUT_MIRACULOUS_KEY, !requireMatchingMiraculous);
        data.m_128362_(ENTITY_DELIVERY_TARGET_KEY, player.m_20148_());
        data.m_128362_(ENTITY_BOX_OWNER_KEY, player.m_20148_());
        data.m_128359_(ENTITY_KWAMI_TYPE_KEY, mapping.kwamiType().toString());
        data.m_128356_(ENTITY_SPAWN_TIME_KEY, gameTime);
        data.m_128473_(ENTITY_RETURN_ITEM_KEY);
        data.m_128473_(ENTITY_CARRIER_OWNER_KEY);
        data.m_128473_(ENTITY_DROPPED_MIRACULOUS_KEY);
        data.m_128473_(ENTITY_PHASE_KEY);
        data.m_128473_(ENTITY_CHEST_OPEN_KEY);
        data.m_128473_(ENTITY_CHEST_X_KEY);
        data.m_128473_(ENTITY_CHEST_Y_KEY);
        data.m_128473_(ENTITY_CHEST_Z_KEY);
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * Like startRecallingKwami but marked as death recovery: no timeout, no catch-up, and waiting
     * in place while the respawned player is unavailable. The player is written as bond owner, and
     * the identity of their best matching stack is copied.
     */
    private static boolean startDeathRecoveryRecall(ServerLevel level, ServerPlayer player, LivingEntity kwami, KwamiMapping mapping) {
        if (!isRecallKwamiCandidate(kwami, mapping)) {
            return false;
        }

        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, player);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_(ENTITY_BOX_FLAG_KEY, false);
        data.m_128379_(ENTITY_RETURN_FLAG_KEY, false);
        data.m_128379_(ENTITY_DELIVERY_FLAG_KEY, false);
        data.m_128379_(ENTITY_RECALL_FLAG_KEY, true);
        data.m_128379_(ENTITY_RECALL_WITHOUT_MIRACULOUS_KEY, true);
        data.m_128379_(ENTITY_DEATH_RECOVERY_KEY, true);
        data.m_128362_(ENTITY_DELIVERY_TARGET_KEY, player.m_20148_());
        data.m_128362_(ENTITY_BOX_OWNER_KEY, player.m_20148_());
        data.m_128359_(ENTITY_KWAMI_TYPE_KEY, mapping.kwamiType().toString());
        data.m_128356_(ENTITY_SPAWN_TIME_KEY, level.m_46467_());
        data.m_128473_(ENTITY_RETURN_ITEM_KEY);
        data.m_128473_(ENTITY_CARRIER_OWNER_KEY);
        data.m_128473_(ENTITY_DROPPED_MIRACULOUS_KEY);
        data.m_128473_(ENTITY_PHASE_KEY);
        writeBondOwner(data, player, mapping);
        copyPlayerMiraculousIdentity(player, mapping, data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * A kwami follows its respawned player when a game rule read from the original's level is on,
     * either copy of the player holds a matching miraculous, or either copy is transformed.
     */
    private static boolean playerCanKeepKwamiAfterDeath(ServerPlayer original, ServerPlayer respawned, KwamiMapping mapping) {
        return original.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)
            || hasMatchingMiraculous(respawned, mapping)
            || hasMatchingMiraculous(original, mapping)
            || isPlayerTransformed(original)
            || isPlayerTransformed(respawned);
    }

    /**
     * Sends the kwami back to the player's box with a loose matching miraculous. The first
     * matching slot of the given container is used, else the closest matching dropped item within
     * the radius. It needs a box-compatible kind, a player without a matching miraculous in the
     * same level, and a free return slot. The source loses one item only after the courier has
     * started.
     */
    private static boolean tryReturnLooseMiraculousWithKwami(ServerPlayer player, LivingEntity kwami, Container fromInventory, Vec3 dropCenter, double radius, ResourceLocation bondedKwamiType) {
        if (!(kwami.m_9236_() instanceof ServerLevel level) || player.m_284548_() != level) {
            return false;
        }
        KwamiMapping mapping = getMappingForKwami(KwamiBond.normalizeKwamiType(bondedKwamiType));
        if (mapping == null || !mapping.boxCompatible() || hasMatchingMiraculous(player, mapping)) {
            return false;
        }
        BlockPos boxPos = findReturnBox(level, player).orElse(null);
        if (boxPos == null) {
            return false;
        }
        BlockEntity blockEntity = level.m_7702_(boxPos);
        if (!(blockEntity instanceof Container boxInventory) || !canInsertReturnItem(boxInventory, mapping)) {
            return false;
        }

        if (fromInventory != null) {
            int slot = findMatchingMiraculousSlot(fromInventory, mapping);
            if (slot >= 0) {
                ItemStack source = fromInventory.m_8020_(slot);
                ItemStack carried = source.m_41777_();
                carried.m_41764_(1);
                if (!startReturningKwami(level, player, kwami, boxPos, mapping, carried)) {
                    return false;
                }
                source.m_41774_(1);
                // The slot is set to the shrunk stack, or emptied when it runs out, and both the
                // container and its block entity are marked changed.
                fromInventory.m_6836_(slot, source.m_41619_() ? ItemStack.f_41583_ : source);
                fromInventory.m_6596_();
                if (fromInventory instanceof BlockEntity sourceEntity) {
                    sourceEntity.m_6596_();
                }
                return true;
            }
        }

        ItemEntity dropped = findDroppedMatchingMiraculousNear(level, dropCenter, radius, mapping);
        if (dropped == null) {
            return false;
        }
        ItemStack source = dropped.m_32055_();
        ItemStack carried = source.m_41777_();
        carried.m_41764_(1);
        if (!startReturningKwami(level, player, kwami, boxPos, mapping, carried)) {
            return false;
        }
        source.m_41774_(1);
        if (source.m_41619_()) {
            dropped.m_146870_();
        } else {
            dropped.m_32045_(source);
        }
        return true;
    }

    /**
     * Starts a delivery from the box: the nearest box kwami of this box and owner within 32 blocks
     * is reused, or a new one is created at the box top. The box owner becomes bond owner in the
     * kwami's data while the recipient becomes its vanilla owner. The carried stack is stored with
     * one item. Returns false for a non-living entity, a lost identity contest, or a new kwami
     * that cannot be added.
     */
    private static boolean startDeliveringKwami(ServerLevel level, ServerPlayer owner, ServerPlayer recipient,
                                                BlockPos boxPos, KwamiMapping mapping, ItemStack miraculous) {
        LivingEntity kwami = findExistingBoxKwamiForDelivery(level, boxPos, owner.m_20148_(), mapping);
        boolean created = false;
        if (kwami == null) {
            Entity entity = mapping.entityType().get().m_20615_(level);
            if (!(entity instanceof LivingEntity spawned)) {
                return false;
            }
            Vec3 top = boxTopCenter(boxPos);
            spawned.m_7678_(top.m_7096_(), top.m_7098_(), top.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
            kwami = spawned;
            created = true;
        }
        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, recipient);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        CompoundTag itemData = new CompoundTag();
        ItemStack returnStack = miraculous.m_41777_();
        returnStack.m_41764_(1);
        returnStack.m_41739_(itemData);
        long now = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_(ENTITY_BOX_FLAG_KEY, false);
        data.m_128379_(ENTITY_RETURN_FLAG_KEY, false);
        data.m_128379_(ENTITY_DELIVERY_FLAG_KEY, true);
        data.m_128379_(ENTITY_RECALL_FLAG_KEY, false);
        data.m_128362_(ENTITY_BOX_OWNER_KEY, owner.m_20148_());
        data.m_128362_(ENTITY_DELIVERY_TARGET_KEY, recipient.m_20148_());
        data.m_128359_(ENTITY_BOX_DIM_KEY, level.m_46472_().m_135782_().toString());
        data.m_128405_(ENTITY_BOX_X_KEY, boxPos.m_123341_());
        data.m_128405_(ENTITY_BOX_Y_KEY, boxPos.m_123342_());
        data.m_128405_(ENTITY_BOX_Z_KEY, boxPos.m_123343_());
        data.m_128359_(ENTITY_KWAMI_TYPE_KEY, mapping.kwamiType().toString());
        data.m_128356_(ENTITY_SPAWN_TIME_KEY, now);
        data.m_128365_(ENTITY_RETURN_ITEM_KEY, itemData);
        data.m_128473_(ENTITY_CARRIER_OWNER_KEY);
        data.m_128473_(ENTITY_DROPPED_MIRACULOUS_KEY);
        writeBondOwner(data, owner, mapping);
        copyBondSnapshot(returnStack.m_41783_(), data);
        if (discardDuplicateMiraculousIdKwami(level, kwami, mapping)) {
            return false;
        }
        setDisplayedHeldItem(kwami, returnStack);
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;

        triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
        // An existing kwami is already in the world; only a newly created one has to be added.
        return !created || level.m_7967_(kwami);
    }

    /**
     * Clears frozen, perch, retrieval and death-recovery keys and stall memory, stops motion, and
     * puts the kwami in flying no-clip with navigation stopped, so a new courier job starts from a
     * clean state.
     */
    private static void clearStateThatWouldFightCourier(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        data.m_128473_(ENTITY_FROZEN_KEY);
        data.m_128473_(ENTITY_FROZEN_GROUNDED_KEY);
        data.m_128473_(ENTITY_PERCH_OWNER_KEY);
        data.m_128473_(ENTITY_PERCH_SLOT_KEY);
        data.m_128473_(ENTITY_RETRIEVE_STACK_KEY);
        data.m_128473_(ENTITY_RECALL_WITHOUT_MIRACULOUS_KEY);
        data.m_128473_(ENTITY_DEATH_RECOVERY_KEY);
        clearCourierMovementMemory(data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        kwami.m_20256_(Vec3.f_82478_);
        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        kwami.f_19789_ = 0.0F;
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Drops every courier, carrier, phase and no-clip key after an interception and sets the
     * no-clip field false, leaving the kwami with no job, box or carrier role.
     */
    private static void clearInterceptedCourierState(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        data.m_128379_(ENTITY_RETURN_FLAG_KEY, false);
        data.m_128379_(ENTITY_DELIVERY_FLAG_KEY, false);
        data.m_128379_(ENTITY_RECALL_FLAG_KEY, false);
        data.m_128473_(ENTITY_RECALL_WITHOUT_MIRACULOUS_KEY);
        data.m_128473_(ENTITY_DEATH_RECOVERY_KEY);
        data.m_128379_(ENTITY_BOX_FLAG_KEY, false);
        data.m_128473_(ENTITY_RETURN_ITEM_KEY);
        data.m_128473_(ENTITY_RETRIEVE_STACK_KEY);
        data.m_128473_(ENTITY_RETRIEVE_ITEM_KEY);
        data.m_128473_(ENTITY_DELIVERY_TARGET_KEY);
        data.m_128473_(ENTITY_DROPPED_MIRACULOUS_KEY);
        data.m_128473_(ENTITY_RETURN_PICKUP_TARGET_KEY);
        data.m_128473_(ENTITY_CARRIER_OWNER_KEY);
        data.m_128473_(ENTITY_CARRIER_MISSING_SINCE_KEY);
        data.m_128473_(ENTITY_PHASE_KEY);
        data.m_128473_(ENTITY_COURIER_TEMP_NOCLIP_UNTIL_KEY);
        clearCourierMovementMemory(data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        kwami.m_20256_(Vec3.f_82478_);
        kwami.m_20242_(true);
        kwami.f_19794_ = false;
        kwami.f_19864_ = true;
    }

    /**
     * Only a TamableAnimal kwami is affected; the vanilla tame ownership set here is separate from
     * the bond-owner tag kept in persistent data.
     */
    private static void setVanillaKwamiOwner(LivingEntity kwami, ServerPlayer owner) {
        if (kwami instanceof TamableAnimal tamable) {
            if (!tamable.m_21830_(owner)) {
                tamable.m_21828_(owner);
            } else {
                tamable.m_7105_(true);
                tamable.m_21816_(owner.m_20148_());
            }
            tamable.m_21530_();
            kwami.f_19864_ = true;
        }
    }

    /**
     * Clears vanilla ownership only when the kwami's recorded owner UUID is this player's.
     */
    private static void clearVanillaKwamiOwnerIfOwnedBy(LivingEntity kwami, ServerPlayer owner) {
        if (kwami instanceof TamableAnimal tamable && owner.m_20148_().equals(tamable.m_21805_())) {
            tamable.m_7105_(false);
            tamable.m_21816_(null);
            kwami.f_19864_ = true;
        }
    }

    /**
     * Nearest kwami of this kind within a 32-block box around the box block, belonging to this
     * box, owner and kind, measured to the block centre.
     */
    private static LivingEntity findExistingBoxKwamiForDelivery(ServerLevel level, BlockPos boxPos, UUID owner,
                                                                KwamiMapping mapping) {
        AABB search = new AABB(boxPos).m_82400_(EXISTING_KWAMI_SEARCH_RADIUS);
        LivingEntity nearest = null;
        double nearestDistance = EXISTING_KWAMI_SEARCH_RADIUS * EXISTING_KWAMI_SEARCH_RADIUS;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, search,
                candidate -> candidate.m_6095_() == mapping.entityType().get()
                        && belongsToBox(candidate, boxPos, owner, mapping.kwamiType()))) {
            double distance = entity.m_20275_(boxPos.m_123341_() + 0.5D, boxPos.m_123342_() + 0.5D,
                    boxPos.m_123343_() + 0.5D);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = entity;
            }
        }
        return nearest;
    }

    /**
     * The owner's known returning kwami is tried first; otherwise the nearest same-kind kwami
     * within 64 blocks of the item that is not already returning is used, whatever its owner.
     */
    private static LivingEntity findExistingKwamiForDroppedRecovery(ServerLevel level, ServerPlayer owner,
                                                                    KwamiMapping mapping, ItemEntity droppedMiraculous) {
        LivingEntity known = findExistingReturningKwami(level, owner, mapping);
        if (known != null) {
            return known;
        }
        AABB search = droppedMiraculous.m_20191_().m_82400_(RETURN_KWAMI_SEARCH_RADIUS);
        LivingEntity nearest = null;
        double nearestDistance = RETURN_KWAMI_SEARCH_RADIUS * RETURN_KWAMI_SEARCH_RADIUS;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isReturningKwamiCandidate(entity, mapping))) {
            double distance = candidate.m_20280_(droppedMiraculous);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * The kwami recorded in the player's bond is used when it can be recalled; otherwise the
     * nearest recallable kwami of the kind within 96 blocks, including box kwamis.
     */
    private static LivingEntity findExistingRecallKwami(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
        UUID knownEntityId = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (knownEntityId != null) {
            Entity entity = level.m_8791_(knownEntityId);
            if (entity instanceof LivingEntity living && isRecallKwamiCandidate(living, mapping)) {
                return living;
            }
        }
        AABB search = player.m_20191_().m_82400_(96.0D);
        LivingEntity nearest = null;
        double nearestDistance = 96.0D * 96.0D;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isRecallKwamiCandidate(entity, mapping))) {
            double distance = player.m_20280_(candidate);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Main hand is tried before off hand; the first stack any mapping accepts is returned with its
     * hand.
     */
    private static HeldMiraculous findHeldMiraculous(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (!stack.m_41619_()) {
                KwamiMapping mapping = getMappingForMiraculous(stack);
                if (mapping != null) {
                    return new HeldMiraculous(hand, stack, mapping);
                }
            }
        }
        return null;
    }

    private static boolean hasNearbyRecoverableKwami(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
        AABB search = player.m_20191_().m_82400_(MISSING_KWAMI_RECOVERY_NEAR_RADIUS);
        return !level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isRecallKwamiCandidate(entity, mapping)
                        && !entity.getPersistentData().m_128471_(ENTITY_BOX_FLAG_KEY)).isEmpty();
    }

    /**
     * Ends the player's stale kwamis for this kind: the bond's recorded kwami and, within 192
     * blocks horizontally and 128 vertically, any companion or bond-owned kwami of the player. Box
     * kwamis and kwamis on return or delivery jobs are spared.
     */
    private static void discardStaleMissingKwami(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
        UUID knownEntityId = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (knownEntityId != null) {
            Entity entity = level.m_8791_(knownEntityId);
            if (entity instanceof LivingEntity living && isDeathRecoveryCandidate(living, player.m_20148_(), mapping, knownEntityId)) {
                discardMissingKwami(living);
            }
        }
        AABB search = player.m_20191_().m_82377_(DEATH_RECOVERY_SEARCH_RADIUS, DEATH_RECOVERY_VERTICAL_SEARCH_RADIUS, DEATH_RECOVERY_SEARCH_RADIUS);
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isDeathRecoveryCandidate(entity, player.m_20148_(), mapping, knownEntityId))) {
            discardMissingKwami(candidate);
        }
    }

    /**
     * Clears the display and carrier link, then ends the kwami; nothing it carried is dropped.
     */
    private static void discardMissingKwami(LivingEntity kwami) {
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        kwami.getPersistentData().m_128473_(ENTITY_CARRIER_OWNER_KEY);
        kwami.m_146870_();
    }

    /**
     * The bond's recorded kwami is used when it qualifies; otherwise the qualifying kwami nearest
     * to the original player's position.
     */
    private static LivingEntity findDeathRecoveryKwami(ServerLevel level, ServerPlayer original, KwamiMapping mapping,
                                                       UUID knownEntityId) {
        if (knownEntityId != null) {
            Entity entity = level.m_8791_(knownEntityId);
            if (entity instanceof LivingEntity living && isDeathRecoveryCandidate(living, original.m_20148_(),
                    mapping, knownEntityId)) {
                return living;
            }
        }
        AABB search = original.m_20191_().m_82377_(DEATH_RECOVERY_SEARCH_RADIUS, DEATH_RECOVERY_VERTICAL_SEARCH_RADIUS, DEATH_RECOVERY_SEARCH_RADIUS);
        LivingEntity nearest = null;
        double nearestDistance = DEATH_RECOVERY_SEARCH_RADIUS * DEATH_RECOVERY_SEARCH_RADIUS;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isDeathRecoveryCandidate(entity, original.m_20148_(), mapping, knownEntityId))) {
            double distance = original.m_20280_(candidate);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Qualifies when recallable, not a box kwami, and either the recorded bond kwami, a companion
     * of the player, or bond-owned by the player.
     */
    private static boolean isDeathRecoveryCandidate(LivingEntity kwami, UUID ownerId, KwamiMapping mapping,
                                                    UUID knownEntityId) {
        if (!isRecallKwamiCandidate(kwami, mapping) || kwami.getPersistentData().m_128471_(ENTITY_BOX_FLAG_KEY)) {
            return false;
        }
        if (knownEntityId != null && kwami.m_20148_().equals(knownEntityId)) {
            return true;
        }
        CompoundTag data = kwami.getPersistentData();
        if (data.m_128403_(ENTITY_CARRIER_OWNER_KEY)
                && data.m_128342_(ENTITY_CARRIER_OWNER_KEY).equals(ownerId)) {
            return true;
        }
        return KwamiBondOwnership.read(data, mapping.kwamiType())
                .map(owner -> owner.ownerId().equals(ownerId))
                .orElse(false);
    }

    /**
     * The bond's recorded kwami is used if it is a returning candidate, with no box-owner check;
     * otherwise the nearest candidate within 64 blocks of the player, skipping box kwamis of other
     * owners.
     */
    private static LivingEntity findExistingReturningKwami(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
        UUID knownEntityId = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (knownEntityId != null) {
            Entity entity = level.m_8791_(knownEntityId);
            if (entity instanceof LivingEntity living && isReturningKwamiCandidate(living, mapping)) {
                return living;
            }
        }
        AABB search = player.m_20191_().m_82400_(RETURN_KWAMI_SEARCH_RADIUS);
        LivingEntity nearest = null;
        double nearestDistance = RETURN_KWAMI_SEARCH_RADIUS * RETURN_KWAMI_SEARCH_RADIUS;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isReturningKwamiCandidate(entity, mapping))) {
            CompoundTag data = candidate.getPersistentData();
            // Skip box kwamis that belong to another player's box.
            if (data.m_128471_(ENTITY_BOX_FLAG_KEY)
                    && (!data.m_128403_(ENTITY_BOX_OWNER_KEY)
                    || !data.m_128342_(ENTITY_BOX_OWNER_KEY).equals(player.m_20148_()))) {
                continue;
            }
            double distance = player.m_20280_(candidate);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Kwami search for a picked-up miraculous, in order: the tagged owner's recorded bond kwami,
     * the nearest fitting kwami within 96 blocks of the holder, then the nearest within 96 of the
     * owner when online in this level.
     */
    private static LivingEntity findKwamiForPickedUpMiraculous(ServerLevel level, ServerPlayer holder,
                                                               KwamiMapping mapping, UUID bondOwnerId) {
        LivingEntity knownKwami = findKnownBondKwami(level, holder, mapping, bondOwnerId);
        if (knownKwami != null) {
            return knownKwami;
        }
        LivingEntity nearHolder = findClosestPickedUpMiraculousKwami(
                level, holder.m_20182_(), mapping, bondOwnerId);
        if (nearHolder != null) {
            return nearHolder;
        }
        ServerPlayer owner = bondOwnerId == null ? null : findOnlinePlayerByUuid(holder, bondOwnerId);
        if (owner != null && owner.m_284548_() == level) {
            return findClosestPickedUpMiraculousKwami(level, owner.m_20182_(), mapping, bondOwnerId);
        }
        return null;
    }

    /**
     * Needs a tagged owner who is online and whose bond records a kwami of this kind that is in
     * this level and fits.
     */
    private static LivingEntity findKnownBondKwami(ServerLevel level, ServerPlayer context,
                                                   KwamiMapping mapping, UUID bondOwnerId) {
        if (bondOwnerId == null) {
            return null;
        }
        ServerPlayer owner = findOnlinePlayerByUuid(context, bondOwnerId);
        if (owner == null) {
            return null;
        }
        UUID knownEntityId = owner.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (knownEntityId == null) {
            return null;
        }
        Entity entity = level.m_8791_(knownEntityId);
        return entity instanceof LivingEntity living
                && isPickedUpMiraculousKwamiCandidate(living, mapping, bondOwnerId) ? living : null;
    }

    /**
     * Nearest fitting kwami within a 96-block box around the point, compared by squared distance
     * to it.
     */
    private static LivingEntity findClosestPickedUpMiraculousKwami(ServerLevel level, Vec3 center,
                                                                   KwamiMapping mapping, UUID bondOwnerId) {
        AABB search = new AABB(center, center).m_82400_(96.0D);
        LivingEntity nearest = null;
        double nearestDistance = 96.0D * 96.0D;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isPickedUpMiraculousKwamiCandidate(entity, mapping, bondOwnerId))) {
            double distance = candidate.m_20182_().m_82557_(center);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Recallable kwamis fit; with a tagged owner, a kwami tagged to another owner is excluded, but
     * an untagged one still fits.
     */
    private static boolean isPickedUpMiraculousKwamiCandidate(LivingEntity kwami, KwamiMapping mapping,
                                                              UUID bondOwnerId) {
        if (!isRecallKwamiCandidate(kwami, mapping)) {
            return false;
        }
        if (bondOwnerId == null) {
            return true;
        }
        return KwamiBondOwnership.read(kwami.getPersistentData(), mapping.kwamiType())
                .map(owner -> owner.ownerId().equals(bondOwnerId))
                .orElse(true);
    }

    /**
     * The owner's recorded bond kwami is used when it fits; otherwise the nearest fitting kwami
     * within 96 blocks of the holder.
     */
    private static LivingEntity findStolenCarrierKwami(ServerLevel level, ServerPlayer owner,
                                                       ServerPlayer protectedHolder, KwamiMapping mapping) {
        UUID knownEntityId = owner.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (knownEntityId != null) {
            Entity entity = level.m_8791_(knownEntityId);
            if (entity instanceof LivingEntity living && isStolenCarrierCandidate(
                    living, owner, protectedHolder, mapping)) {
                return living;
            }
        }
        AABB search = protectedHolder.m_20191_().m_82400_(96.0D);
        LivingEntity nearest = null;
        double best = 96.0D * 96.0D;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isStolenCarrierCandidate(entity, owner, protectedHolder, mapping))) {
            double distance = protectedHolder.m_20280_(candidate);
            if (distance < best) {
                best = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Fits when recallable and either a companion of the protected holder or bond-owned by the
     * original owner.
     */
    private static boolean isStolenCarrierCandidate(LivingEntity kwami, ServerPlayer owner,
                                                    ServerPlayer protectedHolder, KwamiMapping mapping) {
        if (!isRecallKwamiCandidate(kwami, mapping)) {
            return false;
        }
        CompoundTag data = kwami.getPersistentData();
        if (data.m_128403_(ENTITY_CARRIER_OWNER_KEY)
                && data.m_128342_(ENTITY_CARRIER_OWNER_KEY).equals(protectedHolder.m_20148_())) {
            return true;
        }
        return KwamiBondOwnership.read(data, mapping.kwamiType())
                .map(bondOwner -> bondOwner.ownerId().equals(owner.m_20148_()))
                .orElse(false);
    }

    /**
     * Alive, not already returning, and of the mapping's kind after type normalisation; delivery,
     * recall and box kwamis can still qualify.
     */
    private static boolean isReturningKwamiCandidate(LivingEntity kwami, KwamiMapping mapping) {
        if (!kwami.m_6084_() || kwami.getPersistentData().m_128471_(ENTITY_RETURN_FLAG_KEY)) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
        return id != null && KwamiBond.normalizeKwamiType(id).equals(mapping.kwamiType());
    }

    /**
     * Alive, not returning or delivering, and of the mapping's kind; kwamis already recalling or
     * out of a box still qualify.
     */
    private static boolean isRecallKwamiCandidate(LivingEntity kwami, KwamiMapping mapping) {
        CompoundTag data = kwami.getPersistentData();
        if (!kwami.m_6084_() || data.m_128471_(ENTITY_RETURN_FLAG_KEY)
                || data.m_128471_(ENTITY_DELIVERY_FLAG_KEY)) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
        return id != null && KwamiBond.normalizeKwamiType(id).equals(mapping.kwamiType());
    }

	private static boolean isSadKwamiEntity(LivingEntity kwami) {
		// Only the path is compared, so the namespace of the entity type does not matter.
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
	 * Box lookup order: the position remembered in player data, then the one in the companion
	 * mod's player variables, then a sweep of block entities in loaded chunks within 96 blocks.
	 * Every path ends by remembering the box it found. The sweep also claims every unowned miracle
	 * box it checks, not only the nearest.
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

		// Shift binds more loosely than minus, so this is (x - 96) >> 4; for x = 100 the chunks
		// run 0 to 12, 13 per axis and up to 169 chunks in total.
		int minChunkX = center.m_123341_() - RETURN_BOX_SEARCH_RADIUS >> 4;
		int maxChunkX = center.m_123341_() + RETURN_BOX_SEARCH_RADIUS >> 4;
		int minChunkZ = center.m_123343_() - RETURN_BOX_SEARCH_RADIUS >> 4;
		int maxChunkZ = center.m_123343_() + RETURN_BOX_SEARCH_RADIUS >> 4;

		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				BlockPos chunkProbe = new BlockPos(chunkX << 4, center.m_123342_(), chunkZ << 4);
				if (!level.m_46805_(chunkProbe))
					continue;
				LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
				for (BlockEntity blockEntity : chunk.m_62954_().values()) {
					BlockPos candidate = blockEntity.m_58899_();
					// Boxes more than 48 blocks above or below the player, or farther than 96
					// blocks (9216 squared), are skipped.
					if (Math.abs(candidate.m_123342_() - center.m_123342_()) > 48)
						continue;
					if (distanceSqr(candidate, center) > RETURN_BOX_SEARCH_RADIUS * RETURN_BOX_SEARCH_RADIUS)
						continue;
					if (!isMiracleBoxBlock(level.m_8055_(candidate)))
						continue;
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

	/**
	 * Returns the remembered box only if it is in the player's current dimension, is still a
	 * miracle box and is owned by the player or unowned (which claims it). The last two failures
	 * also clear the memory.
	 */
	private static Optional<BlockPos> findBeldeBexReturnBox(ServerLevel level, ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.m_128441_(PLAYER_RETURN_BOX_DIM_KEY) || !data.m_128441_(PLAYER_RETURN_BOX_X_KEY)
				|| !data.m_128441_(PLAYER_RETURN_BOX_Y_KEY) || !data.m_128441_(PLAYER_RETURN_BOX_Z_KEY))
			return Optional.empty();

		String dimension = data.m_128461_(PLAYER_RETURN_BOX_DIM_KEY);
		if (!dimension.equals(level.m_46472_().m_135782_().toString()))
			return Optional.empty();

		BlockPos pos = new BlockPos(data.m_128451_(PLAYER_RETURN_BOX_X_KEY), data.m_128451_(PLAYER_RETURN_BOX_Y_KEY),
				data.m_128451_(PLAYER_RETURN_BOX_Z_KEY));
		ensureChunkLoaded(level, pos);
		BlockState state = level.m_8055_(pos);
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

	/**
	 * Reads the box recorded by the companion mod. A blank dimension is accepted as any dimension,
	 * and coordinates are floored to a block position. The same box and ownership checks apply,
	 * but nothing is cleared on failure.
	 */
	private static Optional<BlockPos> findStoredReturnBox(ServerLevel level, ServerPlayer player) {
		return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve()
				.flatMap(variables -> {
					String dimension = variables.miracle_box_dimension == null ? "" : variables.miracle_box_dimension;
					if (!dimension.isBlank() && !dimension.equals(level.m_46472_().m_135782_().toString()))
						return Optional.empty();

					BlockPos pos = new BlockPos((int) Math.floor(variables.BozX), (int) Math.floor(variables.BoxY),
							(int) Math.floor(variables.BoxZ));
					ensureChunkLoaded(level, pos);
					BlockState state = level.m_8055_(pos);
					if (!isMiracleBoxBlock(state))
						return Optional.empty();

					BlockEntity blockEntity = level.m_7702_(pos);
					if (blockEntity == null || !claimOrCheckOwner(blockEntity, player.m_20148_()))
						return Optional.empty();

					return Optional.of(pos);
				});
	}

	/**
	 * Overwrites the player's remembered box with this dimension and position.
	 */
	private static void rememberReturnBox(ServerPlayer player, ServerLevel level, BlockPos pos) {
		CompoundTag data = player.getPersistentData();
		data.m_128359_(PLAYER_RETURN_BOX_DIM_KEY, level.m_46472_().m_135782_().toString());
		data.m_128405_(PLAYER_RETURN_BOX_X_KEY, pos.m_123341_());
		data.m_128405_(PLAYER_RETURN_BOX_Y_KEY, pos.m_123342_());
		data.m_128405_(PLAYER_RETURN_BOX_Z_KEY, pos.m_123343_());
	}

	private static void clearRememberedReturnBox(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		data.m_128473_(PLAYER_RETURN_BOX_DIM_KEY);
		data.m_128473_(PLAYER_RETURN_BOX_X_KEY);
		data.m_128473_(PLAYER_RETURN_BOX_Y_KEY);
		data.m_128473_(PLAYER_RETURN_BOX_Z_KEY);
	}

	/**
	 * Requests the chunk holding pos by chunk coordinates (x >> 4, z >> 4); callers invoke it
	 * before reading a box's state or block entity.
	 */
	private static void ensureChunkLoaded(ServerLevel level, BlockPos pos) {
		level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
	}

	/**
	 * An unowned block entity is claimed for the player at once, which is why a plain check can
	 * change ownership.
	 */
	private static boolean claimOrCheckOwner(BlockEntity blockEntity, UUID playerId) {
		UUID owner = getOwner(blockEntity);
		if (owner == null) {
			setOwner(blockEntity, playerId);
			return true;
		}
		return owner.equals(playerId);
	}

	/**
	 * Inventory slots are checked first, then curios.
	 */
	private static boolean hasMatchingMiraculous(ServerPlayer holder, KwamiMapping mapping) {
		Inventory inventory = holder.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			if (!stack.m_41619_() && mapping.matches(stack))
				return true;
		}
		return hasMatchingMiraculousInCurios(holder, mapping);
	}

	/**
	 * Returns the highest-scoring matching stack; stacks scoring 0 or -1 are never returned, so a
	 * stack tagged to someone else is never chosen. Ties keep the earlier inventory slot, and a
	 * curio stack replaces the inventory choice only with a strictly higher score.
	 */
	private static Optional<ItemStack> findMatchingMiraculousStack(ServerPlayer holder, KwamiMapping mapping) {
		ItemStack best = ItemStack.f_41583_;
		int bestScore = 0;

		Inventory inventory = holder.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			int score = miraculousStackScore(holder, mapping, stack);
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
		// Example: an untagged active item scores 3, the same with the holder's snapshot 4, and
		// one tagged to the holder 5.
		if (stack.m_41619_() || !mapping.matches(stack))
			return 0;

		Optional<KwamiBondOwnership.Owner> owner = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType());
		if (owner.isPresent())
			return owner.get().ownerId().equals(holder.m_20148_()) ? 5 : -1;
		if (hasBondSnapshotFor(stack.m_41783_(), holder))
			return 4;
		if (mapping.matchesActive(stack))
			return 3;
		return 1;
	}

	/**
	 * True when the tag has a snapshot with a percent whose owner UUID is this player.
	 */
	private static boolean hasBondSnapshotFor(CompoundTag tag, ServerPlayer player) {
		return tag != null && tag.m_128403_(BOND_SNAPSHOT_OWNER_KEY)
				&& tag.m_128342_(BOND_SNAPSHOT_OWNER_KEY).equals(player.m_20148_())
				&& tag.m_128441_(BOND_SNAPSHOT_PERCENT_KEY);
	}

	/**
	 * True when the player's bond capability holds an entry for this kind, whatever its percent.
	 */
	private static boolean playerHasBond(ServerPlayer player, KwamiMapping mapping) {
		return player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
				.flatMap(bond -> bond.getBond(mapping.kwamiType()))
				.isPresent();
	}

	/**
	 * Reflective curios read: CuriosApi.getCuriosInventory gives a LazyOptional or Optional, whose
	 * handler map is read through getCurios, and each handler's stacks through getStacks, getSlots
	 * and getStackInSlot. Any reflection or runtime failure, including the API being absent, gives
	 * false.
	 */
	private static boolean hasMatchingMiraculousInCurios(ServerPlayer holder, KwamiMapping mapping) {
		try {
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

	/**
	 * Same reflective path, returning the best-scoring matching curio stack; one stack is taken
	 * from each handler before the scores are compared.
	 */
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
	 * First matching stack in this handler's slots; used by the best-stack search above.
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
	 * Return slot for the kind: slot 0 in a one-slot container, otherwise the classic slot when it
	 * exists, else the first empty slot. Example: Sass uses slot 7, but in a 6-slot box falls back
	 * to the first empty slot. Non-box kinds always use the first empty slot, and -1 means none.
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

	/**
	 * The chosen slot must be empty; a filled classic slot blocks insertion even when other slots
	 * are free.
	 */
	private static boolean canInsertReturnItem(Container container, KwamiMapping mapping) {
		int slot = returnSlot(container, mapping);
		return slot >= 0 && container.m_8020_(slot).m_41619_();
	}

	private static boolean insertReturnItem(ServerLevel level, BlockPos boxPos, ItemStack stack) {
		return insertReturnItem(level, boxPos, getMappingForMiraculous(stack), stack);
	}

	/**
	 * Puts one copy of the stack into the return slot, stamping an identity if it is a miraculous.
	 * The passed stack is not changed, and false means no block entity container or no free return
	 * slot.
	 */
	private static boolean insertReturnItem(ServerLevel level, BlockPos boxPos, KwamiMapping mapping, ItemStack stack) {
		BlockEntity blockEntity = level.m_7702_(boxPos);
		if (!(blockEntity instanceof Container container))
			return false;

		int slot = returnSlot(container, mapping);
		if (slot < 0 || !container.m_8020_(slot).m_41619_())
			return false;

		ItemStack inserted = stack.m_41777_();
		inserted.m_41764_(1);
		if (getMappingForMiraculous(inserted) != null)
			ensureMiraculousIdentity(inserted);
		container.m_6836_(slot, inserted);
		container.m_6596_();
		blockEntity.m_6596_();
		return true;
	}

	/**
	 * Removes one active item from the first slot that has it and returns it with an identity
	 * stamp; the stamp is placed on the taken copy only. Returns an empty stack when the box has
	 * none.
	 */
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
			stack.m_41774_(1);
			container.m_6836_(slot, stack.m_41619_() ? ItemStack.f_41583_ : stack);
			container.m_6596_();
			blockEntity.m_6596_();
			return taken;
		}

		return ItemStack.f_41583_;
	}

	/**
	 * Rebuilds the carried stack from the saved tag; no key means an empty stack.
	 */
	private static ItemStack getReturnItem(CompoundTag data) {
		if (!data.m_128441_(ENTITY_RETURN_ITEM_KEY))
			return ItemStack.f_41583_;
		return ItemStack.m_41712_(data.m_128469_(ENTITY_RETURN_ITEM_KEY));
	}

	/**
	 * Shows a one-item copy in the kwami's main hand, replacing it only when it differs. The
	 * network sync is sent on a change and also when the kwami's counter is a multiple of 40.
	 */
	private static void setDisplayedHeldItem(LivingEntity kwami, ItemStack stack) {
		ItemStack display = stack.m_41777_();
		if (!display.m_41619_())
			display.m_41764_(1);

		boolean changed = !sameDisplayStack(kwami.m_21205_(), display);
		if (changed) {
			kwami.m_21008_(InteractionHand.MAIN_HAND, display);
			kwami.f_19864_ = true;
		}
		if (changed || kwami.f_19797_ % 40 == 0)
			KwamiBondNetwork.syncKwamiHeldItem(kwami, display);
	}

	/**
	 * Equal counts plus ItemStack's static item-and-tag comparison.
	 */
	private static boolean sameDisplayStack(ItemStack first, ItemStack second) {
		return first.m_41613_() == second.m_41613_() && ItemStack.m_150942_(first, second);
	}

	/**
	 * Spawns the stack at the kwami unless it is empty.
	 */
	private static void dropReturnItem(LivingEntity kwami, ItemStack stack) {
		if (!stack.m_41619_())
			kwami.m_19983_(stack);
	}

	/**
	 * Removes one matching item, from curios first and then from the first matching inventory
	 * slot, and returns it; empty when the player has none.
	 */
	private static ItemStack takeMiraculousFromPlayer(ServerPlayer player, KwamiMapping mapping) {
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
			player.f_36096_.m_38946_();
			return taken;
		}
		return ItemStack.f_41583_;
	}

	/**
	 * Only while the owner still has a bond for the kind: returns the first other online player
	 * carrying a stack tagged to the owner, in inventory or curios.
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
	 * Scans within 96 blocks of every player in the owner's level for a live dropped stack tagged
	 * to the owner. It returns the one closest to any of those players.
	 */
	private static ItemEntity findDroppedOwnedMiraculous(ServerPlayer owner, KwamiMapping mapping) {
		ItemEntity closest = null;
		double closestDistance = Double.MAX_VALUE;

		for (ServerPlayer player : owner.m_20194_().m_6846_().m_11314_()) {
			if (player.m_284548_() != owner.m_284548_())
				continue;

			AABB searchArea = player.m_20191_().m_82400_(DROPPED_MIRACULOUS_SEARCH_RADIUS);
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

	/**
	 * Closest live dropped matching item entity within the radius of the point, tagged or not.
	 */
	private static ItemEntity findDroppedMatchingMiraculousNear(ServerLevel level, Vec3 center, double radius,
			KwamiMapping mapping) {
		ItemEntity closest = null;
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

	/**
	 * Inventory first, then curios.
	 */
	private static boolean hasMiraculousOwnedBy(ServerPlayer holder, ServerPlayer owner, KwamiMapping mapping) {
		Inventory inventory = holder.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			if (isMiraculousOwnedBy(inventory.m_8020_(slot), owner, mapping))
				return true;
		}
		return hasCurioMiraculousOwnedBy(holder, owner, mapping);
	}

    /**
     * Reflective curios scan for a stack tagged to the owner; any failure counts as none found.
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

    private static boolean hasCurioStackOwnedBy(Object stacksHandler, ServerPlayer owner, KwamiMapping mapping) throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stacksHandler, "getStacks");

        Object stacks = getStacks.invoke(stacksHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");

        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);

        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            if (isMiraculousOwnedBy((ItemStack) getStackInSlot.invoke(stacks, slot), owner, mapping)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A matching stack whose owner tag for this kind names the owner's UUID; untagged stacks do
     * not count.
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
     * Signals a blocked return: a sound plays at the protected holder, and if the returning kwami
     * was found, it stops, plays the empty animation and emits a forced force-field pulse toward
     * the holder.
     */
    private static void spawnStolenMiraculousBarrier(ServerPlayer protectedHolder, LivingEntity returningKwami) {
        ServerLevel holderLevel = protectedHolder.m_284548_();
        holderLevel.m_5594_(null, protectedHolder.m_20183_(), SoundEvents.f_11986_, SoundSource.PLAYERS, 0.8F, 0.65F);
        if (returningKwami == null || !(returningKwami.m_9236_() instanceof ServerLevel)) {
            return;
        }
        ServerLevel kwamiLevel = (ServerLevel) returningKwami.m_9236_();
        returningKwami.m_20256_(Vec3.f_82478_);
        setAnimation(returningKwami, KWAMI_EMPTY_ANIM);
        spawnForceFieldInFrontOfKwami(kwamiLevel, returningKwami, protectedHolder, true);
    }

    private static void spawnForceFieldInFrontOfKwami(ServerLevel level, LivingEntity kwami, ServerPlayer protectedHolder, boolean force) {
        CompoundTag data = kwami.getPersistentData();
        long gameTime = level.m_46467_();
        // Pulses are throttled unless forced.
        if (!force && gameTime < data.m_128454_(ENTITY_FORCE_FIELD_NEXT_PULSE_KEY)) {
            // Unforced pulses are at least 8 ticks apart; a forced pulse still resets the next
            // allowed time.
            return;
        }
        data.m_128356_(ENTITY_FORCE_FIELD_NEXT_PULSE_KEY, gameTime + FORCE_FIELD_PULSE_INTERVAL_TICKS);

        // The pulse appears 0.85 blocks from the kwami toward the holder, at 55% of the kwami's
        // height; when the two are at the same spot, the kwami's own direction is used instead.
        Vec3 direction = protectedHolder.m_20182_().m_82546_(kwami.m_20182_());
        if (direction.m_82556_() <= 1.0E-3) {
            direction = kwami.m_20154_();
        }
        Vec3 pulse = kwami.m_20182_()
                .m_82520_(0.0, kwami.m_20206_() * 0.55, 0.0)
                .m_82549_(direction.m_82541_().m_82490_(0.85));
        spawnForceFieldEffect(level, pulse);
        level.m_5594_(null, kwami.m_20183_(), SoundEvents.f_11986_, SoundSource.NEUTRAL, 0.65F, 0.8F);
    }

    /**
     * Spawns a force-field entity at the point with a random yaw; nothing happens when the entity
     * type yields null.
     */
    private static void spawnForceFieldEffect(ServerLevel level, Vec3 position) {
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
     * The first blocking owner found is returned, checking inventory slots in order, then curios.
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
     * Checks every slot of the player's return box; finding the box may claim an unowned one.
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

    /**
     * Checks every entity of the kind within 48 blocks of the player, whatever its role, and
     * returns the first blocking owner found.
     */
    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerOnNearbyKwamis(ServerPlayer player, KwamiMapping mapping) {
        Level rawLevel = player.m_9236_();
        if (!(rawLevel instanceof ServerLevel)) {
            return Optional.empty();
        }
        ServerLevel level = (ServerLevel) rawLevel;
        AABB searchArea = player.m_20191_().m_82400_(BOND_OWNER_ENTITY_SEARCH_RADIUS);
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

    /**
     * Reflective curios scan for a blocking owner; failures give none.
     */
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

        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);

        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, (ItemStack) getStackInSlot.invoke(stacks, slot));
            if (owner.isPresent()) {
                return owner;
            }
        }
        return Optional.empty();
    }

    /**
     * Non-matching and empty stacks never block.
     */
    private static Optional<KwamiBondOwnership.Owner> findBlockingOwner(ServerPlayer player, KwamiMapping mapping, ItemStack stack) {
        if (stack.m_41619_() || !mapping.matches(stack)) {
            return Optional.empty();
        }
        return findBlockingOwner(player, mapping, stack.m_41783_());
    }

    /**
     * The owner tag is read for this kind and kept only when it blocks the player.
     */
    private static Optional<KwamiBondOwnership.Owner> findBlockingOwner(ServerPlayer player, KwamiMapping mapping, CompoundTag tag) {
        return KwamiBondOwnership.read(tag, mapping.kwamiType())
                .filter(owner -> ownerBlocksPlayer(player, mapping.kwamiType(), owner));
    }

    // An owner other than the player blocks when offline or still bonded to this kwami type.
    private static boolean ownerBlocksPlayer(ServerPlayer player, ResourceLocation kwamiType, KwamiBondOwnership.Owner owner) {
        // Example: an owner who is online but has no bond for the kind no longer blocks, while an
        // offline owner, or one without a bond capability, still does.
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
     * Linear search of the server's player list; null when the UUID is not online.
     */
    private static ServerPlayer findOnlinePlayerByUuid(ServerPlayer context, UUID playerId) {
        for (ServerPlayer player : context.m_20194_().m_6846_().m_11314_()) {
            if (player.m_20148_().equals(playerId)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Applies the updater to every matching stack in the inventory and in curios. The updater
     * changes a stack in place, and a true result writes it back to its slot. The inventory and
     * the player's container are notified only when something changed.
     */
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
        changed |= updateMatchingMiraculousesInCurios(player, mapping, updater);
        if (changed) {
            inventory.m_6596_();
            player.f_36096_.m_38946_();
        }
    }

    /**
     * Same for the player's return box, marking the container and block entity changed; returns
     * whether any stack changed.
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

    /**
     * Reflective curios version; failures report no change.
     */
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

        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);

        Method setStackInSlot = accessibleMethod(stacks, "setStackInSlot", int.class, ItemStack.class);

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
     * Always reports a change, so callers write every stack it touched back. The stack also gets
     * an identity if it had none.
     */
    private static boolean writeBondOwner(ItemStack stack, ServerPlayer player, KwamiMapping mapping) {
        CompoundTag tag = stack.m_41784_();
        ensureMiraculousIdentity(tag);
        writeBondOwner(tag, player, mapping);
        return true;
    }

    /**
     * Writes the owner with the player's UUID and name, and also the bond snapshot when the player
     * has a bond entry for the kind.
     */
    private static void writeBondOwner(CompoundTag tag, ServerPlayer player, KwamiMapping mapping) {
        KwamiBondOwnership.write(tag, player.m_20148_(), player.m_36316_().getName(), mapping.kwamiType());
        writeBondSnapshot(tag, player, mapping);
    }

    /**
     * Owner only; no snapshot is written, as the owner may be offline.
     */
    private static void writeBondOwner(CompoundTag tag, KwamiBondOwnership.Owner owner, KwamiMapping mapping) {
        KwamiBondOwnership.write(tag, owner.ownerId(), owner.ownerName(), mapping.kwamiType());
    }

    /**
     * Snapshot of the player's current bond entry for the kind; nothing is written without an
     * entry.
     */
    private static void writeBondSnapshot(CompoundTag tag, ServerPlayer player, KwamiMapping mapping) {
        player.getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .ifPresent(entry -> {
                    tag.m_128362_(BOND_SNAPSHOT_OWNER_KEY, player.m_20148_());
                    tag.m_128359_(BOND_SNAPSHOT_NAME_KEY, player.m_36316_().getName());
                    tag.m_128405_(BOND_SNAPSHOT_PERCENT_KEY, entry.percent());
                    tag.m_128379_(BOND_SNAPSHOT_NOCLIP_KEY, entry.noClipEnabled());
                    tag.m_128379_(BOND_SNAPSHOT_FOLLOW_KEY, entry.followEnabled());
                });
    }

    /**
     * Copies the identity even when the source has no snapshot. The snapshot fields are copied
     * only when the source has a percent. An owner or name missing from the source leaves the
     * target's old value in place.
     */
    private static void copyBondSnapshot(CompoundTag source, CompoundTag target) {
        if (source == null) {
            return;
        }
        copyMiraculousIdentity(source, target);
        if (!source.m_128441_(BOND_SNAPSHOT_PERCENT_KEY)) {
            return;
        }
        if (source.m_128403_(BOND_SNAPSHOT_OWNER_KEY)) {
            target.m_128362_(BOND_SNAPSHOT_OWNER_KEY, source.m_128342_(BOND_SNAPSHOT_OWNER_KEY));
        }
        if (source.m_128441_(BOND_SNAPSHOT_NAME_KEY)) {
            target.m_128359_(BOND_SNAPSHOT_NAME_KEY, source.m_128461_(BOND_SNAPSHOT_NAME_KEY));
        }
        target.m_128405_(BOND_SNAPSHOT_PERCENT_KEY, source.m_128451_(BOND_SNAPSHOT_PERCENT_KEY));
        target.m_128379_(BOND_SNAPSHOT_NOCLIP_KEY, source.m_128471_(BOND_SNAPSHOT_NOCLIP_KEY));
        target.m_128379_(BOND_SNAPSHOT_FOLLOW_KEY, source.m_128471_(BOND_SNAPSHOT_FOLLOW_KEY));
    }

    /**
     * Copies the identity and snapshot of the player's best matching stack, stamping an identity
     * on that stack first.
     */
    private static void copyPlayerMiraculousIdentity(ServerPlayer player, KwamiMapping mapping, CompoundTag target) {
        findMatchingMiraculousStack(player, mapping)
                .ifPresent(stack -> copyBondSnapshot(ensureMiraculousIdentity(stack), target));
    }

    /**
     * Copies the identity of the box's first active stack, stamping one on it and writing it back
     * so the box keeps the same id.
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
     * Keeps an existing id; otherwise a random UUID is written.
     */
    private static void ensureMiraculousIdentity(CompoundTag tag) {
        if (!tag.m_128403_(MIRACULOUS_ID_KEY)) {
            tag.m_128362_(MIRACULOUS_ID_KEY, UUID.randomUUID());
        }
    }

    private static CompoundTag ensureMiraculousIdentity(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        ensureMiraculousIdentity(tag);
        return tag;
    }

    private static void copyMiraculousIdentity(CompoundTag source, CompoundTag target) {
        if (source.m_128403_(MIRACULOUS_ID_KEY)) {
            target.m_128362_(MIRACULOUS_ID_KEY, source.m_128342_(MIRACULOUS_ID_KEY));
        }
    }

    /**
     * Restores the bond only from a snapshot owned by this player, with the percent clamped to
     * 0..100; a snapshot of 150 counts as 100, and 0 does nothing.
     */
    private static void restoreBondSnapshot(ServerPlayer player, LivingEntity kwami, KwamiMapping mapping, CompoundTag source) {
        if (source == null
                || !source.m_128441_(BOND_SNAPSHOT_PERCENT_KEY)
                || !source.m_128403_(BOND_SNAPSHOT_OWNER_KEY)
                || !source.m_128342_(BOND_SNAPSHOT_OWNER_KEY).equals(player.m_20148_())) {
            return;
        }
        int snapshotPercent = Math.min(100, Math.max(0, source.m_128451_(BOND_SNAPSHOT_PERCENT_KEY)));
        if (snapshotPercent <= 0) {
            return;
        }
        player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond -> restoreBondSnapshotState(kwami, mapping, snapshotPercent, source, player, bond));
    }

    /**
     * Writes the owner only on a matching stack that names no owner for this kind; the return
     * value tells the updater whether anything changed.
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
     * Clears the tag only when it names this player. A tag left with no keys is removed entirely,
     * so the stack ends up with no tag at all.
     */
    private static boolean clearBondOwner(ItemStack stack, ServerPlayer player, KwamiMapping mapping) {
        CompoundTag tag = stack.m_41783_();
        if (!canClearBondOwner(tag, player, mapping)) {
            return false;
        }
        KwamiBondOwnership.clear(tag);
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
     * Callback applied to each matching stack; true means the stack changed and must be written
     * back.
     */
    @FunctionalInterface
    private interface StackOwnerUpdater {
        boolean update(ItemStack stack);
    }

    /**
     * Stores the original owner's UUID and name on the holder under kind-specific keys.
     */
    private static void rememberCachedStolenOwner(ServerPlayer holder, KwamiMapping mapping, KwamiBondOwnership.Owner owner) {
        CompoundTag data = holder.getPersistentData();
        String suffix = stolenOwnerKeySuffix(mapping);
        data.m_128362_(PLAYER_STOLEN_OWNER_PREFIX + suffix, owner.ownerId());
        data.m_128359_(PLAYER_STOLEN_OWNER_NAME_PREFIX + suffix, owner.ownerName());
    }

    /**
     * A cached owner with a blank name is reported as "another player".
     */
    private static Optional<KwamiBondOwnership.Owner> readCachedStolenOwner(ServerPlayer holder, KwamiMapping mapping) {
        CompoundTag data = holder.getPersistentData();
        String suffix = stolenOwnerKeySuffix(mapping);
        String ownerKey = PLAYER_STOLEN_OWNER_PREFIX + suffix;
        if (!data.m_128403_(ownerKey)) return Optional.empty();
        String ownerName = data.m_128461_(PLAYER_STOLEN_OWNER_NAME_PREFIX + suffix);
        if (ownerName.isBlank()) ownerName = "another player";
        return Optional.of(new KwamiBondOwnership.Owner(data.m_128342_(ownerKey), ownerName));
    }

    private static void clearCachedStolenOwner(ServerPlayer holder, KwamiMapping mapping) {
        CompoundTag data = holder.getPersistentData();
        String suffix = stolenOwnerKeySuffix(mapping);
        data.m_128473_(PLAYER_STOLEN_OWNER_PREFIX + suffix);
        data.m_128473_(PLAYER_STOLEN_OWNER_NAME_PREFIX + suffix);
    }

    /**
     * The type path alone forms the suffix, so types in different namespaces with the same path
     * share one key.
     */
    private static String stolenOwnerKeySuffix(KwamiMapping mapping) {
        return mapping.kwamiType().m_135815_();
    }

    /**
     * Writes the owner onto every entity of the kind within 48 blocks that has no owner tag.
     */
    private static void tagNearbyKwamisIfMissing(ServerPlayer holder, KwamiMapping mapping, KwamiBondOwnership.Owner owner) {
        if (!(holder.m_9236_() instanceof ServerLevel level)) return;
        AABB searchArea = holder.m_20191_().m_82400_(BOND_OWNER_ENTITY_SEARCH_RADIUS);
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
     * Clears the bond owner on every entity of the kind within 48 blocks whose tag names this
     * player, and their vanilla ownership if it is this player's.
     */
    private static void clearBondOwnerOnNearbyKwamis(ServerPlayer player, KwamiMapping mapping) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        AABB searchArea = player.m_20191_().m_82400_(BOND_OWNER_ENTITY_SEARCH_RADIUS);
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
     * Takes one matching stack from the first curio handler that has one, in the handler map's
     * iteration order, and notifies the player's container.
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
     * Inserts into the first handler with a free slot that accepts the stack.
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
     * The curios lookup may return a Forge LazyOptional or a plain Optional; anything else counts
     * as no inventory.
     */
    private static Optional<?> resolveCuriosInventory(Object inventoryResult) {
        if (inventoryResult instanceof LazyOptional<?> lazyOptional) return lazyOptional.resolve();
        if (inventoryResult instanceof Optional<?> optional) return optional;
        return Optional.empty();
    }

    /**
     * The slot is rewritten with a copy one item smaller, or emptied, and the single taken item is
     * returned.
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
     * First empty slot that isItemValid accepts gets one copy. A handler without isItemValid, or
     * one returning a non-Boolean, accepts any stack.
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
     * Only public methods, inherited ones included, are found by getMethod; setAccessible lets
     * them be called on handler classes that are not public.
     */
    private static Method accessibleMethod(Object target, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = target.getClass().getMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * Returns null instead of throwing when the method does not exist.
     */
    private static Method optionalMethod(Object target, String name, Class<?>... parameterTypes) {
        try {
            return accessibleMethod(target, name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static boolean canPlaceInCurioSlot(Object target, Method isItemValid, int slot, ItemStack stack) throws ReflectiveOperationException {
        if (isItemValid == null) return true;
        Object result = isItemValid.invoke(target, slot, stack);
        return !(result instanceof Boolean valid) || valid;
    }

    /**
     * The inventory is tried first; when it reports failure, the stack goes through the player's
     * drop call.
     */
    private static void giveBackMiraculous(ServerPlayer player, ItemStack stack) {
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
    }

    /**
     * Reads the companion mod's transformed flag; a missing capability counts as not transformed.
     */
    private static boolean isPlayerTransformed(ServerPlayer player) {
        return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve()
                .map(variables -> variables.is_player_transformed).orElse(false);
    }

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

    /**
     * Clears the kind's equipped flags in the companion mod's variables and syncs them; does
     * nothing without the capability.
     */
    private static void clearEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType) {
        player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
                .ifPresent(variables -> clearEquippedMiraculousVariables(kwamiType, player, variables));
    }

    private static void markEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType) {
        markEquippedMiraculousVariables(player, kwamiType, ItemStack.f_41583_);
    }

    /**
     * The stack supplies the camo preference; an empty stack leaves the stored camo unchanged.
     */
    private static void markEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType, ItemStack stack) {
        player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
                .ifPresent(variables -> applyEquippedMiraculousVariables(stack, kwamiType, player, variables));
    }

    /**
     * Value written to main_miraculous for each kind; unknown kinds give "" and leave the field
     * unchanged.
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

    /**
     * True when main_miraculous holds this kind's name; null or blank never matches.
     */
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

    /**
     * True when some entity of the kind within 32 blocks of the box belongs to this box, owner and
     * kind.
     */
    private static boolean hasExistingBoxKwami(ServerLevel level, BlockPos pos, UUID owner, KwamiMapping mapping) {
        AABB searchArea = new AABB(pos).m_82400_(EXISTING_KWAMI_SEARCH_RADIUS);
        return !level.m_6443_(LivingEntity.class, searchArea, entity -> entity.m_6095_() == mapping.entityType().get()
                && belongsToBox(entity, pos, owner, mapping.kwamiType())).isEmpty();
    }

    /**
     * Counts kwamis of any kind belonging to this box and owner; processMiracleBox compares the
     * count against MAX_ACTIVE_BOX_KWAMIS.
     */
    private static int countExistingBoxKwamis(ServerLevel level, BlockPos pos, UUID owner) {
        AABB searchArea = new AABB(pos).m_82400_(EXISTING_KWAMI_SEARCH_RADIUS);
        return level.m_6443_(LivingEntity.class, searchArea,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS) && belongsToBox(entity, pos, owner)).size();
    }

    /**
     * True when another kwami of this kind for the same box and owner spawned earlier, or at the
     * same time with a smaller UUID. Example: spawn times 100 and 120 mean the 120 copy yields.
     */
    private static boolean hasPreferredDuplicate(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data, KwamiMapping mapping) {
        if (!data.m_128403_(ENTITY_BOX_OWNER_KEY)) return false;
        long spawnTime = data.m_128454_(ENTITY_SPAWN_TIME_KEY);
        UUID owner = data.m_128342_(ENTITY_BOX_OWNER_KEY);
        AABB searchArea = new AABB(boxPos).m_82400_(EXISTING_KWAMI_SEARCH_RADIUS);
        for (LivingEntity other : level.m_6443_(LivingEntity.class, searchArea, entity -> entity != kwami
                && entity.m_6095_() == mapping.entityType().get()
                && belongsToBox(entity, boxPos, owner, mapping.kwamiType()))) {
            CompoundTag otherData = other.getPersistentData();
            long otherSpawnTime = otherData.m_128454_(ENTITY_SPAWN_TIME_KEY);
            if (otherSpawnTime < spawnTime) return true;
            if (otherSpawnTime == spawnTime && other.m_20148_().compareTo(kwami.m_20148_()) < 0) return true;
        }
        return false;
    }

    /**
     * Box flag, box owner, exact box coordinates and type string must all match; the dimension is
     * not compared.
     */
    private static boolean belongsToBox(LivingEntity entity, BlockPos pos, UUID owner, ResourceLocation kwamiType) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128471_(ENTITY_BOX_FLAG_KEY)
                && data.m_128403_(ENTITY_BOX_OWNER_KEY)
                && data.m_128342_(ENTITY_BOX_OWNER_KEY).equals(owner)
                && data.m_128451_(ENTITY_BOX_X_KEY) == pos.m_123341_()
                && data.m_128451_(ENTITY_BOX_Y_KEY) == pos.m_123342_()
                && data.m_128451_(ENTITY_BOX_Z_KEY) == pos.m_123343_()
                && kwamiType.toString().equals(data.m_128461_(ENTITY_KWAMI_TYPE_KEY));
    }

    /**
     * Same test without the kind, for counting all of a box's kwamis.
     */
    private static boolean belongsToBox(LivingEntity entity, BlockPos pos, UUID owner) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128471_(ENTITY_BOX_FLAG_KEY)
                && data.m_128403_(ENTITY_BOX_OWNER_KEY)
                && data.m_128342_(ENTITY_BOX_OWNER_KEY).equals(owner)
                && data.m_128451_(ENTITY_BOX_X_KEY) == pos.m_123341_()
                && data.m_128451_(ENTITY_BOX_Y_KEY) == pos.m_123342_()
                && data.m_128451_(ENTITY_BOX_Z_KEY) == pos.m_123343_();
    }

    /**
     * Only the active item counts as being in the box; camo variants do not.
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

    /**
     * Finds the nearest container within range of the box that holds liked food. Miracle boxes are
     * skipped. Without no-clip, the kwami's bounding box must also fit at the spot above the
     * chest. Only chunks that are already loaded are read.
     */
    private static FoodChest findNearestFoodChest(ServerLevel level, BlockPos boxPos, LivingEntity kwami, KwamiMapping mapping, boolean canNoClip) {
        FoodChest closest = null;
        double closestDistance = Double.MAX_VALUE;

        // Scan loaded chunks within 20 blocks horizontally and 10 blocks vertically of the box.
        int minChunkX = boxPos.m_123341_() - FOOD_SEARCH_RADIUS >> 4;
        int maxChunkX = boxPos.m_123341_() + FOOD_SEARCH_RADIUS >> 4;
        int minChunkZ = boxPos.m_123343_() - FOOD_SEARCH_RADIUS >> 4;
        int maxChunkZ = boxPos.m_123343_() + FOOD_SEARCH_RADIUS >> 4;
        int minY = boxPos.m_123342_() - FOOD_SEARCH_VERTICAL_RADIUS;
        int maxY = boxPos.m_123342_() + FOOD_SEARCH_VERTICAL_RADIUS;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.m_46805_(new BlockPos(chunkX << 4, boxPos.m_123342_(), chunkZ << 4))) continue;
                LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
                for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                    BlockPos candidate = blockEntity.m_58899_();
                    // 400 is 20 squared; distance is measured from the box, not the kwami.
                    if (candidate.m_123342_() < minY || candidate.m_123342_() > maxY) continue;
                    if (distanceSqr(candidate, boxPos) > 400.0D) continue;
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
     * Removes one item from the first liked-food slot and marks the container changed; empty when
     * there is none.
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

    private record FoodChest(BlockPos pos) {}

    /**
     * An Animal kwami's own food check comes first, then the mapping's fallback foods.
     */
    private static boolean isLikedFood(LivingEntity kwami, KwamiMapping mapping, ItemStack stack) {
        if (kwami instanceof Animal animal && animal.m_6898_(stack)) {
            return true;
        }
        for (Supplier<? extends Item> fallbackFood : mapping.fallbackFoods()) {
            if (stack.m_150930_(fallbackFood.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the chest once by firing the block's event with parameters 1, 1 and playing a sound;
     * the open flag stops repeats.
     */
    private static void openFoodChest(ServerLevel level, BlockPos chestPos, CompoundTag data) {
        if (data.m_128471_(ENTITY_CHEST_OPEN_KEY)) {
            return;
        }
        BlockState state = level.m_8055_(chestPos);
        level.m_7696_(chestPos, state.m_60734_(), 1, 1);
        level.m_5594_(null, chestPos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5F, 0.95F + level.f_46441_.m_188501_() * 0.1F);
        data.m_128379_(ENTITY_CHEST_OPEN_KEY, true);
    }

    /**
     * Fires the event with 1, 0 when the chest is still loaded, and always clears the open flag so
     * a later call does nothing.
     */
    private static void closeFoodChestIfNeeded(ServerLevel level, CompoundTag data) {
        if (!data.m_128471_(ENTITY_CHEST_OPEN_KEY)) {
            return;
        }
        BlockPos chestPos = getChestPos(data);
        if (chestPos != null && level.m_46805_(chestPos)) {
            BlockState state = level.m_8055_(chestPos);
            level.m_7696_(chestPos, state.m_60734_(), 1, 0);
            level.m_5594_(null, chestPos, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.5F, 0.95F + level.f_46441_.m_188501_() * 0.1F);
        }
        data.m_128379_(ENTITY_CHEST_OPEN_KEY, false);
    }

    /**
     * Plays the eating animation, a hand swing, item particles of the recorded food when it
     * resolves, and a sound.
     */
    private static void playEatingFeedback(ServerLevel level, LivingEntity kwami, CompoundTag data) {
        setAnimation(kwami, "eating");
        kwami.m_21011_(InteractionHand.MAIN_HAND, true);
        ItemStack food = getFoodStack(data);
        if (!food.m_41619_()) {
            level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, food), kwami.m_20185_(), kwami.m_20186_() + kwami.m_20206_() * 0.55D, kwami.m_20189_(), 6, 0.16D, 0.12D, 0.16D, 0.035D);
        }
        level.m_5594_(null, kwami.m_20183_(), SoundEvents.f_11912_, SoundSource.NEUTRAL, 0.45F, 1.0F + level.f_46441_.m_188501_() * 0.2F);
    }

    /**
     * Empty when the saved id is missing, unregistered or resolves to Items.f_41852_.
     */
    private static ItemStack getFoodStack(CompoundTag data) {
        ResourceLocation foodId = ResourceLocation.m_135820_(data.m_128461_(ENTITY_FOOD_ITEM_KEY));
        if (foodId == null) {
            return ItemStack.f_41583_;
        }
        Item food = ForgeRegistries.ITEMS.getValue(foodId);
        if (food == null || food == Items.f_41852_) {
            return ItemStack.f_41583_;
        }
        return new ItemStack(food);
    }

    /**
     * Picks a new explore target around the box. Each of 12 attempts uses 4 seed slots: angle,
     * radius from 1.4 to the maximum, and height 0.9 to 4.1 with no-clip or 0.9 to 3.3 without.
     * Without no-clip a target must fit the kwami and be in clear sight. Example: with maximum 12
     * and a unit of 0.5 the radius is 6.7.
     */
    private static void chooseExploreTarget(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data) {
        int salt = data.m_128451_(ENTITY_TARGET_SALT_KEY) + 1;
        data.m_128405_(ENTITY_TARGET_SALT_KEY, salt);
        long seed = kwami.m_20148_().getMostSignificantBits() ^ kwami.m_20148_().getLeastSignificantBits() ^ boxPos.m_121878_() ^ salt * -7046029254386353131L;
        boolean canNoClip = data.m_128471_(ENTITY_ACTIVE_NOCLIP_KEY);
        double maxRadius = canNoClip ? EXPLORE_RADIUS : ROOM_EXPLORE_RADIUS;

        for (int attempt = 0; attempt < 12; attempt++) {
            int saltOffset = attempt * 4;
            double angle = seedUnit(seed, saltOffset) * Math.PI * 2.0D;
            double radius = 1.4D + seedUnit(seed, saltOffset + 1) * (maxRadius - 1.4D);
            double height = 0.90D + seedUnit(seed, saltOffset + 2) * (canNoClip ? 3.2D : 2.4D);
            Vec3 candidate = new Vec3(boxPos.m_123341_() + 0.5D + Math.cos(angle) * radius, boxPos.m_123342_() + height, boxPos.m_123343_() + 0.5D + Math.sin(angle) * radius);
            if (!canNoClip && !canUseExploreTarget(level, kwami, candidate)) {
                continue;
            }

            setTarget(data, candidate);
            data.m_128356_(ENTITY_TARGET_EXPIRES_KEY, level.m_46467_() + EXPLORE_TARGET_MIN_TICKS + (int) (seedUnit(seed, 49) * EXPLORE_TARGET_RANDOM_TICKS));
            data.m_128356_(ENTITY_PHASE_STARTED_KEY, level.m_46467_());
            return;
        }

        // When all 12 attempts fail, the kwami aims 1.35 above the box top, or stays where it is
        // if even that is blocked.
        Vec3 fallback = boxTopCenter(boxPos).m_82520_(0.0D, 1.35D, 0.0D);
        if (!canNoClip && !canUseExploreTarget(level, kwami, fallback)) {
            fallback = kwami.m_20182_();
        }
        setTarget(data, fallback);
        data.m_128356_(ENTITY_TARGET_EXPIRES_KEY, level.m_46467_() + EXPLORE_TARGET_MIN_TICKS);
        data.m_128356_(ENTITY_PHASE_STARTED_KEY, level.m_46467_());
    }

    /**
     * Adds a small drift of up to 0.16 blocks horizontally and 0.11 vertically, phased by the
     * target salt.
     */
    private static Vec3 addWanderBob(Vec3 target, CompoundTag data, long gameTime) {
        double phase = data.m_128451_(ENTITY_TARGET_SALT_KEY) * 0.73D;
        return target.m_82520_(Math.sin(gameTime * 0.060D + phase) * 0.16D, Math.sin(gameTime * 0.045D + phase * 1.7D) * 0.11D, Math.cos(gameTime * 0.055D + phase) * 0.16D);
    }

    /**
     * Gentle steering for outings: speed is min(max, 0.014 + 0.032 * distance), blended as 88% of
     * the old velocity and 12% of the wanted one, then capped. Example: 5 blocks away with max
     * 0.16 gives 0.174, capped to 0.16. Navigation is used only without no-clip, and within 0.08
     * blocks the velocity is halved.
     */
    private static void moveToward(LivingEntity kwami, Vec3 target, double maxSpeed) {
        Vec3 direction = target.m_82546_(kwami.m_20182_());
        double distance = direction.m_82553_();
        if (distance <= 0.08D) {
            kwami.m_20256_(kwami.m_20184_().m_82490_(0.5D));
            return;
        }

        if (!kwami.f_19794_ && kwami instanceof Mob mob) {
            double navigationSpeed = Math.max(0.16D, maxSpeed * 1.7D);
            mob.m_21566_().m_6849_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
            mob.m_21573_().m_26519_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
        }

        double movementSpeed = Math.min(maxSpeed, 0.014D + distance * 0.032D);
        Vec3 wantedMovement = direction.m_82541_().m_82490_(movementSpeed);
        Vec3 movement = kwami.m_20184_().m_82490_(0.88D).m_82549_(wantedMovement.m_82490_(0.12D));
        if (movement.m_82553_() > maxSpeed) {
            movement = movement.m_82541_().m_82490_(maxSpeed);
        }
        kwami.m_20256_(movement);
        kwami.m_146922_((float) (Math.atan2(direction.m_7094_(), direction.m_7096_()) * 180.0D / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        kwami.f_19864_ = true;
    }

    /**
     * Faster steering for couriers, with recovery. Speed is min(max, 0.18 + 0.11 * distance),
     * blended as 45% old and 55% wanted. Recovery runs in order: long-distance catch-up,
     * blocked-line no-clip, and stall no-clip for jobs; plain stall no-clip for anything else. The
     * first that acts ends the call.
     */
    private static void moveTowardCourier(LivingEntity kwami, Vec3 target, double maxSpeed) {
        CompoundTag data = kwami.getPersistentData();
        boolean activeCourierJob = hasActiveCourierData(data);
        boolean boxReturnJob = isBoxReturnJob(data);
        boolean recoverableTravelJob = activeCourierJob || boxReturnJob;
        boolean temporaryNoClip = temporaryCourierNoClipActive(kwami, data);
        if (recoverableTravelJob) {
            prepareCourierFlight(kwami, temporaryNoClip);
        } else if (temporaryNoClip) {
            prepareTemporaryCourierNoClip(kwami);
        }

        Vec3 current = kwami.m_20182_();
        Vec3 direction = target.m_82546_(current);
        double distance = direction.m_82553_();
        if (distance <= 0.08D) {
            // On arrival the velocity drops to 35% and temporary no-clip ends; stall memory is
            // cleared only for travel jobs.
            kwami.m_20256_(kwami.m_20184_().m_82490_(0.35D));
            clearTemporaryCourierNoClip(data);
            if (recoverableTravelJob) {
                clearCourierMovementMemory(data);
            }
            return;
        }

        if (activeCourierJob
                && !data.m_128471_(ENTITY_DEATH_RECOVERY_KEY)
                && catchUpLongDistanceCourier(kwami, data, target, direction, distance, maxSpeed)) {
            return;
        }

        if (recoverableTravelJob
                && activateTemporaryNoClipWhenPathBlocked(kwami, data, current, target, direction, distance, maxSpeed)) {
            return;
        }
        if (recoverableTravelJob
                && recoverStuckCourier(kwami, data, current, target, direction, distance, maxSpeed)) {
            return;
        }
        if (!recoverableTravelJob
                && activateTemporaryNoClipWhenStuck(kwami, data, current, direction, distance, maxSpeed)) {
            return;
        }

        if (!kwami.f_19794_ && kwami instanceof Mob mob) {
            double navigationSpeed = Math.max(0.16D, maxSpeed * 1.7D);
            mob.m_21566_().m_6849_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
            mob.m_21573_().m_26519_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
        }

        double movementSpeed = Math.min(maxSpeed, 0.18D + distance * 0.11D);
        Vec3 wantedMovement = direction.m_82541_().m_82490_(movementSpeed);
        Vec3 movement = kwami.m_20184_().m_82490_(0.45D).m_82549_(wantedMovement.m_82490_(0.55D));
        if (movement.m_82553_() > maxSpeed) {
            movement = movement.m_82541_().m_82490_(maxSpeed);
        }
        kwami.m_20256_(movement);
        kwami.m_146922_((float) (Math.atan2(direction.m_7094_(), direction.m_7096_()) * 180.0D / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        kwami.f_19864_ = true;
    }

    /**
     * A box kwami in the return phase gets the same recovery as courier jobs.
     */
    private static boolean isBoxReturnJob(CompoundTag data) {
        return data.m_128471_(ENTITY_BOX_FLAG_KEY)
                && PHASE_RETURN.equals(data.m_128461_(ENTITY_PHASE_KEY));
    }

    /**
     * Moves a courier that is far from its target and out of everyone's sight to close to the
     * target. The gap left is min(14, max(1.4, distance - 0.5)). Example: 100 blocks away leaves
     * 14 blocks, with a speed of up to 0.48 toward the target. The chunk at the landing point is
     * requested first.
     */
    private static boolean catchUpLongDistanceCourier(LivingEntity kwami,
                                                      CompoundTag data,
                                                      Vec3 target,
                                                      Vec3 direction,
                                                      double distance,
                                                      double maxSpeed) {
        if (distance <= COURIER_LONG_DISTANCE_CATCHUP_DISTANCE || isCourierVisibleToAnyPlayer(kwami)) {
            return false;
        }

        Vec3 normal = direction.m_82541_();
        double gap = Math.min(COURIER_LONG_DISTANCE_TARGET_GAP, Math.max(COURIER_RECOVERY_TARGET_GAP, distance - 0.5D));
        Vec3 catchUpPosition = target.m_82546_(normal.m_82490_(gap));
        if (kwami.m_9236_() instanceof ServerLevel level) {
            ensureChunkLoaded(level, BlockPos.m_274446_(catchUpPosition));
        }
        kwami.m_6021_(catchUpPosition.m_7096_(), catchUpPosition.m_7098_(), catchUpPosition.m_7094_());
        kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.48D)));
        kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0D / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        rememberCourierPosition(data, catchUpPosition);
        data.m_128405_(ENTITY_COURIER_STUCK_TICKS_KEY, 0);
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * True when any player in the kwami's level is within 96 blocks.
     */
    private static boolean isCourierVisibleToAnyPlayer(LivingEntity kwami) {
        if (!(kwami.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        double visibleDistanceSqr = COURIER_VISIBLE_FLIGHT_RADIUS * COURIER_VISIBLE_FLIGHT_RADIUS;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(kwami) <= visibleDistanceSqr) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasActiveCourierData(CompoundTag data) {
        return data.m_128471_(ENTITY_RETURN_FLAG_KEY)
                || data.m_128471_(ENTITY_DELIVERY_FLAG_KEY)
                || data.m_128471_(ENTITY_RECALL_FLAG_KEY);
    }

    /**
     * Sets no-clip as given; navigation is stopped only when no-clip is on.
     */
    private static void prepareCourierFlight(LivingEntity kwami, boolean noClip) {
        kwami.f_19794_ = noClip;
        kwami.m_20242_(true);
        kwami.m_6853_(false);
        kwami.f_19789_ = 0.0F;
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            if (noClip) {
                mob.m_21573_().m_26573_();
            }
        }
    }

    private static void prepareTemporaryCourierNoClip(LivingEntity kwami) {
        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        kwami.m_6853_(false);
        kwami.f_19789_ = 0.0F;
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Within 0.75 blocks the memory is reset so a later approach starts fresh. Otherwise, once
     * courierHasStalled reports 40 calls without progress, the courier gets 160 ticks of no-clip
     * and is pushed straight at the target at up to 0.42.
     */
    private static boolean recoverStuckCourier(LivingEntity kwami,
                                               CompoundTag data,
                                               Vec3 current,
                                               Vec3 target,
                                               Vec3 direction,
                                               double distance,
                                               double maxSpeed) {
        if (distance <= COURIER_STUCK_MIN_DISTANCE) {
            clearCourierMovementMemory(data);
            rememberCourierProgress(data, current, distance);
            return false;
        }

        if (!courierHasStalled(data, current, distance)) {
            return false;
        }

        Vec3 normal = direction.m_82541_();
        activateTemporaryCourierNoClip(kwami, data);
        kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.42D)));
        kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0D / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * Counts consecutive calls whose line to the target hits a block. At 10, or 5 when pinned
     * vertically, the counter resets and the courier gets 160 ticks of no-clip and a push of up to
     * 0.48. A clear line or active no-clip resets the count.
     */
    private static boolean activateTemporaryNoClipWhenPathBlocked(LivingEntity kwami,
                                                                  CompoundTag data,
                                                                  Vec3 current,
                                                                  Vec3 target,
                                                                  Vec3 direction,
                                                                  double distance,
                                                                  double maxSpeed) {
        if (distance <= COURIER_STUCK_MIN_DISTANCE || temporaryCourierNoClipActive(kwami, data)) {
            data.m_128473_(ENTITY_COURIER_BLOCKED_TICKS_KEY);
            return false;
        }

        if (!(kwami.m_9236_() instanceof ServerLevel level) || !courierPathBlocked(level, kwami, current, target)) {
            data.m_128473_(ENTITY_COURIER_BLOCKED_TICKS_KEY);
            return false;
        }

        int blockedTicks = data.m_128451_(ENTITY_COURIER_BLOCKED_TICKS_KEY) + 1;
        data.m_128405_(ENTITY_COURIER_BLOCKED_TICKS_KEY, blockedTicks);
        // A kwami stuck straight above or below its target gives up on the path sooner
        int threshold = courierIsVerticallyPinned(current, target)
                ? COURIER_VERTICAL_BLOCKED_NOCLIP_TICKS
                : COURIER_BLOCKED_NOCLIP_TICKS;
        if (blockedTicks < threshold) {
            return false;
        }

        data.m_128405_(ENTITY_COURIER_BLOCKED_TICKS_KEY, 0);
        Vec3 normal = direction.m_82541_();
        activateTemporaryCourierNoClip(kwami, data);
        kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.48D)));
        kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0D / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * Ray from the kwami's mid-height to the target against block colliders, ignoring fluids.
     */
    private static boolean courierPathBlocked(ServerLevel level, LivingEntity kwami, Vec3 current, Vec3 target) {
        Vec3 start = current.m_82520_(0.0D, kwami.m_20206_() * 0.5D, 0.0D);
        HitResult hit = level.m_45547_(new ClipContext(start,
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                kwami));
        return hit.m_6662_() != HitResult.Type.MISS;
    }

    /**
     * Pinned means within 2 blocks horizontally (4 squared) and at least 0.75 blocks above or
     * below the target.
     */
    private static boolean courierIsVerticallyPinned(Vec3 current, Vec3 target) {
        Vec3 delta = target.m_82546_(current);
        double horizontalDistanceSqr = delta.m_7096_() * delta.m_7096_() + delta.m_7094_() * delta.m_7094_();
        return horizontalDistanceSqr <= 4.0D && Math.abs(delta.m_7098_()) >= 0.75D;
    }

    /**
     * Stall recovery for movement that is not a travel job, with the same 40-call rule and 0.42
     * push.
     */
    private static boolean activateTemporaryNoClipWhenStuck(LivingEntity kwami,
                                                             CompoundTag data,
                                                             Vec3 current,
                                                             Vec3 direction,
                                                             double distance,
                                                             double maxSpeed) {
        if (distance <= COURIER_STUCK_MIN_DISTANCE || temporaryCourierNoClipActive(kwami, data)) {
            clearCourierMovementMemory(data);
            rememberCourierProgress(data, current, distance);
            return false;
        }

        if (!courierHasStalled(data, current, distance)) {
            return false;
        }

        Vec3 normal = direction.m_82541_();
        activateTemporaryCourierNoClip(kwami, data);
        kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.42D)));
        kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0D / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * After the stored time passes, no-clip stays on in 20-tick extensions while the kwami's box
     * still collides with something, so it is not left inside a wall.
     */
    private static boolean temporaryCourierNoClipActive(LivingEntity kwami, CompoundTag data) {
        if (!(kwami.m_9236_() instanceof ServerLevel level) || !data.m_128441_(ENTITY_COURIER_TEMP_NOCLIP_UNTIL_KEY)) {
            return false;
        }

        if (level.m_46467_() > data.m_128454_(ENTITY_COURIER_TEMP_NOCLIP_UNTIL_KEY)) {
            // Keep no-clip a little longer while the kwami is still inside blocks
            if (!level.m_45756_(kwami, kwami.m_20191_())) {
                data.m_128356_(ENTITY_COURIER_TEMP_NOCLIP_UNTIL_KEY, level.m_46467_() + 20L);
                return true;
            }
            data.m_128473_(ENTITY_COURIER_TEMP_NOCLIP_UNTIL_KEY);
            return false;
        }

        return true;
    }

    private static void activateTemporaryCourierNoClip(LivingEntity kwami, CompoundTag data) {
        if (kwami.m_9236_() instanceof ServerLevel level) {
            data.m_128356_(ENTITY_COURIER_TEMP_NOCLIP_UNTIL_KEY, level.m_46467_() + COURIER_TEMP_NOCLIP_TICKS);
        }
        prepareTemporaryCourierNoClip(kwami);
    }

    private static void clearTemporaryCourierNoClip(CompoundTag data) {
        data.m_128473_(ENTITY_COURIER_TEMP_NOCLIP_UNTIL_KEY);
        data.m_128473_(ENTITY_COURIER_BLOCKED_TICKS_KEY);
    }

    private static void rememberCourierPosition(CompoundTag data, Vec3 position) {
        data.m_128347_(ENTITY_COURIER_LAST_X_KEY, position.m_7096_());
        data.m_128347_(ENTITY_COURIER_LAST_Y_KEY, position.m_7098_());
        data.m_128347_(ENTITY_COURIER_LAST_Z_KEY, position.m_7094_());
    }

    private static void rememberCourierProgress(CompoundTag data, Vec3 position, double distance) {
        rememberCourierPosition(data, position);
        data.m_128347_(ENTITY_COURIER_LAST_DISTANCE_KEY, distance);
    }

    /**
     * Example: last distance 10 needs 9.88 or less to count as progress and reset the counter;
     * otherwise the counter rises, and at 40 it resets and reports a stall.
     */
    private static boolean courierHasStalled(CompoundTag data, Vec3 current, double distance) {
        if (!data.m_128441_(ENTITY_COURIER_LAST_DISTANCE_KEY)) {
            rememberCourierProgress(data, current, distance);
            data.m_128405_(ENTITY_COURIER_STUCK_TICKS_KEY, 0);
            return false;
        }

        double lastDistance = data.m_128459_(ENTITY_COURIER_LAST_DISTANCE_KEY);
        if (distance <= lastDistance - COURIER_STUCK_PROGRESS_DISTANCE) {
            rememberCourierProgress(data, current, distance);
            data.m_128405_(ENTITY_COURIER_STUCK_TICKS_KEY, 0);
            return false;
        }

        int stuckTicks = data.m_128451_(ENTITY_COURIER_STUCK_TICKS_KEY) + 1;
        data.m_128405_(ENTITY_COURIER_STUCK_TICKS_KEY, stuckTicks);
        if (stuckTicks < COURIER_STUCK_RECOVERY_TICKS) {
            return false;
        }

        rememberCourierProgress(data, current, distance);
        data.m_128405_(ENTITY_COURIER_STUCK_TICKS_KEY, 0);
        return true;
    }

    /**
     * Removes every stall key so the next call starts a fresh comparison.
     */
    private static void clearCourierMovementMemory(CompoundTag data) {
        data.m_128473_(ENTITY_COURIER_LAST_X_KEY);
        data.m_128473_(ENTITY_COURIER_LAST_Y_KEY);
        data.m_128473_(ENTITY_COURIER_LAST_Z_KEY);
        data.m_128473_(ENTITY_COURIER_LAST_DISTANCE_KEY);
        data.m_128473_(ENTITY_COURIER_STUCK_TICKS_KEY);
        data.m_128473_(ENTITY_COURIER_BLOCKED_TICKS_KEY);
    }

    /**
     * No-clip needs an owner entry, the owner online on the server, and a bond of at least 50% for
     * this kwami type with no-clip enabled. A missing capability or bond gives false.
     */
    private static boolean shouldNoClip(ServerLevel level, CompoundTag data, KwamiMapping mapping) {
        // The result feeds both the kwami's no-clip field and the stored flag read by the explore
        // code.
        if (!data.m_128403_(ENTITY_BOX_OWNER_KEY)) {
            return false;
        }

        Optional<ServerPlayer> owner = getOwnerPlayer(level, data);
        if (owner.isEmpty()) {
            return false;
        }

        return owner.get().getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .filter(entry -> entry.percent() >= KwamiBond.FRIEND_THRESHOLD)
                .map(KwamiBond.Entry::noClipEnabled)
                .orElse(false);
    }

	/**
	 * Empty when the key is missing or no player with that UUID is found by the server's player
	 * list.
	 */
	private static Optional<ServerPlayer> getOwnerPlayer(ServerLevel level, CompoundTag data) {
		if (!data.m_128403_(ENTITY_BOX_OWNER_KEY))
			return Optional.empty();

		return Optional.ofNullable(level.m_7654_().m_6846_().m_11259_(data.m_128342_(ENTITY_BOX_OWNER_KEY)));
	}

	/**
	 * Tests only whether the kwami's box fits at the spot 1.2 above the chest; no path is checked.
	 */
	private static boolean canReachChest(ServerLevel level, LivingEntity kwami, BlockPos chestPos) {
		Vec3 target = new Vec3(chestPos.m_123341_() + 0.5D, chestPos.m_123342_() + 1.2D, chestPos.m_123343_() + 0.5D);
		AABB targetBox = kwami.m_20191_().m_82383_(target.m_82546_(kwami.m_20182_()));
		return level.m_45756_(kwami, targetBox);
	}

	/**
	 * The target must fit the kwami's box and be in clear line from its mid-height.
	 */
	private static boolean canUseExploreTarget(ServerLevel level, LivingEntity kwami, Vec3 target) {
		AABB targetBox = kwami.m_20191_().m_82383_(target.m_82546_(kwami.m_20182_()));
		return level.m_45756_(kwami, targetBox) && hasClearLine(level, kwami, target);
	}

	private static boolean hasClearLine(ServerLevel level, LivingEntity kwami, Vec3 target) {
		Vec3 start = kwami.m_20182_().m_82520_(0.0D, kwami.m_20206_() * 0.5D, 0.0D);
		HitResult hit = level.m_45547_(new ClipContext(start, target, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, kwami));
		return hit.m_6662_() == HitResult.Type.MISS;
	}

	/**
	 * A block whose state has an integer "animation" property that allows 1 is set to 1 with flag
	 * 3; other boxes stay unchanged.
	 */
	private static void triggerOpeningAnimation(ServerLevel level, BlockPos pos, BlockState state) {
		Property<?> property = state.m_60734_().m_49965_().m_61081_("animation");
		if (property instanceof IntegerProperty animationProperty && animationProperty.m_6908_().contains(1)) {
			level.m_7731_(pos, state.m_61124_(animationProperty, 1), 3);
			return;
		}
	}

	/**
	 * A block counts as a box when it carries the MIRACLE_BOXES tag, or when its id in the
	 * companion namespace starts with "miracle_box_" or is one of the two named boxes.
	 */
	public static boolean isMiracleBoxBlock(BlockState state) {
		if (state.m_204336_(BeldeBexTags.MIRACLE_BOXES))
			return true;

		ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
		return blockId != null && NASTIA_NAMESPACE.equals(blockId.m_135827_()) && (blockId.m_135815_().startsWith("miracle_box_") || "mirage_miracle_box".equals(blockId.m_135815_()) || "seawing_box".equals(blockId.m_135815_()));
	}

	/**
	 * False for unknown kinds and for boxes without the active item.
	 */
	public static boolean boxHasActiveMiraculous(BlockEntity blockEntity, ResourceLocation kwamiType) {
		KwamiMapping mapping = getMappingForKwami(kwamiType);
		return mapping != null && boxContainsKwami(blockEntity, mapping);
	}

	/**
	 * Same claim-or-check as claimOrCheckOwner, with null guards.
	 */
	public static boolean playerOwnsMiracleBox(ServerPlayer player, BlockEntity blockEntity) {
		if (player == null || blockEntity == null)
			return false;

		UUID owner = getOwner(blockEntity);
		if (owner == null) {
			setOwner(blockEntity, player.m_20148_());
			return true;
		}
		return owner.equals(player.m_20148_());
	}

	/**
	 * This reads "BeldeBexOwner" from the block entity. getOwnerPlayer reads
	 * "BeldeBexMiracleBoxOwner" from a different tag.
	 */
	private static UUID getOwner(BlockEntity blockEntity) {
		CompoundTag data = blockEntity.getPersistentData();
		return data.m_128403_(BOX_OWNER_KEY) ? data.m_128342_(BOX_OWNER_KEY) : null;
	}

	/**
	 * Also marks the block entity changed so the new owner is saved.
	 */
	private static void setOwner(BlockEntity blockEntity, UUID owner) {
		blockEntity.getPersistentData().m_128362_(BOX_OWNER_KEY, owner);
		blockEntity.m_6596_();
	}

	/**
	 * Normalises the type first, so variant ids map to the same entry.
	 */
	private static KwamiMapping getMappingForKwami(ResourceLocation kwamiType) {
		if (kwamiType == null)
			return null;

		ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
		for (KwamiMapping mapping : KWAMI_MAPPINGS) {
			if (mapping.kwamiType().equals(normalizedKwamiType))
				return mapping;
		}
		return null;
	}

	/**
	 * First mapping in list order whose matches accepts the stack; null for empty stacks.
	 */
	private static KwamiMapping getMappingForMiraculous(ItemStack stack) {
		if (stack.m_41619_())
			return null;

		for (KwamiMapping mapping : KWAMI_MAPPINGS) {
			if (mapping.matches(stack))
				return mapping;
		}
		return null;
	}

	/**
	 * Each kwagatama item selects its kind; other items give null.
	 */
	private static KwamiMapping getMappingForKwagatama(ItemStack stack) {
		if (stack.m_41619_())
			return null;

		String kwamiPath;
		if (stack.m_150930_(BeldeBex.TIKKI_KWAGATAMA.get())) {
			kwamiPath = "tikki";
		} else if (stack.m_150930_(BeldeBex.PLAGG_KWAGATAMA.get())) {
			kwamiPath = "plagg";
		} else if (stack.m_150930_(BeldeBex.NOOROO_KWAGATAMA.get())) {
			kwamiPath = "nooroo";
		} else if (stack.m_150930_(BeldeBex.DUUSU_KWAGATAMA.get())) {
			kwamiPath = "duusu";
		} else if (stack.m_150930_(BeldeBex.TRIXX_KWAGATAMA.get())) {
			kwamiPath = "trixx";
		} else if (stack.m_150930_(BeldeBex.POLLEN_KWAGATAMA.get())) {
			kwamiPath = "pollen";
		} else if (stack.m_150930_(BeldeBex.WAYZZ_KWAGATAMA.get())) {
			kwamiPath = "wayzz";
		} else if (stack.m_150930_(BeldeBex.LUUNA_KWAGATAMA.get())) {
			kwamiPath = "luuna";
		} else if (stack.m_150930_(BeldeBex.MEI_SHI_KWAGATAMA.get())) {
			kwamiPath = "mei_shi";
		} else if (stack.m_150930_(BeldeBex.CROAAK_KWAGATAMA.get())) {
			kwamiPath = "croaak";
		} else if (stack.m_150930_(BeldeBex.SASS_KWAGATAMA.get())) {
			kwamiPath = "sass";
		} else {
			return null;
		}

		return getMappingForKwami(kwamiType(kwamiPath));
	}

	/**
	 * Absent keys read as 0, so a kwami without box keys points at the origin.
	 */
	private static BlockPos getBoxPos(CompoundTag data) {
		return new BlockPos(data.m_128451_(ENTITY_BOX_X_KEY), data.m_128451_(ENTITY_BOX_Y_KEY), data.m_128451_(ENTITY_BOX_Z_KEY));
	}

	private static void setChestPos(CompoundTag data, BlockPos pos) {
		data.m_128405_(ENTITY_CHEST_X_KEY, pos.m_123341_());
		data.m_128405_(ENTITY_CHEST_Y_KEY, pos.m_123342_());
		data.m_128405_(ENTITY_CHEST_Z_KEY, pos.m_123343_());
	}

	/**
	 * Null unless all three coordinate keys are present.
	 */
	private static BlockPos getChestPos(CompoundTag data) {
		if (!data.m_128441_(ENTITY_CHEST_X_KEY) || !data.m_128441_(ENTITY_CHEST_Y_KEY) || !data.m_128441_(ENTITY_CHEST_Z_KEY))
			return null;

		return new BlockPos(data.m_128451_(ENTITY_CHEST_X_KEY), data.m_128451_(ENTITY_CHEST_Y_KEY), data.m_128451_(ENTITY_CHEST_Z_KEY));
	}

	private static void setTarget(CompoundTag data, Vec3 target) {
		data.m_128347_(ENTITY_TARGET_X_KEY, target.m_7096_());
		data.m_128347_(ENTITY_TARGET_Y_KEY, target.m_7098_());
		data.m_128347_(ENTITY_TARGET_Z_KEY, target.m_7094_());
	}

	private static Vec3 getTarget(CompoundTag data) {
		if (!data.m_128441_(ENTITY_TARGET_X_KEY) || !data.m_128441_(ENTITY_TARGET_Y_KEY) || !data.m_128441_(ENTITY_TARGET_Z_KEY))
			return null;

		return new Vec3(data.m_128459_(ENTITY_TARGET_X_KEY), data.m_128459_(ENTITY_TARGET_Y_KEY), data.m_128459_(ENTITY_TARGET_Z_KEY));
	}

	private static void setPhase(CompoundTag data, String phase, long gameTime) {
		data.m_128359_(ENTITY_PHASE_KEY, phase);
		data.m_128356_(ENTITY_PHASE_STARTED_KEY, gameTime);
	}

	/**
	 * Calls a public setAnimation(String) on the kwami when it has one; entities without it, and
	 * any invocation failure, are ignored.
	 */
	private static void setAnimation(LivingEntity kwami, String animation) {
		try {
			Method method = kwami.getClass().getMethod("setAnimation", String.class);
			method.invoke(kwami, animation);
		} catch (ReflectiveOperationException ignored) {
		}
	}

	/**
	 * 0.72 above the block base at the block centre; emergence starts here.
	 */
	private static Vec3 boxTopCenter(BlockPos pos) {
		return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.72D, pos.m_123343_() + 0.5D);
	}

	private static Vec3 boxReturnTarget(BlockPos pos) {
		return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.15D, pos.m_123343_() + 0.5D);
	}

	/**
	 * At the mouth when the kwami's box grown by 0.25 meets the box-top volume (0.05 to 0.95
	 * across, 0.55 to 1.8 up, grown by 0.45, 0.25, 0.45), or when within 1.25 blocks horizontally
	 * and 1.65 vertically of the return target.
	 */
	private static boolean isAtBoxReturnMouth(LivingEntity kwami, BlockPos pos) {
		AABB mouth = new AABB(pos.m_123341_() + 0.05D, pos.m_123342_() + 0.55D, pos.m_123343_() + 0.05D,
				pos.m_123341_() + 0.95D, pos.m_123342_() + 1.8D, pos.m_123343_() + 0.95D)
				.m_82377_(0.45D, 0.25D, 0.45D);
		if (kwami.m_20191_().m_82400_(0.25D).m_82381_(mouth))
			return true;
		Vec3 delta = boxReturnTarget(pos).m_82546_(kwami.m_20182_());
		double horizontalDistanceSqr = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
		return horizontalDistanceSqr <= 1.25D * 1.25D && Math.abs(delta.f_82480_) <= 1.65D;
	}

	/**
	 * Squared distance between block corners.
	 */
	private static double distanceSqr(BlockPos first, BlockPos second) {
		double dx = first.m_123341_() - second.m_123341_();
		double dy = first.m_123342_() - second.m_123342_();
		double dz = first.m_123343_() - second.m_123343_();
		return dx * dx + dy * dy + dz * dz;
	}

	private static ResourceLocation kwamiType(String path) {
		return new ResourceLocation(NASTIA_NAMESPACE, path);
	}

	/**
	 * Wraps the suppliers in an unmodifiable list; items are resolved only when isLikedFood calls
	 * get.
	 */
	@SafeVarargs
	private static List<Supplier<? extends Item>> foods(Supplier<? extends Item>... foods) {
		return List.of(foods);
	}

	private static List<Supplier<? extends Item>> macarons() {
		return foods(
				NastyasMiracleStonesModModItems.RED_MACARON,
				NastyasMiracleStonesModModItems.ORANGE_MACARON,
				NastyasMiracleStonesModModItems.YELLOW_MACARON,
				NastyasMiracleStonesModModItems.LIME_MACARON,
				NastyasMiracleStonesModModItems.GREEN_MACARON,
				NastyasMiracleStonesModModItems.CYAN_MACARON,
				NastyasMiracleStonesModModItems.LIGHT_BLUE_MACARON,
				NastyasMiracleStonesModModItems.BLUE_MACARON,
				NastyasMiracleStonesModModItems.PURPLE_MACARON,
				NastyasMiracleStonesModModItems.MAGENTA_MACARON,
				NastyasMiracleStonesModModItems.PINK_MACARON,
				NastyasMiracleStonesModModItems.BROWN_MACARON,
				NastyasMiracleStonesModModItems.BLACK_MACARON,
				NastyasMiracleStonesModModItems.GREY_MACARON,
				NastyasMiracleStonesModModItems.LIGHT_GRAY_MACARON,
				NastyasMiracleStonesModModItems.WHITE_MACARON,
				NastyasMiracleStonesModModItems.COSMO_MACARON);
	}

	/**
	 * Mixes the seed and salt into 64 bits and keeps the low 24 bits divided by 2^24, giving a
	 * value in [0, 1). The same seed and salt always give the same value, so each kwami's orbit
	 * and explore choices repeat for the same UUID and box.
	 */
	private static double seedUnit(long seed, int salt) {
		long mixed = seed + 0x9E3779B97F4A7C15L * (salt + 1L);
		mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
		mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
		mixed = mixed ^ (mixed >>> 31);
		return (mixed & 0xFFFFFFL) / 16777216.0D;
	}

	/**
	 * Records on the tag the id of a non-active variant and the stack's camo, so the wearable can
	 * be rebuilt later.
	 */
	private static void rememberSourceMiraculous(CompoundTag tag, ItemStack source) {
		if (source.m_41619_())
			return;

		KwamiMapping mapping = getMappingForMiraculous(source);
		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(source.m_41720_());
		if (mapping != null && itemId != null && !mapping.matchesActive(source))
			tag.m_128359_(MIRACULOUS_SOURCE_ITEM_KEY, itemId.toString());

		String camo = camoPreferenceForStack(source);
		if (!camo.isBlank())
			tag.m_128359_(MIRACULOUS_CAMO_PREF_KEY, camo);
	}

	/**
	 * Returns the recorded variant only if it is still registered, matches this mapping and is not
	 * the active item.
	 */
	private static Item sourceMiraculousItem(ItemStack source, KwamiMapping mapping) {
		if (!source.m_41782_())
			return null;

		ResourceLocation itemId = ResourceLocation.m_135820_(source.m_41783_().m_128461_(MIRACULOUS_SOURCE_ITEM_KEY));
		if (itemId == null)
			return null;

		Item item = ForgeRegistries.ITEMS.getValue(itemId);
		if (item == null || item == Items.f_41852_)
			return null;

		ItemStack probe = new ItemStack(item);
		return mapping.matches(probe) && !mapping.matchesActive(probe) ? item : null;
	}

	/**
	 * Current camo for the kind from the companion mod's variables; Sass's numeric value becomes
	 * its string form, and Mei Shi and unknown kinds give "".
	 */
	private static String currentCamoPreference(ServerPlayer player, String kwamiPath) {
		return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().map(variables -> switch (kwamiPath) {
			case "tikki" -> safePreference(variables.ladybug_camo_pref);
			case "plagg" -> safePreference(variables.cat_camo_pref);
			case "nooroo" -> safePreference(variables.butterfly_camo_pref);
			case "trixx" -> safePreference(variables.fox_camo_pref);
			case "pollen" -> safePreference(variables.bee_camo_pref);
			case "wayzz" -> safePreference(variables.turtle_camo_pref);
			case "duusu" -> safePreference(variables.peacock_camo_pref);
			case "croaak" -> safePreference(variables.toad_camo_pref);
			case "luuna" -> safePreference(variables.wolf_camo_pref);
			case "sass" -> snakePreference(variables.snake_camo_pref);
			default -> "";
		}).orElse("");
	}

	private static String safePreference(String preference) {
		return preference == null ? "" : preference;
	}

	private static String snakePreference(double preference) {
		return Double.toString(preference);
	}

	/**
	 * Builds the wearable item for a camo. Some kinds use an item id built from the camo, with a
	 * few values rewritten first ("marinete" to "marinette", "l_blue" to "light_blue", "classic"
	 * to "blue" for wolf). Others use a fixed item. Unregistered ids give null.
	 */
	private static Item itemForCamoPreference(String kwamiPath, String preference) {
		if (preference == null || preference.isBlank())
			return null;

		String normalized = normalizeCamoPreference(preference);
		return switch (kwamiPath) {
			case "tikki" -> registryItem("ladybug_miraculous_" + normalized);
			case "plagg" -> "black".equals(normalized) ? NastyasMiracleStonesModModItems.BLACK_RING.get() : registryItem("cat_miraculous_" + normalized);
			case "nooroo" -> registryItem("butterfly_miraculous_" + ("marinete".equals(normalized) ? "marinette" : normalized));
			case "trixx" -> registryItem("fox_miraculous_" + ("l_blue".equals(normalized) ? "light_blue" : normalized));
			case "pollen" -> NastyasMiracleStonesModModItems.MIRACULOUS_BEE_CAMO.get();
			case "wayzz" -> NastyasMiracleStonesModModItems.TURTLE_MIRACULOUS_CAMO.get();
			case "duusu" -> "gabriel".equals(normalized) ? NastyasMiracleStonesModModItems.PEACOCKBROOCH.get()
					: NastyasMiracleStonesModModItems.PEACOCK_MIRACULOUS_CAMO.get();
			case "croaak" -> NastyasMiracleStonesModModItems.TOAD_CAMO.get();
			case "luuna" -> registryItem("wolf_miraculous_" + ("classic".equals(normalized) ? "blue" : normalized));
			case "sass" -> NastyasMiracleStonesModModItems.SNAKE_MIRACULOUS_CAMO.get();
			default -> null;
		};
	}

	/**
	 * Lower-cases, turns spaces into underscores and rewrites the light blue, lavender and
	 * marinette spellings to the forms used in camo ids.
	 */
	private static String normalizeCamoPreference(String preference) {
		return preference.toLowerCase()
				.replace(" ", "_")
				.replace("lightblue", "l_blue")
				.replace("light_blue", "l_blue")
				.replace("lavender", "lavander")
				.replace("marinette", "marinete");
	}

	/**
	 * Null when the id is not registered or resolves to Items.f_41852_.
	 */
	private static Item registryItem(String path) {
		Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(NASTIA_NAMESPACE, path));
		return item == null || item == Items.f_41852_ ? null : item;
	}

    /**
     * Links a kind's active item, entity type, type id, box compatibility and fallback foods; its
     * helpers convert stacks between the active box item and the wearable variant.
     */
    private record KwamiMapping(
            Supplier<? extends Item> item,
            Supplier<? extends EntityType<?>> entityType,
            ResourceLocation kwamiType,
            boolean boxCompatible,
            List<Supplier<? extends Item>> fallbackFoods
    ) {
        /**
         * Only the active item itself counts as active.
         */
        private boolean matchesActive(ItemStack stack) {
            return stack.m_150930_(this.item.get());
        }

        /**
         * Builds one active item carrying a copy of the source's tag, the source's variant id and
         * camo, and an identity.
         */
        private ItemStack activeBoxStack(ItemStack  source) {
            ItemStack active = new ItemStack(this.item.get());
            CompoundTag tag = source.m_41782_() ? source.m_41783_().m_6426_() : new CompoundTag();
            rememberSourceMiraculous(tag, source);
            ensureMiraculousIdentity(tag);
            // ensureMiraculousIdentity always writes the id, so the tag is never empty and is always
            // attached.
            if (!tag.m_128431_().isEmpty()) {
                active.m_41751_(tag);
            }
            active.m_41764_(1);
            return active;
        }

        /**
         * Builds one wearable item, chosen by curioItem, with the source's tag and an identity.
         * The variant recorded is the wearable's own, so a later conversion returns the same item.
         */
        private ItemStack curioStack(ItemStack  source, ServerPlayer player) {
            ItemStack wearable = new ItemStack(curioItem(source, player));
            CompoundTag tag = source.m_41782_() ? source.m_41783_().m_6426_() : new CompoundTag();
            rememberSourceMiraculous(tag, wearable);
            ensureMiraculousIdentity(tag);
            if (!tag.m_128431_().isEmpty()) {
                wearable.m_41751_(tag);
            }
            wearable.m_41764_(1);
            return wearable;
        }

        /**
         * Wearable choice: the recorded variant, then the stack's saved camo, then the player's
         * current camo, then the kind's default.
         */
        private Item curioItem(ItemStack source, ServerPlayer player) {
            Item savedItem = sourceMiraculousItem(source, this);
            if (savedItem != null) {
                return savedItem;
            }
            String camo = source.m_41782_() ? source.m_41783_().m_128461_(MIRACULOUS_CAMO_PREF_KEY) : "";
            if (camo.isBlank()) {
                camo = currentCamoPreference(player, this.kwamiType.m_135815_());
            }
            Item preferred = itemForCamoPreference(this.kwamiType.m_135815_(), camo);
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
                default -> this.item.get();
            };
        }

        /**
         * Fixed slots 0 to 7 for the eight box kinds; the rest give -1 and use the first empty
         * slot.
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

        /**
         * The active item always matches; otherwise the item id must be in the companion namespace
         * and fit the kind's known variant names.
         */
        private boolean matches(ItemStack stack) {
            if (matchesActive(stack)) {
                return true;
            }
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (itemId == null || !NASTIA_NAMESPACE.equals(itemId.m_135827_())) {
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

    /**
     * A hand, the stack in it and its mapping, as found by findHeldMiraculous.
     */
    private record HeldMiraculous(InteractionHand hand, ItemStack stack, KwamiMapping mapping) {
    }

    // Saved camo preference first, otherwise the camo implied by the item id.
    private static String camoPreferenceForStack(ItemStack stack) {
        // Example: a stack with no saved camo whose id is red_ring yields "red"; ids outside the
        // companion namespace give "".
        if (stack.m_41619_()) {
            return "";
        }
        if (stack.m_41782_()) {
            String saved = stack.m_41783_().m_128461_(MIRACULOUS_CAMO_PREF_KEY);
            if (!saved.isBlank()) {
                return saved;
            }
        }
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId == null || !NASTIA_NAMESPACE.equals(itemId.m_135827_())) {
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
            case "snake_miraculous_camo" -> "0";
            default -> "";
        };
    }

    /**
     * Turns a camo name into Sass's numeric index, for example "Light Blue" normalises to "l_blue"
     * and gives 6. An unknown name is parsed as a number, else the current value is kept, and both
     * preference fields are set.
     */
    private static void applySnakeCamoPreference(NastyasMiracleStonesModModVariables.PlayerVariables vars, String pref) {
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
            default -> parseSnakeCamoPreference(value, vars.snake_camo_pref);
        };
        vars.snake_camo_pref = next;
        vars.snake_active_pref = next;
    }

    private static double parseSnakeCamoPreference(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Marks the kind as equipped and stores a non-blank camo. Luuna only updates the camo, Mei Shi
     * only sets its flag, and Sass goes through the numeric preference. Then main_miraculous is
     * set and the variables are synced.
     */
    private static void applyEquippedMiraculousVariables(ItemStack source, ResourceLocation kwamiType, ServerPlayer player, NastyasMiracleStonesModModVariables.PlayerVariables vars) {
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
            case "luuna" -> {
                if (!camo.isBlank()) {
                    vars.wolf_camo_pref = camo;
                }
            }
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
        if (!mainMiraculous.isBlank()) {
            vars.main_miraculous = mainMiraculous;
        }
        vars.syncPlayerVariables(player);
    }

    /**
     * Clears the kind's flags; Luuna has none here. main_miraculous is cleared only when it names
     * this kind, and the variables are synced.
     */
    private static void clearEquippedMiraculousVariables(ResourceLocation kwamiType, ServerPlayer player, NastyasMiracleStonesModModVariables.PlayerVariables vars) {
        switch (kwamiType.m_135815_()) {
            case "tikki" -> vars.ladybug_miraculous_equiped = false;
            case "plagg" -> vars.cat_mirac_equiped = false;
            case "nooroo" -> vars.butterfly_miraculous_equiped = false;
            case "trixx" -> vars.fox_equiped = false;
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
        if (mainMiraculousMatches(vars.main_miraculous, kwamiType)) {
            vars.main_miraculous = "";
        }
        vars.syncPlayerVariables(player);
    }

    /**
     * Raises the bond to the snapshot percent when it is higher, recording the kwami (or none);
     * otherwise only records the kwami. Settings are applied when either percent reaches the
     * friend threshold, and a snapshot without a no-clip key enables no-clip. The bond is then
     * synced to the player.
     */
    private static void restoreBondSnapshotState(LivingEntity kwami, KwamiMapping mapping, int percent, CompoundTag data, ServerPlayer player, KwamiBond bond) {
        String kwamiName = kwami == null ? mapping.kwamiType().m_135815_() : kwami.m_5446_().getString();
        int currentPercent = bond.getBondPercent(mapping.kwamiType());
        if (currentPercent < percent) {
            bond.setBond(mapping.kwamiType(), kwami == null ? null : kwami.m_20148_(), kwamiName, percent);
        } else if (kwami != null) {
            bond.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwamiName);
        }
        if (Math.max(currentPercent, percent) >= KwamiBond.FRIEND_THRESHOLD) {
            bond.updateSettings(
                    mapping.kwamiType(),
                    !data.m_128441_(BOND_SNAPSHOT_NOCLIP_KEY) || data.m_128471_(BOND_SNAPSHOT_NOCLIP_KEY),
                    data.m_128471_(BOND_SNAPSHOT_FOLLOW_KEY)
            );
        }
        KwamiBondNetwork.syncTo(player, bond);
    }

    /**
     * Records the kwami in the bond and syncs it. When the kind has a bond entry, the player
     * claims ownership if no other owner blocked them, and the kwami's no-clip follows the entry.
     */
    private static void finishDeliveryBondAtPlayer(KwamiMapping mapping, LivingEntity kwami, ServerPlayer player, Optional<?> existingOwner, KwamiBond bond) {
        bond.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        KwamiBondNetwork.syncTo(player, bond);
        bond.getBond(mapping.kwamiType()).ifPresent(entry -> {
            if (existingOwner.isEmpty()) {
                claimBondOwnership(player, mapping.kwamiType(), kwami);
            }
            kwami.f_19794_ = entry.noClipEnabled();
        });
    }

    /**
     * Records the kwami in the bond, takes no-clip from the entry when present, and syncs.
     */
    private static void restoreSpawnedKwamiBond(KwamiMapping mapping, LivingEntity kwami, ServerPlayer player, KwamiBond bond) {
        bond.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        bond.getBond(mapping.kwamiType()).ifPresent(entry -> kwami.f_19794_ = entry.noClipEnabled());
        KwamiBondNetwork.syncTo(player, bond);
    }

    /**
     * For each bond entry whose kwami the player may keep, finds it near the death position and
     * starts a death-recovery recall to the respawned player.
     */
    private static void recoverCompanionKwamisBond(ServerPlayer original, ServerPlayer respawned, ServerLevel level, KwamiBond bond) {
        for (KwamiBond.Entry entry : bond.getBonds()) {
            KwamiMapping mapping = getMappingForKwami(entry.kwamiType());
            if (mapping == null || !playerCanKeepKwamiAfterDeath(original, respawned, mapping)) {
                continue;
            }
            LivingEntity kwami = findDeathRecoveryKwami(level, original, mapping, entry.entityId());
            if (kwami != null) {
                startDeathRecoveryRecall(level, respawned, kwami, mapping);
            }
        }
    }
}
