// Stand-in for the Curios API's stacks handler of one slot type (plain: worn stacks and cosmetic stacks).
package top.theillusivec4.curios.common.inventory;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final String identifier;
    private final DynamicStackHandler stacks;
    private final DynamicStackHandler cosmeticStacks;

    public CurioStacksHandler(String identifier, int slots) {
        this.identifier = identifier;
        this.stacks = new DynamicStackHandler(slots);
        this.cosmeticStacks = new DynamicStackHandler(slots);
    }

    @Override
    public IDynamicStackHandler getStacks() {
        return stacks;
    }

    @Override
    public IDynamicStackHandler getCosmeticStacks() {
        return cosmeticStacks;
    }

    @Override
    public int getSlots() {
        return stacks.getSlots();
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    /** Stand-in only: sets the number of slots, keeping the stacks of the slots that remain. */
    public void setSlots(int slots) {
        int difference = slots - stacks.getSlots();
        if (difference > 0) {
            stacks.grow(difference);
            cosmeticStacks.grow(difference);
        } else if (difference < 0) {
            stacks.shrink(-difference);
            cosmeticStacks.shrink(-difference);
        }
    }
}
