// Stand-in for the Curios API's ICuriosItemHandler (an entity's curio inventory).
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    /** Slot identifier (e.g. "necklace", "ring") to that slot type's stacks. */
    Map<String, ICurioStacksHandler> getCurios();

    int getSlots();

    LivingEntity getWearer();
}
