package com.beldebex.box;
import java.util.List;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {
    private static final String NASTIA_NAMESPACE = "nastyas_miracle_stones_mod";

    /**
     * These strings are NBT keys in persistent data. Renaming one leaves data already saved under
     * the old name unread.
     */
    private static final String BOX_OWNER_KEY = "BeldeBexOwner";
    /**
     * Line 322 appends the kwami type's path to this prefix, so each box keeps a separate
     * game-time stamp for each kwami kind.
     */
    private static final String LAST_EMERGENCE_KEY_PREFIX = "BeldeBexLastEmergence_";
    private static final String ENTITY_BOX_FLAG_KEY = "BeldeBexMiracleBoxKwami";
    private static final String ENTITY_RETURN_FLAG_KEY = "BeldeBexReturningMiraculous";
    private static final String ENTITY_DELIVERY_FLAG_KEY = "BeldeBexDeliveringMiraculous";
    private static final String ENTITY_RECALL_FLAG_KEY = "BeldeBexRecallingToPlayer";
    private static final String ENTITY_RECALL_WITHOUT_MIRACULOUS_KEY = "BeldeBexRecallWithoutMiraculous";
    private static final String ENTITY_DEATH_RECOVERY_KEY = "BeldeBexDeathRecovery";
    private static final String ENTITY_DELIVERY_TARGET_KEY = "BeldeBexDeliveryTarget";
    private static final String ENTITY_DROPPED_MIRACULOUS_KEY = "BeldeBexDroppedMiraculous";
    private static final String ENTITY_RETURN_PICKUP_TARGET_KEY = "BeldeBexReturnPickupTarget";
    private static final String ENTITY_RETURN_ITEM_KEY = "BeldeBexReturnItem";
    private static final String ENTITY_BOX_OWNER_KEY = "BeldeBexMiracleBoxOwner";
    private static final String ENTITY_CARRIER_OWNER_KEY = "BeldeBexCarrierOwner";
    private static final String ENTITY_CARRIER_MISSING_SINCE_KEY = "BeldeBexCarrierMissingSince";
    private static final String ENTITY_BOX_DIM_KEY = "BeldeBexMiracleBoxDim";
    private static final String ENTITY_BOX_X_KEY = "BeldeBexMiracleBoxX";
    private static final String ENTITY_BOX_Y_KEY = "BeldeBexMiracleBoxY";
    private static final String ENTITY_BOX_Z_KEY = "BeldeBexMiracleBoxZ";
    private static final String ENTITY_KWAMI_TYPE_KEY = "BeldeBexKwamiType";
    private static final String ENTITY_SPAWN_TIME_KEY = "BeldeBexSpawnTime";
    private static final String ENTITY_OUTING_END_KEY = "BeldeBexOutingEnd";
    private static final String ENTITY_PHASE_KEY = "BeldeBexPhase";
    private static final String ENTITY_PHASE_STARTED_KEY = "BeldeBexPhaseStarted";
    private static final String ENTITY_EMERGENCE_INDEX_KEY = "BeldeBexEmergenceIndex";
    private static final String ENTITY_EMERGENCE_COUNT_KEY = "BeldeBexEmergenceCount";
    private static final String ENTITY_HAS_EATEN_KEY = "BeldeBexHasEaten";
    private static final String ENTITY_FOOD_SEARCHED_KEY = "BeldeBexFoodSearched";
    private static final String ENTITY_NEXT_FOOD_SEARCH_KEY = "BeldeBexNextFoodSearch";
    private static final String ENTITY_CHEST_OPEN_KEY = "BeldeBexChestOpen";
    private static final String ENTITY_CHEST_X_KEY = "BeldeBexChestX";
    private static final String ENTITY_CHEST_Y_KEY = "BeldeBexChestY";
    private static final String ENTITY_CHEST_Z_KEY = "BeldeBexChestZ";
    private static final String ENTITY_EAT_UNTIL_KEY = "BeldeBexEatUntil";
    private static final String ENTITY_FOOD_ITEM_KEY = "BeldeBexFoodItem";
    private static final String ENTITY_FOLLOW_UNTIL_KEY = "BeldeBexFollowUntil";
    private static final String ENTITY_TARGET_X_KEY = "BeldeBexTargetX";
    private static final String ENTITY_TARGET_Y_KEY = "BeldeBexTargetY";
    private static final String ENTITY_TARGET_Z_KEY = "BeldeBexTargetZ";
    private static final String ENTITY_TARGET_SALT_KEY = "BeldeBexTargetSalt";
    private static final String ENTITY_TARGET_EXPIRES_KEY = "BeldeBexTargetExpires";
    private static final String ENTITY_ACTIVE_NOCLIP_KEY = "BeldeBexActiveNoClip";
    private static final String ENTITY_FORCE_FIELD_NEXT_PULSE_KEY = "BeldeBexNextForceFieldPulse";
    private static final String ENTITY_FROZEN_KEY = "BeldeBexFrozen";
    private static final String ENTITY_FROZEN_GROUNDED_KEY = "BeldeBexFrozenGrounded";
    private static final String ENTITY_PERCH_OWNER_KEY = "BeldeBexPerchOwner";
    private static final String ENTITY_PERCH_SLOT_KEY = "BeldeBexPerchSlot";
    private static final String ENTITY_RETRIEVE_STACK_KEY = "BeldeBexRetrieveMiraculous";
    private static final String ENTITY_RETRIEVE_ITEM_KEY = "BeldeBexRetrieveMiraculousItem";
    private static final String ENTITY_COURIER_LAST_X_KEY = "BeldeBexCourierLastX";
    private static final String ENTITY_COURIER_LAST_Y_KEY = "BeldeBexCourierLastY";
    private static final String ENTITY_COURIER_LAST_Z_KEY = "BeldeBexCourierLastZ";
    private static final String ENTITY_COURIER_LAST_DISTANCE_KEY = "BeldeBexCourierLastDistance";
    private static final String ENTITY_COURIER_STUCK_TICKS_KEY = "BeldeBexCourierStuckTicks";
    private static final String ENTITY_COURIER_BLOCKED_TICKS_KEY = "BeldeBexCourierBlockedTicks";
    private static final String ENTITY_COURIER_TEMP_NOCLIP_UNTIL_KEY = "BeldeBexCourierTempNoClipUntil";
    private static final String MIRACULOUS_ID_KEY = "BeldeBexMiraculousId";
    private static final String MIRACULOUS_SOURCE_ITEM_KEY = "BeldeBexSourceMiraculousItem";
    private static final String MIRACULOUS_CAMO_PREF_KEY = "BeldeBexMiraculousCamoPref";
    private static final String BOND_SNAPSHOT_OWNER_KEY = "BeldeBexBondSnapshotOwner";
    private static final String BOND_SNAPSHOT_NAME_KEY = "BeldeBexBondSnapshotName";
    private static final String BOND_SNAPSHOT_PERCENT_KEY = "BeldeBexBondSnapshotPercent";
    private static final String BOND_SNAPSHOT_NOCLIP_KEY = "BeldeBexBondSnapshotNoClip";
    private static final String BOND_SNAPSHOT_FOLLOW_KEY = "BeldeBexBondSnapshotFollow";
    private static final String PLAYER_RETURN_BOX_DIM_KEY = "BeldeBexReturnBoxDim";
    private static final String PLAYER_RETURN_BOX_X_KEY = "BeldeBexReturnBoxX";
    private static final String PLAYER_RETURN_BOX_Y_KEY = "BeldeBexReturnBoxY";
    private static final String PLAYER_RETURN_BOX_Z_KEY = "BeldeBexReturnBoxZ";
    private static final String PLAYER_STOLEN_OWNER_PREFIX = "BeldeBexStolenOwner_";
    private static final String PLAYER_STOLEN_OWNER_NAME_PREFIX = "BeldeBexStolenOwnerName_";

    /**
     * Phase names are plain strings compared by value. Keep them distinct and unchanged.
     */
    private static final String PHASE_EMERGE = "emerge";
    private static final String PHASE_EXPLORE = "explore";
    private static final String PHASE_FOLLOW_OWNER = "follow_owner";
    private static final String PHASE_SEEK_FOOD = "seek_food";
    private static final String PHASE_EATING = "eating";
    private static final String PHASE_RETURN = "return";

    /**
     * Tick constants assume 20 ticks per second. Here 8 * 20 = 160 ticks, or 8 seconds between box
     * scans.
     */
    private static final int BOX_SCAN_INTERVAL_TICKS = 8 * 20;
    private static final int HORIZONTAL_SCAN_RADIUS = 16;
    private static final int VERTICAL_SCAN_RADIUS = 6;
    /**
     * A whole-number percentage, so 14 means 14 in 100.
     */
    private static final int EMERGENCE_CHANCE_PERCENT = 14;
    /**
     * 80 * 20 = 1600 ticks, or 80 seconds.
     */
    private static final int EMERGENCE_COOLDOWN_TICKS = 80 * 20;
    /**
     * Caps how many box kwamis may be out at once, while the next constant caps how many new ones
     * a single scan may add.
     */
    private static final int MAX_ACTIVE_BOX_KWAMIS = 2;
    private static final int MAX_NEW_EMERGENCES_PER_SCAN = 1;
    private static final int RETURN_BOX_SEARCH_RADIUS = 96;
    /**
     * 4 * 60 * 20 = 4800 ticks, or 4 minutes.
     */
    private static final int RETURN_TIMEOUT_TICKS = 4 * 60 * 20;
    private static final int EMERGE_TICKS = 3 * 20;
    private static final int MIN_EXPLORE_BEFORE_FOOD_TICKS = 35;
    private static final int FOOD_SEARCH_RETRY_TICKS = 45;
    private static final int SEEK_FOOD_TIMEOUT_TICKS = 260;
    private static final int EATING_TICKS = 64;
    private static final int POST_EATING_EXPLORE_TICKS = 260;
    /**
     * The base and the random part of an outing are kept apart: 45 * 20 = 900 ticks and 25 * 20 =
     * 500 ticks.
     */
    private static final int OUTING_MIN_TICKS = 45 * 20;
    private static final int OUTING_RANDOM_TICKS = 25 * 20;
    /**
     * The forced variant has a longer base of 60 * 20 = 1200 ticks, with the same 500-tick random
     * part.
     */
    private static final int FORCED_OUTING_MIN_TICKS = 60 * 20;
    private static final int FORCED_OUTING_RANDOM_TICKS = 25 * 20;
    private static final int EXPLORE_TARGET_MIN_TICKS = 5 * 20;
    private static final int EXPLORE_TARGET_RANDOM_TICKS = 5 * 20;
    private static final int FOLLOW_OWNER_CHANCE_PERCENT = 35;
    private static final int FOLLOW_OWNER_MIN_TICKS = 8 * 20;
    private static final int FOLLOW_OWNER_RANDOM_TICKS = 11 * 20;
    private static final int FOOD_SEARCH_RADIUS = 20;
    private static final int FOOD_SEARCH_VERTICAL_RADIUS = 10;
    /**
     * The distances below are in blocks, stored as doubles.
     */
    private static final double EMERGE_HEIGHT = 2.0D;
    private static final double EXPLORE_RADIUS = 20.0D;
    private static final double ROOM_EXPLORE_RADIUS = 12.0D;
    private static final double EXISTING_KWAMI_SEARCH_RADIUS = 32.0D;
    private static final double RETURN_KWAMI_SEARCH_RADIUS = 64.0D;
    private static final double DEATH_RECOVERY_SEARCH_RADIUS = 192.0D;
    private static final double DEATH_RECOVERY_VERTICAL_SEARCH_RADIUS = 128.0D;
    private static final double MISSING_KWAMI_RECOVERY_NEAR_RADIUS = 24.0D;
    private static final double MAX_BOX_DISTANCE = 34.0D;
    private static final double DIRECT_BOX_RETURN_DISTANCE = 128.0D;
    private static final double COURIER_MOVE_SPEED = 0.68D;
    private static final double DROPPED_MIRACULOUS_SEARCH_RADIUS = 96.0D;
    private static final double CARRIER_COMPANION_TARGET_DISTANCE = 2.4D;
    private static final double CARRIER_COMPANION_SPEED = 0.28D;
    /**
     * 3 * 60 * 20 = 3600 ticks, or 3 minutes.
     */
    private static final int CARRIER_MIRACULOUS_GRACE_TICKS = 3 * 60 * 20;
    /**
     * 2 * 20 = 40 ticks, or 2 seconds.
     */
    private static final int COURIER_STUCK_RECOVERY_TICKS = 2 * 20;
    /**
     * 8 * 20 = 160 ticks.
     */
    private static final int COURIER_TEMP_NOCLIP_TICKS = 8 * 20;
    private static final int COURIER_BLOCKED_NOCLIP_TICKS = 10;
    private static final int COURIER_VERTICAL_BLOCKED_NOCLIP_TICKS = 5;
    private static final double COURIER_STUCK_PROGRESS_DISTANCE = 0.12D;
    private static final double COURIER_STUCK_MIN_DISTANCE = 0.75D;
    private static final double COURIER_RECOVERY_TARGET_GAP = 1.4D;
    private static final double COURIER_LONG_DISTANCE_CATCHUP_DISTANCE = 64.0D;
    private static final double COURIER_LONG_DISTANCE_TARGET_GAP = 14.0D;
    private static final double COURIER_VISIBLE_FLIGHT_RADIUS = 96.0D;
    private static final double BOND_OWNER_ENTITY_SEARCH_RADIUS = 48.0D;
    private static final double DUPLICATE_COMPANION_SEARCH_RADIUS = 96.0D;
    private static final double STOLEN_FORCE_FIELD_RADIUS = 7.0D;
    private static final double STOLEN_FORCE_FIELD_TOP_OFFSET = 4.0D;
    /**
     * One force field pulse every 8 ticks, which is 2.5 pulses per second.
     */
    private static final int FORCE_FIELD_PULSE_INTERVAL_TICKS = 8;

    /**
     * List.of gives a fixed list that cannot be changed at runtime. Vanilla items are wrapped in
     * lambdas so they take the same supplier form as the mod's item entries.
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
     * This class only holds static handlers and is never instantiated.
     */
    private MiracleBoxKwamiEvents() {
    }

    /**
     * Stores the placing player as the box owner and remembers the box as their return box.
     */
    @SubscribeEvent
    public static void rememberPlacedMiracleBoxOwner(BlockEvent.EntityPlaceEvent event) {
        // Only placements by a server-side player of a miracle box block count. Anything else is
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isMiracleBoxBlock(event.getPlacedBlock())) {
            return;
        }
        BlockEntity blockEntity = player.m_9236_().m_7702_(event.getPos());
        // When the position has no block entity, no owner is stored and no return box is
        // remembered.
        if (blockEntity != null) {
            setOwner(blockEntity, player.m_20148_());
            // The owner is stored even if this level check fails. Only the return-box memory needs
            // a ServerLevel.
            if (player.m_9236_() instanceof ServerLevel level) {
                rememberReturnBox(player, level, event.getPos());
            }
        }
    }

    /**
     * Handles a right-click on a miracle box while holding an item that maps to a kwami, which
     * calls that kwami out of the box.
     */
    @SubscribeEvent
    public static void callKwamiFromMiracleBox(PlayerInteractEvent.RightClickBlock event) {
        // Clients and non-server levels are skipped, so spawning and ownership changes happen only
        // on the server.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = event.getPos();
        BlockState state = level.m_8055_(pos);
        if (!isMiracleBoxBlock(state)) {
            return;
        }

        ItemStack held = event.getItemStack();
        // Items with no mapping return before the event is cancelled, so the box's normal
        // right-click behaviour still runs.
        KwamiMapping mapping = getMappingForKwagatama(held);
        if (mapping == null) {
            return;
        }

        // For a mapping that is not box-compatible, the click is consumed so the box does not
        // open, and the player gets an unsupported message.
        if (!mapping.boxCompatible()) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            player.m_213846_(Component.m_237115_("message.kwami_plus.box_call.unsupported_kwami"));
            return;
        }
        // This case also consumes the click, but sends no message.
        if (isHaywireTravelBlocked(player, mapping)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        BlockEntity blockEntity = level.m_7702_(pos);
        // If there is no block entity or the owner check fails, the event is left uncancelled and
        // the click goes on as usual.
        if (blockEntity == null || !claimOrCheckOwner(blockEntity, player.m_20148_())) {
            return;
        }

        // The return box is remembered and the click consumed before the content and already-out
        // checks. Those outcomes still update the return box and still block the normal box
        // interaction.
        rememberReturnBox(player, level, pos);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The box must hold the miraculous matching this kwami. Otherwise the player is told it is
        // missing.
        if (!boxContainsKwami(blockEntity, mapping)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.box_call.missing_miraculous"));
            return;
        }
        // Stops a second kwami of the same mapping from being spawned for this owner near this
        // box.
        if (hasExistingBoxKwami(level, pos, player.m_20148_(), mapping)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.box_call.already_out"));
            return;
        }

        // The opening animation plays before the spawn attempt, so it shows even if the spawn
        // returns false.
        triggerOpeningAnimation(level, pos, state);
        if (spawnKwamiFromBox(level, pos, player.m_20148_(), mapping, 0, 1, true)) {
            // The game-time stamp is written only after a successful spawn, so a failed spawn
            // leaves the previous stamp in place.
            blockEntity.getPersistentData().m_128356_(LAST_EMERGENCE_KEY_PREFIX + mapping.kwamiType().m_135815_(), level.m_46467_());
            blockEntity.m_6596_();
            player.m_213846_(Component.m_237115_("message.kwami_plus.box_call.called"));
        }
    }
}
