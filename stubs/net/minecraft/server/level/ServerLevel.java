// Stand-in for Minecraft 1.20.1's ServerLevel (plain stand-in: a level of the stand-in server that ticks its entities).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    private float spawnAngle;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    /** getSharedSpawnPos (default 0, 64, 0: players join and respawn there) */
    public BlockPos m_220360_() {
        return spawnPos;
    }

    /** setDefaultSpawnPos */
    public void m_8733_(BlockPos pos, float angle) {
        this.spawnPos = pos.m_7949_();
        this.spawnAngle = angle;
    }

    /** getSharedSpawnAngle */
    public float m_220361_() {
        return spawnAngle;
    }

    /** getEntity(UUID) */
    @Nullable
    public Entity m_8791_(UUID uuid) {
        return standInEntityByUuid(uuid);
    }

    /** getAllEntities: a live view, as in the game */
    public Iterable<Entity> m_8583_() {
        return standInLiveEntities();
    }

    /** players */
    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : standInEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** getRandomPlayer */
    @Nullable
    public ServerPlayer m_8890_() {
        List<ServerPlayer> players = m_6907_();
        return players.isEmpty() ? null : players.get(f_46441_.m_188503_(players.size()));
    }

    /** sendParticles: recorded in standInParticles; nothing is sent. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        record(standInParticles, new StandInParticle(particle, x, y, z, count));
        return 0;
    }

    /** addNewPlayer: a player joins this level (capabilities attached, EntityJoinLevelEvent fired). */
    public void m_8834_(ServerPlayer player) {
        standInAddPlayer(player);
    }

    /** addDuringCommandTeleport */
    public void m_8622_(ServerPlayer player) {
        standInAddPlayer(player);
    }

    /** addDuringPortalTeleport */
    public void m_8817_(ServerPlayer player) {
        standInAddPlayer(player);
    }

    private void standInAddPlayer(ServerPlayer player) {
        player.gatherCapabilities();
        standInAddEntity(player);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this));
    }

    /** tick: time passes, then every entity of this level ticks, then the block entities. */
    public void m_8793_(BooleanSupplier haveTime) {
        standInAdvanceTime();
        for (Entity entity : standInEntities()) {
            if (!entity.m_213877_() && entity.m_9236_() == this) {
                entity.m_8119_();
            }
        }
        standInPurgeRemoved();
        standInTickBlockEntities();
    }

    /** Stand-in: same as m_8793_. */
    public void standInTick() {
        m_8793_(() -> true);
    }
}
