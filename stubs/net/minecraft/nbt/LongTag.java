// Stand-in for Minecraft 1.20.1's LongTag (an NBT long value).
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long data;

    public LongTag(long data) { this.data = data; }

    /** valueOf */
    public static LongTag m_128882_(long data) { return new LongTag(data); }

    /**
     * This always builds a new tag, while Minecraft's valueOf shares cached tags for small values.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }

    @Override public byte m_7060_() { return TAG_LONG; }
    @Override public LongTag m_6426_() { return this; }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) data; }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return (float) data; }
    @Override public Number m_8103_() { return data; }
    @Override public String toString() { return String.valueOf(data) + "L"; }
}
