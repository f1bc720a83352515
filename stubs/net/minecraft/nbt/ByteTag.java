// Stand-in for Minecraft 1.20.1's ByteTag (an NBT byte value).
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte data;

    public ByteTag(byte data) { this.data = data; }

    /** valueOf */
    public static ByteTag m_128266_(byte data) { return new ByteTag(data); }

    /**
     * Every valueOf here builds a new tag, while Minecraft returns cached shared tags.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    /** valueOf(boolean) */
    public static ByteTag m_128273_(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }

    @Override public byte m_7060_() { return TAG_BYTE; }
    @Override public ByteTag m_6426_() { return this; }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) data; }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return (float) data; }
    @Override public Number m_8103_() { return data; }
    @Override public String toString() { return String.valueOf(data) + "b"; }
}
