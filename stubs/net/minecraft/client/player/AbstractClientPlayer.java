// Stand-in for Minecraft 1.20.1's AbstractClientPlayer (plain: a Player living in a ClientLevel).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel f_108545_;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile, BlockPos pos, float yRot) {
        super(level, pos, yRot, profile);
        this.f_108545_ = level;
    }
}
