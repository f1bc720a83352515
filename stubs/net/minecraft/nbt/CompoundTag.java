// Stand-in for Minecraft 1.20.1's CompoundTag (an NBT map from names to tags; type-checked getters as in Minecraft).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    /**
     * Keys keep insertion order here, but Minecraft backs a compound with a HashMap, so there
     * getAllKeys and binary writing follow hash order instead.
     */
    public CompoundTag() { this.tags = new LinkedHashMap<>(); }

    @Override public byte m_7060_() { return TAG_COMPOUND; }

    /** copy: deep copy. */
    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override public String m_7916_() { return toString(); }

    // ---- put ----
    /** put */
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    /** putByte */
    public void m_128344_(String key, byte value) { tags.put(key, ByteTag.valueOf(value)); }
    /** putShort */
    public void m_128376_(String key, short value) { tags.put(key, ShortTag.valueOf(value)); }
    /** putInt */
    public void m_128405_(String key, int value) { tags.put(key, IntTag.valueOf(value)); }
    /** putLong */
    public void m_128356_(String key, long value) { tags.put(key, LongTag.valueOf(value)); }
    /** putFloat */
    public void m_128350_(String key, float value) { tags.put(key, FloatTag.valueOf(value)); }
    /** putDouble */
    public void m_128347_(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); }
    /** putString */
    public void m_128359_(String key, String value) { tags.put(key, StringTag.valueOf(value)); }
    /** putBoolean */
    public void m_128379_(String key, boolean value) { tags.put(key, ByteTag.m_128273_(value)); }
    /** putIntArray */
    public void m_128385_(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }
    /** putUUID: stored as an int array of four ints, as Minecraft does. */
    public void m_128362_(String key, UUID uuid) { tags.put(key, NbtUtils.m_129226_(uuid)); }

    // ---- query ----
    /** get */
    public Tag m_128423_(String key) { return tags.get(key); }
    /** getTagType: 0 when absent. */
    public byte m_128435_(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.m_7060_();
    }
    /** contains(key) */
    public boolean m_128441_(String key) { return tags.containsKey(key); }
    /** contains(key, type): 99 matches any number type. */
    public boolean m_128425_(String key, int type) {
        int actual = m_128435_(key);
        if (actual == type) return true;
        if (type != TAG_ANY_NUMERIC) return false;
        return actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }
    /** hasUUID */
    public boolean m_128403_(String key) {
        Tag tag = tags.get(key);
        return tag instanceof IntArrayTag array && array.size() == 4;
    }
    /** getAllKeys */
    public Set<String> m_128431_() { return tags.keySet(); }
    /** size */
    public int m_128440_() { return tags.size(); }
    /** isEmpty */
    public boolean m_128456_() { return tags.isEmpty(); }

    // ---- get (wrong type or absent gives the default, as in Minecraft) ----
    private NumericTag numeric(String key) {
        return m_128425_(key, TAG_ANY_NUMERIC) ? (NumericTag) tags.get(key) : null;
    }
    /** getByte */
    public byte m_128445_(String key) { NumericTag t = numeric(key); return t == null ? 0 : t.m_7063_(); }
    /** getShort */
    public short m_128448_(String key) { NumericTag t = numeric(key); return t == null ? 0 : t.m_7053_(); }
    /** getInt */
    public int m_128451_(String key) { NumericTag t = numeric(key); return t == null ? 0 : t.m_7047_(); }
    /** getLong */
    public long m_128454_(String key) { NumericTag t = numeric(key); return t == null ? 0L : t.m_7046_(); }
    /** getFloat */
    public float m_128457_(String key) { NumericTag t = numeric(key); return t == null ? 0.0F : t.m_7057_(); }
    /** getDouble */
    public double m_128459_(String key) { NumericTag t = numeric(key); return t == null ? 0.0D : t.m_7061_(); }
    /** getBoolean */
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    /** getString */
    public String m_128461_(String key) {
        return m_128425_(key, TAG_STRING) ? tags.get(key).m_7916_() : "";
    }
    /** getIntArray */
    public int[] m_128465_(String key) {
        return m_128425_(key, TAG_INT_ARRAY) ? ((IntArrayTag) tags.get(key)).m_128648_() : new int[0];
    }
    /** getUUID */
    public UUID m_128342_(String key) {
        Tag tag = tags.get(key);
        if (!(tag instanceof IntArrayTag)) throw new IllegalArgumentException("Expected UUID-Tag at " + key);
        return NbtUtils.m_129233_(tag);
    }
    /** getCompound: a new empty compound (not stored) when absent. */
    public CompoundTag m_128469_(String key) {
        return m_128425_(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag();
    }
    /** getList(key, elementType): an empty list when absent or of another element type. */
    public ListTag m_128437_(String key, int type) {
        if (m_128435_(key) == TAG_LIST) {
            ListTag list = (ListTag) tags.get(key);
            if (list.isEmpty() || list.m_7264_() == type) return list;
        }
        return new ListTag();
    }

    /** remove */
    public void m_128473_(String key) { tags.remove(key); }

    /** merge: copies the other's entries in; compounds merge recursively. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag value = e.getValue();
            if (value instanceof CompoundTag otherChild && tags.get(e.getKey()) instanceof CompoundTag child) {
                child.m_128391_(otherChild);
            } else {
                tags.put(e.getKey(), value.m_6426_());
            }
        }
        return this;
    }

    // plain-name helpers for stand-in code
    public boolean contains(String key) { return m_128441_(key); }
    public Set<String> getAllKeys() { return m_128431_(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        // Keys print in map order here, but Minecraft's string form sorts the keys first, so a
        // compound built with b then a prints as {b:1,a:2} here and {a:2,b:1} there.
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (!first) b.append(',');
            first = false;
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.valueOf(k).toString()).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
