// Stand-in for Minecraft 1.20.1's ItemCooldowns (plain stand-in: counts down with the player's ticks).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> cooldowns = new HashMap<>();

    /** isOnCooldown */
    public boolean m_41519_(Item item) {
        return cooldowns.containsKey(item);
    }

    /** addCooldown */
    public void m_41524_(Item item, int ticks) {
        if (ticks > 0) cooldowns.put(item, ticks);
    }

    /** Stand-in helper: ticks left on the item's cooldown (0 when none). */
    public int remainingStandIn(Item item) {
        return cooldowns.getOrDefault(item, 0);
    }

    /** tick */
    public void m_41518_() {
        Iterator<Map.Entry<Item, Integer>> it = cooldowns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Item, Integer> entry = it.next();
            if (entry.getValue() <= 1) it.remove();
            else entry.setValue(entry.getValue() - 1);
        }
    }
}
