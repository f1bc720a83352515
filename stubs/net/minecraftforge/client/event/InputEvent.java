// Stand-in for Forge 1.20.1's InputEvent (Key is NOT cancelable; InteractionKeyMappingTriggered is).
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Unlike Forge's InputEvent, this stub has no mouse button or mouse scrolling subclasses; only
 * keys and interaction mappings are modelled.
 */
public abstract class InputEvent extends Event {
    protected InputEvent() {}

    /** A keyboard key changed state (action: 0 release, 1 press, 2 repeat); fired after the game handled it. */
    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;
        private final int modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getKey() { return key; }

        public int getScanCode() { return scanCode; }

        public int getAction() { return action; }

        public int getModifiers() { return modifiers; }
    }

    /** The attack (button 0), use (1) or pick-block (2) mapping fired; cancelling stops the action. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean handSwing = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
        }

        public void setSwingHand(boolean value) { handSwing = value; }

        public boolean shouldSwingHand() { return handSwing; }

        public InteractionHand getHand() { return hand; }

        public boolean isAttack() { return button == 0; }

        public boolean isUseItem() { return button == 1; }

        public boolean isPickBlock() { return button == 2; }

        public KeyMapping getKeyMapping() { return keyMapping; }
    }
}
