// Stand-in for Minecraft 1.20.1's IntArrayTag (an NBT int array, also how UUIDs are stored).
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * This class only wraps the array, while the game's IntArrayTag is also a list of int tags with
 * get, set and add.
 */
public class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public IntArrayTag(java.util.List<Integer> data) {
        this.data = data.stream().mapToInt(Integer::intValue).toArray();
    }

    /** getAsIntArray */
    public int[] m_128648_() { return data; }

    public int size() { return data.length; }

    @Override public byte m_7060_() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }
    @Override public String m_7916_() { return toString(); }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) b.append(',');
            b.append(data[i]);
        }
        return b.append(']').toString();
    }
}
