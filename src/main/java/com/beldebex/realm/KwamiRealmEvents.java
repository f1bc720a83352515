/*
 * Builds a private area for each player inside one shared realm dimension and moves players in and
 * out of it. enterFromAncientControl stores a return point in the player's persistent data, builds
 * the player's cell around a center derived from their UUID, moves the player there hidden and may
 * queue control of a visiting kwami. Tick handlers then keep the player hidden, retry the queued
 * control until an 80-tick deadline, and drive the flagged display entities: item displays bob in
 * place above podiums and kwami entities drift between random targets. The interaction, attack and
 * cleanup handlers recognise displays by a persistent boolean flag, and duplicates per cell, kind
 * and kwami are pruned on every realm tick. A right-click near the center pedestal, or a call to
 * tryReturnFromRealm, restores the stored position and visibility and clears the player's realm
 * keys.
 */
package com.beldebex.realm;

import com.beldebex.ancient.AncientKwamiControlEvents;
import com.beldebex.bond.KwamiBond;
import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.registry.BeldeBexTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class KwamiRealmEvents {
    /**
     * Every realm check in this class compares a level's key with this one, so "in the realm"
     * means in this dimension, whichever cell.
     */
    public static final ResourceKey<Level> KWAMI_REALM = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("kwami_plus", "kwami_realm")
    );

    /**
     * The return-point keys live in the player's persistent data from entry until returnPlayer
     * reads them with fallbacks and removes them, together with the center and pending keys.
     */
    private static final String RETURN_DIM_KEY = "BeldeBexRealmReturnDim";
    private static final String RETURN_X_KEY = "BeldeBexRealmReturnX";
    private static final String RETURN_Y_KEY = "BeldeBexRealmReturnY";
    private static final String RETURN_Z_KEY = "BeldeBexRealmReturnZ";
    private static final String RETURN_YAW_KEY = "BeldeBexRealmReturnYaw";
    private static final String RETURN_PITCH_KEY = "BeldeBexRealmReturnPitch";
    private static final String RETURN_WAS_INVISIBLE_KEY = "BeldeBexRealmWasInvisible";
    /**
     * markRealmDisplay writes these display keys on spawned entities; REALM_DISPLAY_KEY is the
     * boolean flag that the cancel handlers, cleanup and tick passes test.
     */
    private static final String REALM_DISPLAY_KEY = "BeldeBexRealmDisplay";
    private static final String REALM_DISPLAY_KIND_KEY = "BeldeBexRealmDisplayKind";
    private static final String REALM_DISPLAY_KWAMI_KEY = "BeldeBexRealmDisplayKwami";
    private static final String REALM_HOME_X_KEY = "BeldeBexRealmHomeX";
    private static final String REALM_HOME_Y_KEY = "BeldeBexRealmHomeY";
    private static final String REALM_HOME_Z_KEY = "BeldeBexRealmHomeZ";
    /**
     * The center keys are shared. On a player they hold the cell the player entered, and on a
     * display entity the cell it was spawned for. Both are read back with Y taken from CENTER.
     */
    private static final String REALM_CENTER_X_KEY = "BeldeBexRealmCenterX";
    private static final String REALM_CENTER_Z_KEY = "BeldeBexRealmCenterZ";
    /**
     * Roaming state for kwami displays, rewritten by chooseNewTarget; the until value is a game
     * time after which a new target is picked.
     */
    private static final String REALM_TARGET_X_KEY = "BeldeBexRealmTargetX";
    private static final String REALM_TARGET_Y_KEY = "BeldeBexRealmTargetY";
    private static final String REALM_TARGET_Z_KEY = "BeldeBexRealmTargetZ";
    private static final String REALM_TARGET_UNTIL_KEY = "BeldeBexRealmTargetUntil";
    private static final String DISPLAY_KIND_MIRACULOUS = "miraculous";
    private static final String DISPLAY_KIND_KWAMI = "kwami";
    /**
     * Visiting kwami type and game-time deadline, set on entry and cleared on success, on expiry
     * or when the player is already controlling a kwami.
     */
    private static final String PENDING_REALM_KWAMI_KEY = "BeldeBexRealmPendingKwami";
    private static final String PENDING_REALM_KWAMI_UNTIL_KEY = "BeldeBexRealmPendingKwamiUntil";

    /**
     * Fallback center for displays that carry no center keys; its Y of 64 is also the platform
     * level of every cell, because all centers take this Y.
     */
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);
    private static final double ENTRY_X = 0.5;
    private static final double ENTRY_Y = 66.05;
    private static final double ENTRY_Z = 0.5;
    /**
     * Platform disc radius in blocks; its square, 324, also limits how far a roaming kwami may
     * drift horizontally before it is retargeted.
     */
    private static final int PLATFORM_RADIUS = 18;
    /**
     * Podiums sit on a circle of this radius inside the platform; after rounding, neighbouring
     * podiums end up about 7 blocks apart.
     */
    private static final int DISPLAY_RADIUS = 9;
    /**
     * Spacing between cell centers on the UUID grid, and also the horizontal half-size of the
     * cleanup box in cleanupRealmEntities.
     */
    private static final int REALM_CELL_SPACING = 128;
    private static final double SOCIAL_RADIUS = 14.0D;
    /**
     * Maximum distance a roaming kwami moves per tick, so a 10-block leg takes about 118 ticks.
     */
    private static final double KWAMI_REALM_SPEED = 0.085D;

    /**
     * Order matters: an entry's index sets its podium angle, so the first entry sits north of the
     * center and the others follow clockwise in 45-degree steps.
     */
    private static final List<RealmDisplay> DISPLAYS = List.of(
            new RealmDisplay("tikki", NastyasMiracleStonesModModEntities.TIKKI, NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE, Blocks.f_50214_),
            new RealmDisplay("plagg", NastyasMiracleStonesModModEntities.PLAGG, NastyasMiracleStonesModModItems.CAT_MIRACULOUS_ACTIVE, Blocks.f_50215_),
            new RealmDisplay("nooroo", NastyasMiracleStonesModModEntities.NOOROO, NastyasMiracleStonesModModItems.ACTIVE_BUTTERFLY_MIRACULOUS, Blocks.f_50210_),
            new RealmDisplay("duusu", NastyasMiracleStonesModModEntities.DUUSU, NastyasMiracleStonesModModItems.ACTIVE_PEACOCK_MIRACULOUS, Blocks.f_50203_),
            new RealmDisplay("trixx", NastyasMiracleStonesModModEntities.TRIXX, NastyasMiracleStonesModModItems.ACTIVE_FOX_MIRACULOUS, Blocks.f_50148_),
            new RealmDisplay("pollen", NastyasMiracleStonesModModEntities.POLLEN, NastyasMiracleStonesModModItems.ACTIVE_BEE_MIRACULOUS, Blocks.f_50204_),
            new RealmDisplay("wayzz", NastyasMiracleStonesModModEntities.WAYZZ, NastyasMiracleStonesModModItems.ACTIVE_TURTLE_MIRACULOUS, Blocks.f_50213_),
            new RealmDisplay("sass", NastyasMiracleStonesModModEntities.SASS, NastyasMiracleStonesModModItems.ACTIVE_SNAKE_MIRACULOUS, Blocks.f_50205_)
    );

    private KwamiRealmEvents() {
    }

    /**
     * Called with the box the player used. It refuses with a message unless the player owns that
     * box, and it ends any current control before it stores the return point and builds the cell.
     */
    public static void enterFromAncientControl(ServerPlayer player, BlockPos boxPos) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        // The kwami the player was controlling becomes the realm visitor; it is normalized before
        // it is compared with the RealmDisplay types in spawnDisplays.
        ResourceLocation visitingKwamiType = AncientKwamiControlEvents.getControlledKwamiType(player);
        ResourceLocation normalizedVisitingKwamiType = visitingKwamiType == null
                ? null
                : KwamiBond.normalizeKwamiType(visitingKwamiType);

        ServerLevel returnLevel = player.m_284548_();
        // The box's chunk is requested before its block entity is read; setupRealm repeats this
        // before it reads the box again.
        returnLevel.m_46865_(boxPos);
        BlockEntity sourceBox = returnLevel.m_7702_(boxPos);
        if (!MiracleBoxKwamiEvents.playerOwnsMiracleBox(player, sourceBox)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.realm.not_your_box"));
            return;
        }

        // Control ends here; when a visiting type exists, the pending keys below restart control
        // on a kwami of that type inside the realm.
        AncientKwamiControlEvents.stopControlForRealmTransfer(player);

        CompoundTag data = player.getPersistentData();
        // Storing the cell on the player lets currentRealmCenter return it for pedestal checks and
        // visitor lookup without recomputing it.
        BlockPos realmCenter = realmCenterFor(player);
        data.m_128405_(REALM_CENTER_X_KEY, realmCenter.m_123341_());
        data.m_128405_(REALM_CENTER_Z_KEY, realmCenter.m_123343_());
        data.m_128359_(RETURN_DIM_KEY, returnLevel.m_46472_().m_135782_().toString());
        data.m_128347_(RETURN_X_KEY, player.m_20185_());
        data.m_128347_(RETURN_Y_KEY, player.m_20186_());
        data.m_128347_(RETURN_Z_KEY, player.m_20189_());
        data.m_128350_(RETURN_YAW_KEY, player.m_146908_());
        data.m_128350_(RETURN_PITCH_KEY, player.m_146909_());
        // The prior invisibility flag is kept because the player is forced invisible below and
        // returnPlayer restores this value.
        data.m_128379_(RETURN_WAS_INVISIBLE_KEY, player.m_20145_());

        ServerLevel realm = server.m_129880_(KWAMI_REALM);
        if (realm == null) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.realm.missing"));
            return;
        }

        // The cell is built before the player is moved, so the platform and displays are in place
        // on arrival; the player lands 2.05 above the center Y, offset by ENTRY_X and ENTRY_Z.
        setupRealm(realm, returnLevel, boxPos, normalizedVisitingKwamiType, realmCenter);
        player.m_8999_(realm, realmCenter.m_123341_() + ENTRY_X, realmCenter.m_123342_() + 2.05D, realmCenter.m_123343_() + ENTRY_Z, player.m_146908_(), player.m_146909_());
        player.m_6842_(true);
        if (normalizedVisitingKwamiType != null) {
            // The visiting kwami is taken over once it exists in the realm; the attempt expires after 80 ticks.
            data.m_128359_(PENDING_REALM_KWAMI_KEY, normalizedVisitingKwamiType.toString());
            data.m_128356_(PENDING_REALM_KWAMI_UNTIL_KEY, realm.m_46467_() + 80L);
            // Tried at once; if this fails, finishPendingRealmControl retries on each player tick
            // until it succeeds or the deadline passes.
            tryStartPendingRealmControl(player, realm, data);
        }
        realm.m_5594_(null, realmCenter, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.85F, 1.3F);
        player.m_213846_(Component.m_237115_("message.kwami_plus.realm.entered"));
    }

    /**
     * Runs at highest priority and only acts on clicks inside the pedestal cube of the player's
     * own cell, cancelling the interaction with a success result before it sends the player back.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void returnFromRealm(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!level.m_46472_().equals(KWAMI_REALM) || !isReturnPedestal(event.getPos(), currentRealmCenter(player))) {
            return;
        }

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        returnPlayer(player);
    }

    /**
     * Applies the same dimension and pedestal checks without an event; returns true only when
     * returnPlayer was called.
     */
    public static boolean tryReturnFromRealm(ServerPlayer player, BlockPos pos) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!level.m_46472_().equals(KWAMI_REALM) || !isReturnPedestal(pos, currentRealmCenter(player))) {
            return false;
        }

        returnPlayer(player);
        return true;
    }

    /**
     * Only the boolean flag is tested, so an entity marked by markRealmDisplay counts whatever its
     * kind or level.
     */
    public static boolean isRealmDisplay(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(REALM_DISPLAY_KEY);
    }

    /**
     * Cancels block breaking anywhere in the realm dimension, in all cells alike.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventRealmBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(KWAMI_REALM)) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancels entity block placement anywhere in the realm dimension, matching the break handler.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventRealmBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(KWAMI_REALM)) {
            event.setCanceled(true);
        }
    }

    /**
     * Both entity-interact variants are cancelled for flagged entities in any dimension, because
     * the flag alone marks a display.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cancelRealmDisplayInteraction(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        if (!target.getPersistentData().m_128471_(REALM_DISPLAY_KEY)) {
            return;
        }

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cancelRealmDisplaySpecificInteraction(PlayerInteractEvent.EntityInteractSpecific event) {
        Entity target = event.getTarget();
        if (!target.getPersistentData().m_128471_(REALM_DISPLAY_KEY)) {
            return;
        }

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Attacks on flagged displays are cancelled in any dimension, using the same flag test.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cancelRealmDisplayAttack(AttackEntityEvent event) {
        if (event.getTarget().getPersistentData().m_128471_(REALM_DISPLAY_KEY)) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs once per server tick end, only in the realm level. Duplicates are discarded first, and
     * then each flagged entity is handled according to its stored kind.
     */
    @SubscribeEvent
    public static void animateRealmDisplays(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_ || !(event.level instanceof ServerLevel level)) {
            return;
        }
        if (!level.m_46472_().equals(KWAMI_REALM)) {
            return;
        }

        removeDuplicateRealmDisplays(level);
        for (Entity entity : level.m_8583_()) {
            CompoundTag data = entity.getPersistentData();
            if (!data.m_128471_(REALM_DISPLAY_KEY)) {
                continue;
            }

            // An entity whose kind string doesn't match its class, such as a kwami kind on a
            // non-living entity, is skipped.
            String kind = data.m_128461_(REALM_DISPLAY_KIND_KEY);
            if (DISPLAY_KIND_MIRACULOUS.equals(kind) && entity instanceof Display.ItemDisplay item) {
                stabilizeMiraculousDisplay(level, item, data);
            } else if (DISPLAY_KIND_KWAMI.equals(kind) && entity instanceof LivingEntity kwami) {
                roamRealmKwami(level, kwami, data);
            }
        }
    }

    /**
     * Retries the pending control on each player tick in the realm; a player who already controls
     * any kwami drops the request instead.
     */
    @SubscribeEvent
    public static void finishPendingRealmControl(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!level.m_46472_().equals(KWAMI_REALM)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(PENDING_REALM_KWAMI_KEY)) {
            return;
        }
        if (AncientKwamiControlEvents.isControllingAny(player)) {
            data.m_128473_(PENDING_REALM_KWAMI_KEY);
            data.m_128473_(PENDING_REALM_KWAMI_UNTIL_KEY);
            return;
        }

        tryStartPendingRealmControl(player, level, data);
    }

    /**
     * Reapplies invisibility every tick, but only for players with a stored return dimension, that
     * is, players who entered through enterFromAncientControl.
     */
    @SubscribeEvent
    public static void keepRealmPlayerHidden(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!level.m_46472_().equals(KWAMI_REALM) || !player.getPersistentData().m_128441_(RETURN_DIM_KEY)) {
            return;
        }

        player.m_6842_(true);
    }

    /**
     * Clears the pending keys when the stored type doesn't parse or the game time is past the
     * deadline; for example, after entry at time 1000 the retries stop after 1080. Otherwise the
     * keys stay until startRealmControl reports success.
     */
    private static void tryStartPendingRealmControl(ServerPlayer player, ServerLevel level, CompoundTag data) {
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_(PENDING_REALM_KWAMI_KEY));
        if (kwamiType == null || level.m_46467_() > data.m_128454_(PENDING_REALM_KWAMI_UNTIL_KEY)) {
            data.m_128473_(PENDING_REALM_KWAMI_KEY);
            data.m_128473_(PENDING_REALM_KWAMI_UNTIL_KEY);
            return;
        }

        // Reuses the visitor in the player's cell or spawns one, so a visitor that was discarded
        // is recreated on the next retry.
        LivingEntity visitor = findOrCreateRealmVisitor(level, kwamiType, currentRealmCenter(player));
        if (visitor != null && AncientKwamiControlEvents.startRealmControl(player, visitor)) {
            data.m_128473_(PENDING_REALM_KWAMI_KEY);
            data.m_128473_(PENDING_REALM_KWAMI_UNTIL_KEY);
        }
    }

    /**
     * Stops realm control first, then resolves the return level, falling back to the level from
     * m_129783_ when the stored dimension is absent, can't be parsed or isn't loaded.
     */
    private static void returnPlayer(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        AncientKwamiControlEvents.stopRealmControl(player);

        CompoundTag data = player.getPersistentData();
        ResourceLocation dimension = ResourceLocation.m_135820_(data.m_128461_(RETURN_DIM_KEY));
        ServerLevel target = dimension == null
                ? server.m_129783_()
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
        if (target == null) {
            target = server.m_129783_();
        }

        // Without a stored position the player lands at the target level's spawn point.
        double x = data.m_128441_(RETURN_X_KEY) ? data.m_128459_(RETURN_X_KEY) : target.m_220360_().m_123341_() + 0.5D;
        double y = data.m_128441_(RETURN_Y_KEY) ? data.m_128459_(RETURN_Y_KEY) : target.m_220360_().m_123342_() + 1.0D;
        double z = data.m_128441_(RETURN_Z_KEY) ? data.m_128459_(RETURN_Z_KEY) : target.m_220360_().m_123343_() + 0.5D;
        float yaw = data.m_128441_(RETURN_YAW_KEY) ? data.m_128457_(RETURN_YAW_KEY) : player.m_146908_();
        float pitch = data.m_128441_(RETURN_PITCH_KEY) ? data.m_128457_(RETURN_PITCH_KEY) : player.m_146909_();
        boolean wasInvisible = data.m_128471_(RETURN_WAS_INVISIBLE_KEY);

        // All realm keys are removed before the move, so keepRealmPlayerHidden and later pending
        // checks no longer treat the player as a visitor.
        data.m_128473_(RETURN_DIM_KEY);
        data.m_128473_(RETURN_X_KEY);
        data.m_128473_(RETURN_Y_KEY);
        data.m_128473_(RETURN_Z_KEY);
        data.m_128473_(RETURN_YAW_KEY);
        data.m_128473_(RETURN_PITCH_KEY);
        data.m_128473_(RETURN_WAS_INVISIBLE_KEY);
        data.m_128473_(REALM_CENTER_X_KEY);
        data.m_128473_(REALM_CENTER_Z_KEY);
        data.m_128473_(PENDING_REALM_KWAMI_KEY);
        data.m_128473_(PENDING_REALM_KWAMI_UNTIL_KEY);

        player.m_8999_(target, x, y, z, yaw, pitch);
        // Restores the visibility saved on entry; without a saved flag the boolean read yields
        // false and the player ends up visible.
        player.m_6842_(wasInvisible);
        target.m_5594_(null, BlockPos.m_274561_(x, y, z), SoundEvents.f_11738_, SoundSource.BLOCKS, 0.75F, 1.1F);
        player.m_213846_(Component.m_237115_("message.kwami_plus.realm.returned"));
    }

    /**
     * True for the 27 blocks within one block of center+1 on each axis. With center (0,64,0) that
     * means X and Z from -1 to 1 and Y from 64 to 66, covering both pedestal blocks and the
     * platform around them.
     */
    private static boolean isReturnPedestal(BlockPos pos, BlockPos center) {
        return Math.abs(pos.m_123341_() - center.m_123341_()) <= 1
                && Math.abs(pos.m_123342_() - (center.m_123342_() + 1)) <= 1
                && Math.abs(pos.m_123343_() - center.m_123343_()) <= 1;
    }

    /**
     * Chunks load first so that clearing and building act on loaded terrain, old entities are
     * removed before new ones spawn, and a final dedup pass runs once the displays exist.
     */
    private static void setupRealm(ServerLevel level, ServerLevel sourceLevel, BlockPos sourceBoxPos, ResourceLocation visitingKwamiType, BlockPos center) {
        loadRealmChunks(level, center);
        cleanupRealmEntities(level, center);
        clearSpace(level, center);
        buildPlatform(level, center);

        sourceLevel.m_46865_(sourceBoxPos);
        BlockEntity sourceBox = sourceLevel.m_7702_(sourceBoxPos);
        spawnDisplays(level, sourceBox, visitingKwamiType, center);
        removeDuplicateRealmDisplays(level);
    }

    /**
     * Sets a 45 by 45 square, 13 layers tall from the platform level up, to one block state; this
     * covers the 37-block-wide platform and the podium columns, which reach center+11.
     */
    private static void clearSpace(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -22; x <= 22; x++) {
            for (int y = center.m_123342_(); y <= center.m_123342_() + 12; y++) {
                for (int z = -22; z <= 22; z++) {
                    cursor.m_122178_(center.m_123341_() + x, y, center.m_123343_() + z);
                    level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Lays a disc of cells with x²+z² at most 324 at the center's Y. Cells at 289 to 324 get the
     * border block: (18,0) and (17,0) are border, while (16,5), at 281, is interior. Two blocks
     * are then stacked on the center as the pedestal.
     */
    private static void buildPlatform(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int radiusSqr = PLATFORM_RADIUS * PLATFORM_RADIUS;
        int borderInnerSqr = (PLATFORM_RADIUS - 1) * (PLATFORM_RADIUS - 1);
        for (int x = -PLATFORM_RADIUS; x <= PLATFORM_RADIUS; x++) {
            for (int z = -PLATFORM_RADIUS; z <= PLATFORM_RADIUS; z++) {
                int distanceSqr = x * x + z * z;
                if (distanceSqr > radiusSqr) {
                    continue;
                }

                cursor.m_122178_(center.m_123341_() + x, center.m_123342_(), center.m_123343_() + z);
                level.m_7731_(cursor, distanceSqr >= borderInnerSqr ? Blocks.f_50472_.m_49966_() : Blocks.f_50542_.m_49966_(), 3);
            }
        }

        level.m_7731_(center.m_7494_(), Blocks.f_50386_.m_49966_(), 3);
        level.m_7731_(center.m_6630_(2), Blocks.f_50147_.m_49966_(), 3);
    }

    /**
     * A podium is placed for every entry, but its miraculous and kwami appear only when the source
     * box holds that active miraculous. A kwami matching the visitor type is skipped, since
     * findOrCreateRealmVisitor supplies that one.
     */
    private static void spawnDisplays(ServerLevel level, BlockEntity sourceBox, ResourceLocation visitingKwamiType, BlockPos center) {
        int count = DISPLAYS.size();
        for (int index = 0; index < count; index++) {
            RealmDisplay display = DISPLAYS.get(index);
            boolean present = MiracleBoxKwamiEvents.boxHasActiveMiraculous(sourceBox, display.kwamiType());
            boolean isVisitor = visitingKwamiType != null && display.kwamiType().equals(visitingKwamiType);
            // Podiums are spread evenly on a circle, the first one north of the center.
            double angle = Math.PI * 2.0 * index / count - (Math.PI / 2.0);
            int podiumX = center.m_123341_() + (int) Math.round(Math.cos(angle) * DISPLAY_RADIUS);
            int podiumZ = center.m_123343_() + (int) Math.round(Math.sin(angle) * DISPLAY_RADIUS);
            placePodium(level, display, podiumX, podiumZ, present, center);

            if (!present) {
                continue;
            }

            double itemX = podiumX + 0.5;
            double itemZ = podiumZ + 0.5;
            // The item floats 2.95 above the platform over the middle of its podium, turned by
            // yawTowardCenter.
            spawnMiraculousDisplay(level, display, itemX, center.m_123342_() + 2.95, itemZ, yawTowardCenter(itemX, itemZ, center), center);
            if (!isVisitor) {
                // The kwami hovers on a 6.8 radius, just inside its podium, 3.2 above the
                // platform; its yaw is toDegrees(90 degrees - angle), so 180 for index 0.
                spawnKwamiDisplay(level, display, center.m_123341_() + Math.cos(angle) * 6.8 + 0.5, center.m_123342_() + 3.2, center.m_123343_() + Math.sin(angle) * 6.8 + 0.5, (float) Math.toDegrees(-angle + Math.PI / 2.0), center);
            }
        }
    }

    /**
     * Builds two blocks on the platform, a six-block beam from base+4 to base+9 and a cap at
     * base+10. The beam uses the entry's own block when its miraculous is present and a fixed
     * block otherwise.
     */
    private static void placePodium(ServerLevel level, RealmDisplay display, int x, int z, boolean present, BlockPos center) {
        BlockPos base = new BlockPos(x, center.m_123342_() + 1, z);
        level.m_7731_(base, Blocks.f_50283_.m_49966_(), 3);
        level.m_7731_(base.m_7494_(), Blocks.f_50650_.m_49966_(), 3);

        Block beamBlock = present ? display.beamBlock() : Blocks.f_50207_;
        for (int yOffset = 4; yOffset <= 9; yOffset++) {
            level.m_7731_(base.m_6630_(yOffset), beamBlock.m_49966_(), 3);
        }
        level.m_7731_(base.m_6630_(10), Blocks.f_50386_.m_49966_(), 3);
    }

    /**
     * Requests the 5 by 5 chunks around the center; >> 4 floor-divides by 16. For example, X
     * -10752 gives chunk -672, so chunks -674 to -670 cover the cleared span from -22 to +22
     * blocks.
     */
    private static void loadRealmChunks(ServerLevel level, BlockPos center) {
        int chunkRadius = 2;
        int centerChunkX = center.m_123341_() >> 4;
        int centerChunkZ = center.m_123343_() >> 4;
        for (int chunkX = -chunkRadius; chunkX <= chunkRadius; chunkX++) {
            for (int chunkZ = -chunkRadius; chunkZ <= chunkRadius; chunkZ++) {
                level.m_6325_(centerChunkX + chunkX, centerChunkZ + chunkZ);
            }
        }
    }

    /**
     * The box reaches 128 blocks each way horizontally and 96 vertically. The first loop takes the
     * level's query result for the box; the second walks every entity the level iterates and tests
     * its position against the same box and predicate.
     */
    private static void cleanupRealmEntities(ServerLevel level, BlockPos center) {
        AABB cleanupArea = new AABB(center).m_82377_(REALM_CELL_SPACING, 96.0D, REALM_CELL_SPACING);
        for (Entity entity : level.m_6249_(null, cleanupArea, KwamiRealmEvents::shouldRemoveRealmLeftover)) {
            entity.m_146870_();
        }

        for (Entity entity : level.m_8583_()) {
            if (cleanupArea.m_82390_(entity.m_20182_()) && shouldRemoveRealmLeftover(entity)) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Players are never removed; flagged displays, entities with the kwami tag, dropped items and
     * every Display entity are.
     */
    private static boolean shouldRemoveRealmLeftover(Entity entity) {
        if (entity instanceof ServerPlayer) {
            return false;
        }

        return entity.getPersistentData().m_128471_(REALM_DISPLAY_KEY)
                || entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                || entity instanceof ItemEntity
                || entity instanceof Display;
    }

    /**
     * Keeps one entity per realmDisplayKey and discards the rest only after the loop, so the
     * entity list isn't altered while it is being walked.
     */
    private static void removeDuplicateRealmDisplays(ServerLevel level) {
        Map<String, Entity> keptDisplays = new HashMap<>();
        List<Entity> duplicates = new ArrayList<>();

        for (Entity entity : level.m_8583_()) {
            CompoundTag data = entity.getPersistentData();
            if (!data.m_128471_(REALM_DISPLAY_KEY)) {
                continue;
            }

            String key = realmDisplayKey(data);
            Entity kept = keptDisplays.get(key);
            if (kept == null) {
                keptDisplays.put(key, entity);
                continue;
            }

            if (shouldReplaceKeptDisplay(kept, entity)) {
                duplicates.add(kept);
                keptDisplays.put(key, entity);
            } else {
                duplicates.add(entity);
            }
        }

        for (Entity duplicate : duplicates) {
            duplicate.m_146870_();
        }
    }

    /**
     * The key joins cell X, cell Z, kind and id, for example "-10752:2048:kwami:tikki", so one
     * kwami entity and one miraculous item per id survive in each cell.
     */
    private static String realmDisplayKey(CompoundTag data) {
        BlockPos center = displayCenter(data);
        return center.m_123341_() + ":" + center.m_123343_() + ":" + data.m_128461_(REALM_DISPLAY_KIND_KEY) + ":" + data.m_128461_(REALM_DISPLAY_KWAMI_KEY);
    }

    // A controlled kwami always wins; otherwise the entity with the lower id is kept.
    private static boolean shouldReplaceKeptDisplay(Entity kept, Entity candidate) {
        boolean keptControlled = kept instanceof LivingEntity living && AncientKwamiControlEvents.isControlledKwami(living);
        boolean candidateControlled = candidate instanceof LivingEntity candidateLiving && AncientKwamiControlEvents.isControlledKwami(candidateLiving);
        if (keptControlled != candidateControlled) {
            return candidateControlled;
        }
        return candidate.m_19879_() < kept.m_19879_();
    }

    /**
     * Yaw is atan2 in degrees minus 90. For an item north of the center, dx is 0 and dz is
     * positive, so atan2 gives 90 and the yaw is 0, which faces +Z toward the center.
     */
    private static float yawTowardCenter(double x, double z, BlockPos center) {
        double dx = (center.m_123341_() + 0.5) - x;
        double dz = (center.m_123343_() + 0.5) - z;
        return (float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F;
    }

    /**
     * The item, display mode and transformation go into a tag that the new entity loads; the
     * entity is then positioned, its motion is zeroed, and it is flagged before being added to the
     * level.
     */
    private static void spawnMiraculousDisplay(ServerLevel level, RealmDisplay display, double x, double y, double z, float yaw, BlockPos center) {
        Display.ItemDisplay item = new Display.ItemDisplay(EntityType.f_268643_, level);
        CompoundTag displayData = new CompoundTag();
        displayData.m_128365_("item", new ItemStack(display.miraculous().get()).m_41739_(new CompoundTag()));
        displayData.m_128359_("item_display", "fixed");
        displayData.m_128365_("transformation", displayTransform());
        item.m_20258_(displayData);
        item.m_7678_(x, y, z, yaw, 0.0F);
        item.m_20242_(true);
        item.f_19794_ = true;
        item.m_20256_(Vec3.f_82478_);
        markRealmDisplay(item, DISPLAY_KIND_MIRACULOUS, display, x, y, z, center);
        level.m_7967_(item);
    }

    /**
     * Shrinks the item to 0.55 on each axis and lifts it by 0.08; both rotations are the identity
     * quaternion (0, 0, 0, 1).
     */
    private static CompoundTag displayTransform() {
        CompoundTag transform = new CompoundTag();
        transform.m_128365_("translation", floatList(0.0F, 0.08F, 0.0F));
        transform.m_128365_("scale", floatList(0.55F, 0.55F, 0.55F));
        transform.m_128365_("left_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        transform.m_128365_("right_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        return transform;
    }

    /**
     * Wraps each value in a FloatTag, in the given order.
     */
    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.m_128566_(value));
        }
        return list;
    }

    /**
     * Returns without spawning when the registered type doesn't create a LivingEntity; a Mob also
     * gets the two mob calls before it is added.
     */
    private static void spawnKwamiDisplay(ServerLevel level, RealmDisplay display, double x, double y, double z, float yaw, BlockPos center) {
        Entity entity = display.entityType().get().m_20615_(level);
        if (!(entity instanceof LivingEntity kwami)) {
            return;
        }

        kwami.m_7678_(x, y, z, yaw, 0.0F);
        kwami.m_20242_(true);
        kwami.m_20331_(true);
        kwami.f_19794_ = true;
        kwami.m_20256_(Vec3.f_82478_);
        markRealmDisplay(kwami, DISPLAY_KIND_KWAMI, display, x, y, z, center);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_21530_();
        }
        level.m_7967_(kwami);
    }

    /**
     * Reuses the first matching kwami in the given cell. Otherwise it spawns one 1.8 blocks from
     * the center at a random angle and 3.15 above the platform, flagged like the other displays
     * with its spawn spot as home. Returns null when the type has no entry or the entity isn't
     * living.
     */
    private static LivingEntity findOrCreateRealmVisitor(ServerLevel level, ResourceLocation kwamiType, BlockPos center) {
        RealmDisplay display = displayFor(kwamiType);
        if (display == null) {
            return null;
        }

        LivingEntity existing = findRealmKwami(level, display, center);
        if (existing != null) {
            return existing;
        }

        Entity entity = display.entityType().get().m_20615_(level);
        if (!(entity instanceof LivingEntity kwami)) {
            return null;
        }

        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        double x = center.m_123341_() + 0.5 + Math.cos(angle) * 1.8;
        double z = center.m_123343_() + 0.5 + Math.sin(angle) * 1.8;
        double y = center.m_123342_() + 3.15;
        kwami.m_7678_(x, y, z, (float) Math.toDegrees(-angle), 0.0F);
        kwami.m_20242_(true);
        kwami.m_20331_(true);
        kwami.f_19794_ = true;
        markRealmDisplay(kwami, DISPLAY_KIND_KWAMI, display, x, y, z, center);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_21530_();
        }
        level.m_7967_(kwami);
        return kwami;
    }

    /**
     * A linear scan of all entities; a match needs the flag, the kwami kind, the same id and the
     * same cell center, so the same kwami in another player's cell is ignored.
     */
    private static LivingEntity findRealmKwami(ServerLevel level, RealmDisplay display, BlockPos center) {
        for (Entity entity : level.m_8583_()) {
            CompoundTag data = entity.getPersistentData();
            if (!(entity instanceof LivingEntity living)) {
                continue;
            }
            if (!data.m_128471_(REALM_DISPLAY_KEY)
                    || !DISPLAY_KIND_KWAMI.equals(data.m_128461_(REALM_DISPLAY_KIND_KEY))
                    || !display.id().equals(data.m_128461_(REALM_DISPLAY_KWAMI_KEY))
                    || !sameRealmCenter(data, center)) {
                continue;
            }
            return living;
        }

        return null;
    }

    /**
     * Matches either the full normalized type or only its path against the entry id, so any
     * namespace whose path equals an id also matches.
     */
    private static RealmDisplay displayFor(ResourceLocation kwamiType) {
        if (kwamiType == null) {
            return null;
        }
        ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(kwamiType);

        for (RealmDisplay display : DISPLAYS) {
            if (display.kwamiType().equals(normalizedType) || display.id().equals(normalizedType.m_135815_())) {
                return display;
            }
        }
        return null;
    }

    /**
     * The home position stored here is where stabilizeMiraculousDisplay pins items; roamRealmKwami
     * reads only the center and target keys.
     */
    private static void markRealmDisplay(Entity entity, String kind, RealmDisplay display, double x, double y, double z, BlockPos center) {
        CompoundTag data = entity.getPersistentData();
        data.m_128379_(REALM_DISPLAY_KEY, true);
        data.m_128359_(REALM_DISPLAY_KIND_KEY, kind);
        data.m_128359_(REALM_DISPLAY_KWAMI_KEY, display.id());
        data.m_128347_(REALM_HOME_X_KEY, x);
        data.m_128347_(REALM_HOME_Y_KEY, y);
        data.m_128347_(REALM_HOME_Z_KEY, z);
        data.m_128405_(REALM_CENTER_X_KEY, center.m_123341_());
        data.m_128405_(REALM_CENTER_Z_KEY, center.m_123343_());
    }

    /**
     * Resets the position every tick to home plus a bob with amplitude 0.055 and period 2π/0.12,
     * about 52 ticks, so the item stays pinned whatever moved it.
     */
    private static void stabilizeMiraculousDisplay(ServerLevel level, Display.ItemDisplay item, CompoundTag data) {
        double x = data.m_128459_(REALM_HOME_X_KEY);
        double y = data.m_128459_(REALM_HOME_Y_KEY);
        double z = data.m_128459_(REALM_HOME_Z_KEY);
        // Gentle bobbing, phase-shifted per entity so the displays don't move in sync.
        double bob = Math.sin((level.m_46467_() + item.m_19879_() * 17L) * 0.12D) * 0.055D;
        item.m_20242_(true);
        item.f_19794_ = true;
        item.m_20256_(Vec3.f_82478_);
        item.m_6034_(x, y + bob, z);
        item.f_19864_ = true;
    }

    /**
     * Flags are reapplied every tick even for controlled kwamis, but only uncontrolled ones are
     * moved. A new target is chosen when there is none, its deadline has passed, the kwami is
     * within about 0.67 blocks of it (squared 0.45), or the kwami is more than 18 blocks from the
     * center horizontally.
     */
    private static void roamRealmKwami(ServerLevel level, LivingEntity kwami, CompoundTag data) {
        kwami.m_20242_(true);
        kwami.m_20331_(true);
        kwami.f_19794_ = true;
        kwami.f_19789_ = 0.0F;
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21530_();
        }
        if (AncientKwamiControlEvents.isControlledKwami(kwami)) {
            return;
        }

        long gameTime = level.m_46467_();
        BlockPos center = displayCenter(data);
        Vec3 target = currentTarget(data);
        if (target == null
                || gameTime >= data.m_128454_(REALM_TARGET_UNTIL_KEY)
                || kwami.m_20182_().m_82557_(target) < 0.45
                || distanceFromCenterSqr(kwami.m_20182_(), center) > PLATFORM_RADIUS * PLATFORM_RADIUS) {
            target = chooseNewTarget(level, kwami, data, center);
        }

        // Steps straight toward the target by at most 0.085 blocks; a shorter remaining distance
        // lands exactly on the target, and below 0.001 the kwami just stops.
        Vec3 delta = target.m_82546_(kwami.m_20182_());
        double distance = delta.m_82553_();
        if (distance < 0.001D) {
            kwami.m_20256_(Vec3.f_82478_);
            return;
        }

        Vec3 movement = delta.m_82541_().m_82490_(Math.min(KWAMI_REALM_SPEED, distance));
        Vec3 next = kwami.m_20182_().m_82549_(movement);
        // Faces the step direction with the same atan2-minus-90 formula as yawTowardCenter; the
        // four fields after it receive the same value.
        float yaw = (float) (Math.atan2(movement.m_7094_(), movement.m_7096_()) * 180.0D / Math.PI) - 90.0F;
        kwami.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        kwami.m_146922_(yaw);
        kwami.f_20883_ = yaw;
        kwami.f_20884_ = yaw;
        kwami.f_20885_ = yaw;
        kwami.f_20886_ = yaw;
        kwami.m_20256_(movement);
        kwami.f_19864_ = true;
    }

    /**
     * Returns null unless all three coordinates are stored, which makes a freshly spawned kwami
     * pick a target on its first tick.
     */
    private static Vec3 currentTarget(CompoundTag data) {
        if (!data.m_128441_(REALM_TARGET_X_KEY) || !data.m_128441_(REALM_TARGET_Y_KEY) || !data.m_128441_(REALM_TARGET_Z_KEY)) {
            return null;
        }
        return new Vec3(
                data.m_128459_(REALM_TARGET_X_KEY),
                data.m_128459_(REALM_TARGET_Y_KEY),
                data.m_128459_(REALM_TARGET_Z_KEY)
        );
    }

    /**
     * Radius 3.5 to 14 stays inside the 18-block platform, height is 2.4 to 7.4 above it, and the
     * deadline is 90 to 219 ticks ahead; random values of 0.5 give radius 8.75 and height +4.9.
     */
    private static Vec3 chooseNewTarget(ServerLevel level, LivingEntity kwami, CompoundTag data, BlockPos center) {
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        double radius = 3.5 + level.f_46441_.m_188500_() * 10.5;
        double x = center.m_123341_() + 0.5 + Math.cos(angle) * radius;
        double y = center.m_123342_() + 2.4 + level.f_46441_.m_188500_() * 5.0;
        double z = center.m_123343_() + 0.5 + Math.sin(angle) * radius;
        Vec3 target = new Vec3(x, y, z);

        data.m_128347_(REALM_TARGET_X_KEY, target.f_82479_);
        data.m_128347_(REALM_TARGET_Y_KEY, target.f_82480_);
        data.m_128347_(REALM_TARGET_Z_KEY, target.f_82481_);
        data.m_128356_(REALM_TARGET_UNTIL_KEY, level.m_46467_() + 90L + level.f_46441_.m_188503_(130));
        return target;
    }

    /**
     * Horizontal distance only; Y is ignored, so height never triggers retargeting.
     */
    private static double distanceFromCenterSqr(Vec3 position, BlockPos center) {
        double dx = position.f_82479_ - (center.m_123341_() + 0.5);
        double dz = position.f_82481_ - (center.m_123343_() + 0.5);
        return dx * dx + dz * dz;
    }

    // Each player gets a fixed cell on a grid derived from their UUID.
    private static BlockPos realmCenterFor(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        // floorMod keeps each hash in 0..255, and subtracting 128 gives -128..127, so centers run
        // from -16384 to 16256 on each axis. For example, a hash of 300 gives 44, then -84, so X
        // is -10752.
        int gridX = Math.floorMod(Long.hashCode(uuid.getMostSignificantBits()), 256) - 128;
        int gridZ = Math.floorMod(Long.hashCode(uuid.getLeastSignificantBits()), 256) - 128;
        return new BlockPos(gridX * REALM_CELL_SPACING, CENTER.m_123342_(), gridZ * REALM_CELL_SPACING);
    }

    /**
     * Prefers the cell stored on entry and otherwise recomputes it from the UUID.
     */
    private static BlockPos currentRealmCenter(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (data.m_128441_(REALM_CENTER_X_KEY) && data.m_128441_(REALM_CENTER_Z_KEY)) {
            return new BlockPos(data.m_128451_(REALM_CENTER_X_KEY), CENTER.m_123342_(), data.m_128451_(REALM_CENTER_Z_KEY));
        }
        return realmCenterFor(player);
    }

    /**
     * Unlike currentRealmCenter, this falls back to CENTER, so displays without center keys are
     * grouped at (0, 64, 0).
     */
    private static BlockPos displayCenter(CompoundTag data) {
        if (data.m_128441_(REALM_CENTER_X_KEY) && data.m_128441_(REALM_CENTER_Z_KEY)) {
            return new BlockPos(data.m_128451_(REALM_CENTER_X_KEY), CENTER.m_123342_(), data.m_128451_(REALM_CENTER_Z_KEY));
        }
        return CENTER;
    }

    /**
     * Compares X and Z only; every center shares CENTER's Y.
     */
    private static boolean sameRealmCenter(CompoundTag data, BlockPos center) {
        return displayCenter(data).m_123341_() == center.m_123341_() && displayCenter(data).m_123343_() == center.m_123343_();
    }

    /**
     * One podium slot: the id names the kwami, the suppliers give its entity type and active
     * miraculous item, and beamBlock fills the podium beam; kwamiType uses a fixed namespace with
     * the id as its path.
     */
    private record RealmDisplay(String id, Supplier<? extends EntityType<?>> entityType, Supplier<? extends Item> miraculous, Block beamBlock) {
        private ResourceLocation kwamiType() {
            return new ResourceLocation("nastyas_miracle_stones_mod", id);
        }
    }
}
