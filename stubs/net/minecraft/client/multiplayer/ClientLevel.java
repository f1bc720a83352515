// Stand-in for Minecraft 1.20.1's ClientLevel (plain: the in-JVM client's view of its linked player's server level).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;


import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Reads (blocks, block entities, entities, players, time, rules) go to the level the linked server
 * player is in now, so the view follows the player between dimensions; the linked ServerPlayer is
 * seen as the LocalPlayer. Particles added here are recorded in this level's standInParticles.
 * isClientSide is true and getServer is null, as on a real client.
 */
public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final ServerPlayer linkedPlayer;

    public ClientLevel(Minecraft minecraft, ServerPlayer linkedPlayer) {
        super(linkedPlayer.m_9236_().m_46472_(), true);
        this.minecraft = minecraft;
        this.linkedPlayer = linkedPlayer;
    }

    /** Stand-in only: the server level this view shows (the linked player's current level). */
    public Level serverLevel() {
        return linkedPlayer.m_9236_();
    }

    private Entity view(Entity entity) {
        LocalPlayer local = minecraft.f_91074_;
        return entity == linkedPlayer && local != null ? local : entity;
    }

    @Override
    public ResourceKey<Level> m_46472_() {
        return serverLevel().m_46472_();
    }

    @Override
    public long m_46467_() {
        return serverLevel().m_46467_();
    }

    @Override
    public long m_46468_() {
        return serverLevel().m_46468_();
    }

    @Override
    public GameRules m_46469_() {
        return serverLevel().m_46469_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return serverLevel().m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return serverLevel().m_7702_(pos);
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        return serverLevel().m_204166_(pos);
    }

    /** entitiesForRendering: every entity of the level, the local player included. */
    public Iterable<Entity> m_104735_() {
        List<Entity> entities = new ArrayList<>();
        for (Entity entity : serverLevel().standInEntities()) {
            entities.add(view(entity));
        }
        return entities;
    }

    @Override
    public Entity m_6815_(int id) {
        Entity entity = serverLevel().m_6815_(id);
        return entity == null ? null : view(entity);
    }

    @Override
    public Entity standInEntityByUuid(UUID uuid) {
        Entity entity = serverLevel().standInEntityByUuid(uuid);
        return entity == null ? null : view(entity);
    }

    @Override
    public List<Entity> standInEntities() {
        List<Entity> entities = new ArrayList<>();
        for (Entity entity : serverLevel().standInEntities()) {
            entities.add(view(entity));
        }
        return entities;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> clazz, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : serverLevel().m_6443_(Entity.class, box, entity -> true)) {
            Entity seen = view(entity);
            if (clazz.isInstance(seen)) {
                T cast = clazz.cast(seen);
                if (predicate.test(cast)) {
                    found.add(cast);
                }
            }
        }
        return found;
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : serverLevel().m_6249_(null, box, entity -> true)) {
            Entity seen = view(entity);
            if (seen != except && entity != except && predicate.test(seen)) {
                found.add(seen);
            }
        }
        return found;
    }

    @Override
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Player player : serverLevel().m_6907_()) {
            players.add((Player) view(player));
        }
        return players;
    }
}
