package com.beldebex.box;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The flash of a stolen-Miraculous barrier. MiracleBoxKwamiEvents spawns one per barrier pulse
 * and nothing else removes it, so it removes itself after LIFETIME_TICKS. It keeps no data.
 */
public class KwamiForceFieldEntity extends Entity {
    private static final int LIFETIME_TICKS = 16;

    public KwamiForceFieldEntity(EntityType<? extends KwamiForceFieldEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.f_19797_ >= LIFETIME_TICKS)
            this.m_146870_();
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
