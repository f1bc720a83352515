// Stand-in for Forge 1.20.1's LivingDropsEvent (cancelable: the drops are not spawned).
package net.minecraftforge.event.entity.living;

import java.util.Collection;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingDropsEvent extends LivingEvent {
    private final Object source;
    private final Collection<ItemEntity> drops;
    private final int lootingLevel;
    private final boolean recentlyHit;

    /** source: the DamageSource of the death (typed Object: the stand-in has no damage sources; may be null). */
    public LivingDropsEvent(LivingEntity entity, Object source, Collection<ItemEntity> drops, int lootingLevel, boolean recentlyHit) {
        super(entity);
        this.source = source;
        this.drops = drops;
        this.lootingLevel = lootingLevel;
        this.recentlyHit = recentlyHit;
    }

    public LivingDropsEvent(LivingEntity entity, Collection<ItemEntity> drops) { this(entity, null, drops, 0, false); }

    public Object getSource() { return source; }

    public Collection<ItemEntity> getDrops() { return drops; }

    public int getLootingLevel() { return lootingLevel; }

    public boolean isRecentlyHit() { return recentlyHit; }
}
