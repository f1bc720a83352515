// Stand-in for Minecraft 1.20.1's AbstractContainerMenu (plain stand-in: slots, carried stack, clicks and shift-moves).
package net.minecraft.world.inventory;


import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** slots */
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    /** containerId */
    public final int f_38840_;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;
    private int broadcasts;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType */
    public MenuType<?> m_6772_() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack */
    public abstract ItemStack m_7648_(Player player, int index);

    /** getCarried */
    public ItemStack m_142621_() {
        return carried;
    }

    /** setCarried */
    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    /** broadcastChanges: nothing goes over a wire in the stand-in; counted for tests. */
    public void m_38946_() {
        broadcasts++;
    }

    /** Stand-in helper: how often broadcastChanges ran. */
    public int getBroadcastCountStandIn() {
        return broadcasts;
    }

    /** removed: the carried stack goes back to the player (or is dropped). */
    public void m_6877_(Player player) {
        // The game does this only for server players and drops the whole stack when the player is
        // dead or disconnected; this stub always tries the inventory first.
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried)) player.m_36176_(carried, false);
            carried = ItemStack.f_41583_;
        }
    }

    /** stillValid(container, player): a helper for menus over a container. */
    protected static boolean m_38941_(Container container, Player player) {
        return container.m_6542_(player);
    }

    /**
     * clicked: PICKUP (button 0 takes/places/swaps the whole stack, button 1 half/one) and
     * QUICK_MOVE (quickMoveStack until nothing more moves); other click types do nothing here.
     */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // In the game, a PICKUP click at slot -999, outside the window, throws the carried stack;
        // here any id outside the slot list does nothing.
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (!slot.m_8010_(player)) return;
            ItemStack moved = m_7648_(player, slotId);
            while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) {
                moved = m_7648_(player, slotId);
            }
            return;
        }
        if (clickType != ClickType.PICKUP) return;
        ItemStack inSlot = slot.m_7993_();
        if (inSlot.m_41619_()) {
            if (!carried.m_41619_() && slot.m_5857_(carried)) {
                int amount = button == 0 ? carried.m_41613_() : 1;
                amount = Math.min(amount, slot.m_5866_(carried));
                slot.m_5852_(carried.m_41620_(amount));
            }
        } else if (slot.m_8010_(player)) {
            if (carried.m_41619_()) {
                int amount = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                ItemStack taken = slot.m_6201_(amount);
                carried = taken;
                slot.m_142406_(player, taken);
            } else if (slot.m_5857_(carried)) {
                if (ItemStack.m_150942_(inSlot, carried)) {
                    int amount = button == 0 ? carried.m_41613_() : 1;
                    amount = Math.min(amount, slot.m_5866_(carried) - inSlot.m_41613_());
                    if (amount > 0) {
                        inSlot.m_41769_(amount);
                        carried.m_41774_(amount);
                        slot.m_6654_();
                    }
                } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                    ItemStack old = inSlot;
                    slot.m_5852_(carried);
                    carried = old;
                    slot.m_142406_(player, old);
                }
            }
        }
    }

    /**
     * moveItemStackTo: merges the stack into slots [start, end) (backwards when reverse), first onto
     * matching stacks, then into empty slots that accept it. True when anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            int i = reverse ? end - 1 : start;
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = f_38839_.get(i);
                ItemStack held = slot.m_7993_();
                if (!held.m_41619_() && ItemStack.m_150942_(stack, held)) {
                    int max = slot.m_5866_(held);
                    int total = held.m_41613_() + stack.m_41613_();
                    if (total <= max) {
                        stack.m_41764_(0);
                        held.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (held.m_41613_() < max) {
                        stack.m_41774_(max - held.m_41613_());
                        held.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    int max = slot.m_5866_(stack);
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), max)));
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
