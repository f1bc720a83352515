// Stand-in for Minecraft 1.20.1's LocalPlayer (plain: the in-JVM client's player, mirroring its linked ServerPlayer).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Same UUID and entity id as the ServerPlayer it mirrors; shares that player's inventory and
 * equipment; position, rotation, motion, pose and tick count are copied from it on each client
 * tick (syncFromServer).
 */
public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.m_36316_(), serverPlayer.m_20183_(), serverPlayer.m_146908_());
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
        m_20234_(serverPlayer.m_19879_());
        syncFromServer();
    }

    /** Stand-in only: the ServerPlayer this client player mirrors. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Stand-in only: copies the server player's state that the client sees. */
    public void syncFromServer() {
        ServerPlayer from = serverPlayer;
        this.f_19854_ = from.f_19854_;
        this.f_19855_ = from.f_19855_;
        this.f_19856_ = from.f_19856_;
        m_20343_(from.m_20185_(), from.m_20186_(), from.m_20189_());
        m_146922_(from.m_146908_());
        m_146926_(from.m_146909_());
        this.f_19859_ = from.f_19859_;
        this.f_19860_ = from.f_19860_;
        this.f_20883_ = from.f_20883_;
        this.f_20884_ = from.f_20884_;
        this.f_20885_ = from.f_20885_;
        this.f_20886_ = from.f_20886_;
        this.f_19797_ = from.f_19797_;
        m_20256_(from.m_20184_());
        m_20124_(from.m_20089_());
        m_20260_(from.m_6144_());
        m_6853_(from.m_20096_());
        m_6842_(from.m_20145_());
    }

    @Override
    public Inventory m_150109_() {
        return serverPlayer.m_150109_();
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return serverPlayer.m_6844_(slot);
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        serverPlayer.m_8061_(slot, stack);
    }

    @Override
    public boolean m_5833_() {
        return serverPlayer.m_5833_();
    }

    @Override
    public boolean m_7500_() {
        return serverPlayer.m_7500_();
    }

    @Override
    public boolean m_6084_() {
        return serverPlayer.m_6084_();
    }

    /** Closes the open container on the server player and the client's screen. */
    @Override
    public void m_6915_() {
        serverPlayer.m_6915_();
        this.f_36096_ = this.f_36095_;
        minecraft.m_91152_(null);
    }

    /** The client player is moved by its server player (syncFromServer), not by its own tick. */
    @Override
    public void m_8119_() {
        syncFromServer();
    }
}
