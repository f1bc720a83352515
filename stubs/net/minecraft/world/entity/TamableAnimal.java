// Stand-in for Minecraft 1.20.1's TamableAnimal (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.entity;

import java.util.UUID;


import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    private UUID ownerUuid;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** isTame */
    public boolean m_21824_() {
        return tame;
    }

    /** setTame */
    public void m_7105_(boolean tame) {
        this.tame = tame;
    }

    /** getOwnerUUID */
    public UUID m_21805_() {
        return ownerUuid;
    }

    /** setOwnerUUID */
    public void m_21816_(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
    }

    /** tame(Player) */
    public void m_21828_(Player player) {
        // Only the flag and owner are set here, whereas Minecraft also fires the tame-animal
        // advancement trigger for a server player.
        m_7105_(true);
        m_21816_(player.m_20148_());
    }

    /** isOwnedBy */
    public boolean m_21830_(LivingEntity entity) {
        return ownerUuid != null && ownerUuid.equals(entity.m_20148_());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerUuid != null) tag.m_128362_("Owner", ownerUuid);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            ownerUuid = tag.m_128342_("Owner");
            tame = true;
        }
    }
}
