// Stand-in for Minecraft 1.20.1's DamageSources (factory of damage sources; written with the entity stand-ins).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /** generic */
    public DamageSource m_269264_() {
        return new DamageSource("generic", null, null);
    }

    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) {
        return new DamageSource("mob", mob, mob);
    }

    /** playerAttack */
    public DamageSource m_269075_(Player player) {
        return new DamageSource("player", player, player);
    }
}
