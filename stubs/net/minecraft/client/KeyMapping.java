// Stand-in for Minecraft 1.20.1's KeyMapping (plain: a key code, a held flag and a queued click count).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final int defaultKey;
    private int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = keyCode;
        this.key = keyCode;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean m_90857_() {
        return isDown;
    }

    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    /** True when the GLFW key code is this mapping's key (an unknown key, -1, matches nothing). */
    public boolean m_90832_(int keyCode, int scanCode) {
        return keyCode != -1 && keyCode == key;
    }

    public String m_90860_() {
        return name;
    }

    public String m_90858_() {
        return category;
    }

    /** Stand-in only: the GLFW key code this mapping is bound to. */
    public int getKeyCode() {
        return key;
    }

    /** Stand-in only: rebinds the mapping to another GLFW key code. */
    public void setKeyCode(int keyCode) {
        this.key = keyCode;
    }

    public int getDefaultKeyCode() {
        return defaultKey;
    }

    /** Stand-in only: queues one click, as a key press does (without holding the key). */
    public void click() {
        clickCount++;
    }

    /** Stand-in only: a key press: holds the key and queues one click. */
    public void press() {
        isDown = true;
        clickCount++;
    }

    /** Stand-in only: a key release. */
    public void release() {
        isDown = false;
    }

    /** Stand-in only: clicks queued and not yet consumed. */
    public int pendingClicks() {
        return clickCount;
    }

    /** Stand-in only: every mapping made so far (vanilla options and mod keys). */
    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    /** Releases every key (the client does this when a screen opens). Queued clicks stay. */
    public static void m_90847_() {
        for (KeyMapping mapping : all()) {
            mapping.isDown = false;
        }
    }

    /** Stand-in only: releases every key and drops every queued click. */
    public static void resetAll() {
        for (KeyMapping mapping : all()) {
            mapping.isDown = false;
            mapping.clickCount = 0;
        }
    }

    @Override
    public int compareTo(KeyMapping other) {
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }

    @Override
    public String toString() {
        return "KeyMapping[" + name + "]";
    }
}
