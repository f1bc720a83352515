// Stand-in for Minecraft 1.20.1's FriendlyByteBuf (a netty byte buffer with Minecraft's value encodings).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's FriendlyByteBuf, which extends netty's ByteBuf itself, this stub wraps one
 * and offers only the members listed here.
 */
public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf() { this(Unpooled.buffer()); }

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** Stand-in: the netty buffer underneath. */
    public ByteBuf unwrap() { return source; }

    /** Stand-in: the unread bytes, copied out. */
    public byte[] toByteArray() {
        byte[] out = new byte[source.readableBytes()];
        source.getBytes(source.readerIndex(), out);
        return out;
    }

    // ---- plain netty-style members ----
    public int readableBytes() { return source.readableBytes(); }
    public boolean isReadable() { return source.isReadable(); }
    public int readerIndex() { return source.readerIndex(); }
    public int writerIndex() { return source.writerIndex(); }
    public FriendlyByteBuf writeBytes(byte[] bytes) { source.writeBytes(bytes); return this; }
    public FriendlyByteBuf readBytes(byte[] bytes) { source.readBytes(bytes); return this; }
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public byte readByte() { return source.readByte(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public FriendlyByteBuf writeShort(int v) { source.writeShort(v); return this; }
    public short readShort() { return source.readShort(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }
    public double readDouble() { return source.readDouble(); }
    public boolean release() { return source.release(); }

    // ---- Minecraft encodings ----
    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }

    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) {
            source.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    /** readVarLong */
    public long m_130258_() {
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 128) == 128);
        return value;
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String text) { return m_130072_(text, MAX_STRING_LENGTH); }

    /** writeUtf(text, maxLength) */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            // Thrown as IllegalArgumentException in this stub, where Minecraft throws netty's
            // EncoderException for both size checks.
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readUtf */
    public String m_130277_() { return m_130136_(MAX_STRING_LENGTH); }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength * 3) {
            // This stub throws IllegalArgumentException on these checks, where Minecraft throws
            // netty's DecoderException.
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        String text = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.readerIndex(source.readerIndex() + length);
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }

    /** readResourceLocation */
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(MAX_STRING_LENGTH)); }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID uuid) {
        source.writeLong(uuid.getMostSignificantBits());
        source.writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }

    /** writeBlockPos */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        source.writeLong(pos.m_121878_());
        return this;
    }

    /** readBlockPos */
    public BlockPos m_130135_() { return BlockPos.m_122022_(source.readLong()); }

    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readByteArray */
    public byte[] m_130052_() {
        // No upper bound is checked here, so a length prefix larger than the unread bytes still
        // allocates the array. Minecraft's readByteArray() rejects a length above readableBytes()
        // with a DecoderException.
        byte[] bytes = new byte[m_130242_()];
        source.readBytes(bytes);
        return bytes;
    }

    /** writeNbt: a null tag is written as the end tag, as Minecraft does */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            source.writeByte(0);
            return this;
        }
        try {
            NbtIo.m_128941_(tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new RuntimeException("Failed to write NBT", e);
        }
        return this;
    }

    /** readNbt: null when the end tag was written */
    public CompoundTag m_130260_() {
        int start = source.readerIndex();
        byte type = source.readByte();
        if (type == 0) return null;
        source.readerIndex(start);
        try {
            // Reads with no size limit in this stub. Minecraft's readNbt() reads through an
            // NbtAccounter capped at 2 MiB.
            return NbtIo.m_128928_(new ByteBufInputStream(source));
        } catch (IOException e) {
            throw new RuntimeException("Failed to read NBT", e);
        }
    }

    /** writeItem: present flag, then the stack as its saved NBT (item id, count and tag) */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            source.writeBoolean(false);
        } else {
            source.writeBoolean(true);
            // The whole saved stack NBT is written here. Minecraft writes the item's registry id
            // as a VarInt, then the count as a byte, then only the stack's tag.
            m_130079_(stack.m_41739_(new CompoundTag()));
        }
        return this;
    }

    /** readItem */
    public ItemStack m_130267_() {
        if (!source.readBoolean()) return ItemStack.f_41583_;
        CompoundTag tag = m_130260_();
        return tag == null ? ItemStack.f_41583_ : ItemStack.m_41712_(tag);
    }

    /** writeComponent (as its JSON text) */
    public FriendlyByteBuf m_130083_(Component component) { return m_130072_(Component.Serializer.m_130703_(component), 262144); }

    /** readComponent */
    public Component m_130238_() { return Component.Serializer.m_130701_(m_130136_(262144)); }

    /** writeCollection(values, writer) */
    public <T> void m_236828_(Collection<T> values, Writer<T> writer) {
        m_130130_(values.size());
        for (T value : values) writer.accept(this, value);
    }

    /** readList(reader) */
    public <T> List<T> m_236845_(Reader<T> reader) {
        int size = m_130242_();
        List<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(reader.apply(this));
        return list;
    }

    /** A value writer (FriendlyByteBuf.Writer). */
    @FunctionalInterface
    public interface Writer<T> extends BiConsumer<FriendlyByteBuf, T> {
    }

    /** A value reader (FriendlyByteBuf.Reader). */
    @FunctionalInterface
    public interface Reader<T> extends Function<FriendlyByteBuf, T> {
    }
}
