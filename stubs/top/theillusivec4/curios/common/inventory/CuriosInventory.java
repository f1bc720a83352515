// Stand-in for the Curios API's per-entity curio inventory (plain: slot types in the order they were given).
package top.theillusivec4.curios.common.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class CuriosInventory implements ICuriosItemHandler {
    private final LivingEntity wearer;
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    public CuriosInventory(LivingEntity wearer) {
        this.wearer = wearer;
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return curios;
    }

    @Override
    public int getSlots() {
        int total = 0;
        for (ICurioStacksHandler handler : curios.values()) {
            total += handler.getSlots();
        }
        return total;
    }

    @Override
    public LivingEntity getWearer() {
        return wearer;
    }

    /** Stand-in only: sets how many slots of a type the wearer has (0 removes the type). */
    public CurioStacksHandler setSlots(String identifier, int slots) {
        if (slots <= 0) {
            curios.remove(identifier);
            return null;
        }
        ICurioStacksHandler existing = curios.get(identifier);
        if (existing instanceof CurioStacksHandler handler) {
            handler.setSlots(slots);
            return handler;
        }
        CurioStacksHandler handler = new CurioStacksHandler(identifier, slots);
        curios.put(identifier, handler);
        return handler;
    }
}
