// Stand-in for Minecraft 1.20.1's Level (plain stand-in: sparse blocks, block entities, entities, game time; the engine is not rebuilt).
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.BlockEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    /** END */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end"));

    private static final int STAND_IN_RECORD_LIMIT = 512;

    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    /** isClientSide */
    public final boolean f_46443_;

    private final ResourceKey<Level> dimension;
    private final BlockStore blocks = new BlockStore();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final LinkedHashSet<Entity> entities = new LinkedHashSet<>();
    private final GameRules ownGameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private long gameTime;
    private long dayTime;
    private ResourceKey<Biome> biome = Biomes.f_48202_;
    private final Map<Long, ResourceKey<Biome>> columnBiomes = new HashMap<>();

    /** Stand-in: the particles added or sent in this level, newest last (bounded). */
    public final Deque<StandInParticle> standInParticles = new ArrayDeque<>();
    /** Stand-in: the sounds played in this level, newest last (bounded). */
    public final Deque<StandInSound> standInSounds = new ArrayDeque<>();

    public record StandInParticle(ParticleOptions options, double x, double y, double z, int count) {
    }

    public record StandInSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    // ----- identity, time, rules -----

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    @Override
    public RandomSource m_213780_() {
        return f_46441_;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** getDayTime */
    public long m_46468_() {
        return dayTime;
    }

    /** Stand-in: sets the game time (and day time). */
    public void standInSetGameTime(long time) {
        this.gameTime = time;
        this.dayTime = time;
    }

    /** Stand-in: one tick of time passes. */
    protected void standInAdvanceTime() {
        gameTime++;
        // Day time advances even when doDaylightCycle is off, whereas the game stops it under that
        // rule.
        dayTime++;
    }

    /** getGameRules: the server's rules (a level without a server keeps its own). */
    public GameRules m_46469_() {
        MinecraftServer server = m_7654_();
        return server != null ? server.m_129900_() : ownGameRules;
    }

    @Override
    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    /** getWorldBorder */
    public WorldBorder m_6857_() {
        return worldBorder;
    }

    // ----- biome -----

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        // Each call wraps the key in a new holder around an empty Biome, so only the key carries
        // meaning and two calls never give the same holder object, unlike the game's
        // registry-backed holders.
        ResourceKey<Biome> key = columnBiomes.getOrDefault(columnKey(pos.m_123341_(), pos.m_123343_()), biome);
        return new Holder.Reference<>(key, new Biome());
    }

    /** Stand-in: the biome of the whole level (default minecraft:plains). */
    public void standInSetBiome(ResourceKey<Biome> biome) {
        this.biome = biome;
        this.columnBiomes.clear();
    }

    /** Stand-in: the biome of one block column, over the level's biome. */
    public void standInSetBiome(int x, int z, ResourceKey<Biome> biome) {
        columnBiomes.put(columnKey(x, z), biome);
    }

    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    // ----- blocks -----

    /** Sparse block storage: 16x16x16 sections made on first write; the last section read is cached. */
    private static final class BlockStore {
        private final Map<Long, BlockState[]> sections = new HashMap<>();
        private long lastKey = Long.MIN_VALUE;
        @Nullable
        private BlockState[] lastSection;

        private static long sectionKey(int x, int y, int z) {
            return ((long) ((x >> 4) & 0x3FFFFF) << 42) | ((long) ((z >> 4) & 0x3FFFFF) << 20) | ((y >> 4) & 0xFFFFF);
        }

        private static int index(int x, int y, int z) {
            return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
        }

        @Nullable
        private BlockState[] section(long key) {
            if (key != lastKey) {
                lastSection = sections.get(key);
                lastKey = key;
            }
            return lastSection;
        }

        @Nullable
        BlockState get(int x, int y, int z) {
            BlockState[] section = section(sectionKey(x, y, z));
            return section == null ? null : section[index(x, y, z)];
        }

        /** null stores air. */
        void put(int x, int y, int z, @Nullable BlockState state) {
            long key = sectionKey(x, y, z);
            BlockState[] section = section(key);
            if (section == null) {
                if (state == null) {
                    return;
                }
                section = new BlockState[4096];
                sections.put(key, section);
                lastKey = key;
                lastSection = section;
            }
            section[index(x, y, z)] = state;
        }

        interface Visitor {
            void visit(int x, int y, int z, BlockState state);
        }

        void forEach(Visitor visitor) {
            for (Map.Entry<Long, BlockState[]> entry : sections.entrySet()) {
                long key = entry.getKey();
                int sx = (int) (key >> 42);
                int sz = (int) (key << 22 >> 42);
                int sy = (int) (key << 44 >> 44);
                BlockState[] section = entry.getValue();
                for (int i = 0; i < section.length; i++) {
                    if (section[i] != null) {
                        visitor.visit((sx << 4) | (i & 15), (sy << 4) | (i >> 8), (sz << 4) | ((i >> 4) & 15), section[i]);
                    }
                }
            }
        }
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    /** setBlock: stores the state; a new block with a block entity gets it, a replaced one loses its own. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) {
            return false;
        }
        BlockState old = blocks.get(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        if (old == null) {
            old = Blocks.f_50016_.m_49966_();
        }
        if (old == state) {
            return false;
        }
        // The flags are never read, so no neighbor updates, client sync or lighting follow,
        // whatever the game would do for them.
        blocks.put(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), state.m_60795_() ? null : state);
        BlockPos at = pos.m_7949_();
        Block oldBlock = old.m_60734_();
        Block newBlock = state.m_60734_();
        BlockEntity existing = blockEntities.get(at);
        // onRemove and onPlace run here only when the block itself changes, on either side; the
        // game calls them on the server for every state change and leaves each block to compare.
        if (oldBlock != newBlock) {
            oldBlock.m_6810_(old, this, at, state, false);
            if (existing != null) {
                blockEntities.remove(at);
                existing.m_7651_();
                existing = null;
            }
        }
        if (existing != null) {
            existing.m_155250_(state);
        } else if (newBlock instanceof EntityBlock entityBlock && !f_46443_) {
            BlockEntity created = entityBlock.m_142194_(at, state);
            if (created != null) {
                m_151523_(created);
            }
        }
        if (oldBlock != newBlock) {
            newBlock.m_6807_(state, this, at, old, false);
        }
        return true;
    }

    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** destroyBlock (no drops in the stand-in) */
    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        if (m_8055_(pos).m_60795_()) {
            return false;
        }
        // No break effect is recorded, whereas the game also plays the break particles and sound.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, 0, z);
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            cursor.m_142448_(y);
            if (type.standInCounts(m_8055_(cursor))) {
                return y + 1;
            }
        }
        return m_141937_();
    }

    /** getHeight (alias) */
    public int m_5452_(Heightmap.Types type, int x, int z) {
        return m_6924_(type, x, z);
    }

    /** blockEvent: the block entity at pos receives the event (chests open and close their lid). */
    public void m_7696_(BlockPos pos, Block block, int id, int param) {
        // Only the block entity's triggerEvent runs, so blocks that handle events themselves, such
        // as pistons, do nothing here; the game calls the block state's triggerEvent instead.
        if (m_8055_(pos).m_60713_(block)) {
            BlockEntity blockEntity = m_7702_(pos);
            if (blockEntity != null) {
                blockEntity.m_7531_(id, param);
            }
        }
    }

    /** noCollision(entity, box): no block with a collision shape meets the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        int minX = (int) Math.floor(box.f_82288_);
        int minY = (int) Math.floor(box.f_82289_);
        int minZ = (int) Math.floor(box.f_82290_);
        int maxX = (int) Math.floor(box.f_82291_ - 1.0E-7D);
        int maxY = (int) Math.floor(box.f_82292_ - 1.0E-7D);
        int maxZ = (int) Math.floor(box.f_82293_ - 1.0E-7D);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.m_122178_(x, y, z);
                    if (m_8055_(cursor).m_60734_().standInHasCollision()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** noCollision(box) */
    public boolean m_45772_(AABB box) {
        return m_45756_(null, box);
    }

    /** Stand-in: every non-air block stored in this level, by position (a copy). */
    public Map<BlockPos, BlockState> standInBlocks() {
        Map<BlockPos, BlockState> copy = new LinkedHashMap<>();
        blocks.forEach((x, y, z, state) -> copy.put(new BlockPos(x, y, z), state));
        return copy;
    }

    /**
     * Stand-in for Forge's placement hook (ForgeHooks.onPlaceItemIntoWorld): sets the block as placed
     * by placer (Block.setPlacedBy for a living placer), then fires BlockEvent.EntityPlaceEvent; when a
     * listener cancels it, the block and block entity that were there come back. Returns whether the
     * placed block stays.
     */
    public boolean standInPlaceBlock(@Nullable Entity placer, BlockPos pos, BlockState state, BlockState placedAgainst, ItemStack stack) {
        BlockPos at = pos.m_7949_();
        BlockState old = m_8055_(at);
        BlockEntity oldBlockEntity = blockEntities.get(at);
        if (!m_7731_(at, state, 11)) {
            return false;
        }
        if (placer instanceof LivingEntity living) {
            state.m_60734_().m_6402_(this, at, state, living, stack);
        }
        if (placer != null && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(this, at, old, placedAgainst, placer))) {
            BlockEntity placed = blockEntities.remove(at);
            if (placed != null) {
                placed.m_7651_();
            }
            blocks.put(at.m_123341_(), at.m_123342_(), at.m_123343_(), old.m_60795_() ? null : old);
            if (oldBlockEntity != null) {
                m_151523_(oldBlockEntity);
            }
            return false;
        }
        return true;
    }

    /**
     * Stand-in for a player breaking a block (ServerPlayerGameMode.destroyBlock): fires
     * BlockEvent.BreakEvent; unless a listener cancels it, the block is destroyed. Returns whether it was.
     */
    public boolean standInPlayerBreakBlock(Player player, BlockPos pos) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(this, pos.m_7949_(), state, player))) {
            return false;
        }
        return m_46961_(pos, !player.m_7500_());
    }

    // ----- block entities -----

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos.m_7949_());
    }

    /** setBlockEntity */
    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_().m_7949_();
        blockEntity.m_142339_(this);
        blockEntity.m_6339_();
        // The block entity is stored whatever block sits at its position, unlike the game, which
        // ignores a block entity whose position holds a block without one.
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) {
            old.m_7651_();
        }
    }

    /** removeBlockEntity */
    public void m_46747_(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos.m_7949_());
        if (old != null) {
            old.m_7651_();
        }
    }

    /** Stand-in: the block entities of one chunk column, by position. */
    public Map<BlockPos, BlockEntity> standInBlockEntitiesInChunk(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> found = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockEntity> entry : blockEntities.entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.m_123341_() >> 4 == chunkX && pos.m_123343_() >> 4 == chunkZ) {
                found.put(pos, entry.getValue());
            }
        }
        return found;
    }

    /** Stand-in: every block entity in this level (a copy). */
    public List<BlockEntity> standInBlockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    /** getChunkAt */
    public LevelChunk m_46865_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** getChunk(x, z) */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        // A new chunk object is made on every call, while the game returns its loaded chunk, so
        // identity checks and state kept on the chunk do not carry over between calls.
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    /** Stand-in: runs the tickers of block entities whose block gives one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void standInTickBlockEntities() {
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            if (blockEntity.m_58901_()) {
                continue;
            }
            BlockState state = blockEntity.m_58900_();
            if (state.m_60734_() instanceof EntityBlock entityBlock) {
                BlockEntityTicker ticker = entityBlock.m_142354_(this, state, blockEntity.m_58903_());
                if (ticker != null) {
                    ticker.m_155252_(this, blockEntity.m_58899_(), state, blockEntity);
                }
            }
        }
    }

    // ----- entities -----

    /**
     * addFreshEntity: attaches the entity's capabilities (once), fires EntityJoinLevelEvent and,
     * unless a listener cancels it, adds the entity to this level.
     */
    @Override
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.contains(entity) || standInEntityByUuid(entity.m_20148_()) != null) {
            return false;
        }
        if (entity.m_9236_() != this) {
            entity.m_284535_(this);
        }
        entity.gatherCapabilities();
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        if (entity.m_213877_()) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /** Stand-in: puts an entity in this level without events (moves between levels, players joining). */
    public void standInAddEntity(Entity entity) {
        if (entity.m_9236_() != null && entity.m_9236_() != this) {
            entity.m_9236_().standInRemoveEntity(entity);
        }
        entity.m_284535_(this);
        entities.add(entity);
    }

    /** Stand-in: takes an entity out of this level without removing it (it may join another level). */
    public void standInRemoveEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Stand-in: every entity in this level that is not removed, in the order they joined. */
    public List<Entity> standInEntities() {
        List<Entity> list = new ArrayList<>(entities.size());
        for (Entity entity : entities) {
            if (!entity.m_213877_()) {
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * Stand-in: a live view of the entities that are not removed, as the game's getAllEntities
     * gives; an entity added while it is iterated breaks the iteration (here it throws).
     */
    public Iterable<Entity> standInLiveEntities() {
        return () -> entities.stream().filter(entity -> !entity.m_213877_()).iterator();
    }

    /** Stand-in: drops removed entities from the level. */
    protected void standInPurgeRemoved() {
        entities.removeIf(Entity::m_213877_);
    }

    /** getEntity(id) */
    @Nullable
    public Entity m_6815_(int id) {
        for (Entity entity : entities) {
            if (entity.m_19879_() == id && !entity.m_213877_()) {
                return entity;
            }
        }
        return null;
    }

    /** Stand-in: the entity with this UUID in this level. */
    @Nullable
    public Entity standInEntityByUuid(UUID uuid) {
        for (Entity entity : entities) {
            if (uuid.equals(entity.m_20148_()) && !entity.m_213877_()) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> clazz, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.m_213877_() && clazz.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T cast = clazz.cast(entity);
                if (predicate.test(cast)) {
                    found.add(cast);
                }
            }
        }
        return found;
    }

    @Override
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity != except && !entity.m_213877_() && entity.m_20191_().m_82381_(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** getEntities(except, box) */
    public List<Entity> m_45933_(@Nullable Entity except, AABB box) {
        return m_6249_(except, box, entity -> true);
    }

    /** players */
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player && !player.m_213877_()) {
                players.add(player);
            }
        }
        return players;
    }

    /** getPlayerByUUID */
    @Nullable
    public Player m_46003_(UUID uuid) {
        for (Player player : m_6907_()) {
            if (uuid.equals(player.m_20148_())) {
                return player;
            }
        }
        return null;
    }

    /** getNearestPlayer(entity, distance) */
    @Nullable
    public Player m_45930_(Entity entity, double distance) {
        Player nearest = null;
        // Spectators count here, and a player exactly at the limit or tied with the best is
        // accepted, unlike the game, which skips spectators and needs a strictly smaller distance.
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player player : m_6907_()) {
            double d = player.m_20280_(entity);
            if (d <= best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    // ----- sounds and particles (recorded, not played) -----

    /** playSound(except, pos, sound, source, volume, pitch) */
    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch);
    }

    /** playSound(except, x, y, z, sound, source, volume, pitch) */
    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        record(standInSounds, new StandInSound(except, x, y, z, sound, source, volume, pitch));
    }

    /** addParticle */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        // The speeds are dropped from the record, which keeps only where the particle was added.
        record(standInParticles, new StandInParticle(particle, x, y, z, 1));
    }

    protected static <T> void record(Deque<T> deque, T value) {
        synchronized (deque) {
            deque.addLast(value);
            while (deque.size() > STAND_IN_RECORD_LIMIT) {
                deque.removeFirst();
            }
        }
    }

    /**
     * Does nothing, whereas the game's close also closes the level's chunk source.
     */
    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
