/* Stand-in for Minecraft (net.minecraft.network), which cannot be had here: a real byte buffer over netty's ByteBuf with the typed reads and writes packets use. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** Wraps a netty ByteBuf (all ByteBuf calls go to it) and adds Minecraft's encodings. */
public class FriendlyByteBuf extends ByteBuf {
    private static final int MAX_STRING = 32767;
    private static final int MAX_COMPONENT = 262144;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** A new buffer over a fresh, growing heap buffer. */
    public FriendlyByteBuf() { this(Unpooled.buffer()); }

    // ---- variable-length numbers (7 bits a byte, low bits first)
    public int m_130242_() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public long m_130258_() {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    // ---- strings: varint byte length, then UTF-8
    public String m_130277_() { return m_130136_(MAX_STRING); }

    public String m_130136_(int maxLength) {
        int bytes = m_130242_();
        // Oversized or negative lengths throw IllegalStateException in this stub, as does the
        // string length check below; Minecraft's FriendlyByteBuf throws netty's DecoderException
        // for these.
        if (bytes > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        if (bytes < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (bytes > readableBytes()) throw new IndexOutOfBoundsException("Not enough bytes for a string of " + bytes + " bytes");
        String s = toString(readerIndex(), bytes, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + bytes);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, MAX_STRING); }

    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        // Strings too long to write throw IllegalArgumentException here, where Minecraft's
        // FriendlyByteBuf throws netty's EncoderException.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    // ---- text, as JSON
    public Component m_130238_() { return Component.Serializer.fromJson(m_130136_(MAX_COMPONENT)); }

    public FriendlyByteBuf m_130083_(Component c) { return m_130072_(Component.Serializer.m_130703_(c), MAX_COMPONENT); }

    // ---- UUID: two longs
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    // ---- enums by ordinal
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }

    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }

    // ---- arrays with a varint length
    public int[] m_130116_(int maxLength) {
        int n = m_130242_();
        // An over-long array gives IllegalStateException here, as in the byte-array read below;
        // Minecraft's FriendlyByteBuf throws DecoderException.
        if (n > maxLength) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than allowed " + maxLength);
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = m_130242_();
        return out;
    }

    public FriendlyByteBuf m_130089_(int[] values) {
        m_130130_(values.length);
        for (int v : values) m_130130_(v);
        return this;
    }

    public byte[] m_130101_(int maxLength) {
        int n = m_130242_();
        if (n > maxLength) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        byte[] out = new byte[n];
        readBytes(out);
        return out;
    }

    public FriendlyByteBuf m_130087_(byte[] values) {
        m_130130_(values.length);
        writeBytes(values);
        return this;
    }

    // ---- NBT: a lone end byte for null, else the binary root compound
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            writeByte(Tag.TAG_END);
            return this;
        }
        try {
            NbtIo.write(tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new RuntimeException("Failed to write NBT", e);
        }
        return this;
    }

    public CompoundTag m_130260_() {
        int at = readerIndex();
        if (readByte() == Tag.TAG_END) return null;
        readerIndex(at);
        try {
            // No size limit applies to the compound read in this stub; Minecraft's FriendlyByteBuf
            // reads it with an accounter capped at 2097152 bytes and fails on larger data.
            return NbtIo.read(new ByteBufInputStream(this));
        } catch (IOException e) {
            throw new RuntimeException("Failed to read NBT", e);
        }
    }

    // ---- everything else goes to the wrapped buffer
    @Override public io.netty.buffer.ByteBufAllocator alloc() { return source.alloc(); }
    @Override public byte[] array() { return source.array(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public io.netty.buffer.ByteBuf asReadOnly() { return source.asReadOnly(); }
    @Override public int bytesBefore(byte a0) { return source.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return source.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return source.bytesBefore(a0, a1, a2); }
    @Override public int capacity() { return source.capacity(); }
    /**
     * Chaining ByteBuf calls return this wrapper here; Minecraft's FriendlyByteBuf returns
     * whatever the wrapped buffer returns.
     */
    @Override public FriendlyByteBuf capacity(int a0) { source.capacity(a0); return this; }
    @Override public FriendlyByteBuf clear() { source.clear(); return this; }
    @Override public int compareTo(io.netty.buffer.ByteBuf a0) { return source.compareTo(a0); }
    @Override public io.netty.buffer.ByteBuf copy() { return source.copy(); }
    @Override public io.netty.buffer.ByteBuf copy(int a0, int a1) { return source.copy(a0, a1); }
    @Override public FriendlyByteBuf discardReadBytes() { source.discardReadBytes(); return this; }
    @Override public FriendlyByteBuf discardSomeReadBytes() { source.discardSomeReadBytes(); return this; }
    @Override public io.netty.buffer.ByteBuf duplicate() { return source.duplicate(); }
    @Override public int ensureWritable(int a0, boolean a1) { return source.ensureWritable(a0, a1); }
    @Override public FriendlyByteBuf ensureWritable(int a0) { source.ensureWritable(a0); return this; }
    @Override public boolean equals(java.lang.Object a0) { return source.equals(a0); }
    @Override public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByte(a0, a1, a2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor a0) { return source.forEachByte(a0); }
    @Override public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByteDesc(a0, a1, a2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return source.forEachByteDesc(a0); }
    @Override public boolean getBoolean(int a0) { return source.getBoolean(a0); }
    @Override public byte getByte(int a0) { return source.getByte(a0); }
    @Override public FriendlyByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { source.getBytes(a0, a1, a2, a3); return this; }
    @Override public FriendlyByteBuf getBytes(int a0, byte[] a1) { source.getBytes(a0, a1); return this; }
    @Override public FriendlyByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { source.getBytes(a0, a1, a2, a3); return this; }
    @Override public FriendlyByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { source.getBytes(a0, a1, a2); return this; }
    @Override public FriendlyByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) { source.getBytes(a0, a1); return this; }
    @Override public FriendlyByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { source.getBytes(a0, a1, a2); return this; }
    @Override public FriendlyByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { source.getBytes(a0, a1); return this; }
    @Override public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.getBytes(a0, a1, a2, a3); }
    @Override public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return source.getBytes(a0, a1, a2); }
    @Override public char getChar(int a0) { return source.getChar(a0); }
    @Override public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return source.getCharSequence(a0, a1, a2); }
    @Override public double getDouble(int a0) { return source.getDouble(a0); }
    @Override public float getFloat(int a0) { return source.getFloat(a0); }
    @Override public int getInt(int a0) { return source.getInt(a0); }
    @Override public int getIntLE(int a0) { return source.getIntLE(a0); }
    @Override public long getLong(int a0) { return source.getLong(a0); }
    @Override public long getLongLE(int a0) { return source.getLongLE(a0); }
    @Override public int getMedium(int a0) { return source.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return source.getMediumLE(a0); }
    @Override public short getShort(int a0) { return source.getShort(a0); }
    @Override public short getShortLE(int a0) { return source.getShortLE(a0); }
    @Override public short getUnsignedByte(int a0) { return source.getUnsignedByte(a0); }
    @Override public long getUnsignedInt(int a0) { return source.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return source.getUnsignedIntLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return source.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return source.getUnsignedMediumLE(a0); }
    @Override public int getUnsignedShort(int a0) { return source.getUnsignedShort(a0); }
    @Override public int getUnsignedShortLE(int a0) { return source.getUnsignedShortLE(a0); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public int indexOf(int a0, int a1, byte a2) { return source.indexOf(a0, a1, a2); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return source.internalNioBuffer(a0, a1); }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int a0) { return source.isReadable(a0); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int a0) { return source.isWritable(a0); }
    @Override public FriendlyByteBuf markReaderIndex() { source.markReaderIndex(); return this; }
    @Override public FriendlyByteBuf markWriterIndex() { source.markWriterIndex(); return this; }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return source.nioBuffer(a0, a1); }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return source.nioBuffers(a0, a1); }
    @Override public java.nio.ByteOrder order() { return source.order(); }
    @Override public io.netty.buffer.ByteBuf order(java.nio.ByteOrder a0) { return source.order(a0); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public FriendlyByteBuf readBytes(byte[] a0, int a1, int a2) { source.readBytes(a0, a1, a2); return this; }
    @Override public FriendlyByteBuf readBytes(byte[] a0) { source.readBytes(a0); return this; }
    @Override public FriendlyByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { source.readBytes(a0, a1, a2); return this; }
    @Override public FriendlyByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) { source.readBytes(a0, a1); return this; }
    @Override public FriendlyByteBuf readBytes(io.netty.buffer.ByteBuf a0) { source.readBytes(a0); return this; }
    @Override public FriendlyByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { source.readBytes(a0, a1); return this; }
    @Override public FriendlyByteBuf readBytes(java.nio.ByteBuffer a0) { source.readBytes(a0); return this; }
    @Override public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.readBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf readBytes(int a0) { return source.readBytes(a0); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return source.readBytes(a0, a1); }
    @Override public char readChar() { return source.readChar(); }
    @Override public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return source.readCharSequence(a0, a1); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public io.netty.buffer.ByteBuf readRetainedSlice(int a0) { return source.readRetainedSlice(a0); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public io.netty.buffer.ByteBuf readSlice(int a0) { return source.readSlice(a0); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public FriendlyByteBuf readerIndex(int a0) { source.readerIndex(a0); return this; }
    @Override public FriendlyByteBuf resetReaderIndex() { source.resetReaderIndex(); return this; }
    @Override public FriendlyByteBuf resetWriterIndex() { source.resetWriterIndex(); return this; }
    @Override public FriendlyByteBuf retain() { source.retain(); return this; }
    @Override public FriendlyByteBuf retain(int a0) { source.retain(a0); return this; }
    @Override public io.netty.buffer.ByteBuf retainedDuplicate() { return source.retainedDuplicate(); }
    @Override public io.netty.buffer.ByteBuf retainedSlice() { return source.retainedSlice(); }
    @Override public io.netty.buffer.ByteBuf retainedSlice(int a0, int a1) { return source.retainedSlice(a0, a1); }
    @Override public FriendlyByteBuf setBoolean(int a0, boolean a1) { source.setBoolean(a0, a1); return this; }
    @Override public FriendlyByteBuf setByte(int a0, int a1) { source.setByte(a0, a1); return this; }
    @Override public FriendlyByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { source.setBytes(a0, a1, a2, a3); return this; }
    @Override public FriendlyByteBuf setBytes(int a0, byte[] a1) { source.setBytes(a0, a1); return this; }
    @Override public FriendlyByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { source.setBytes(a0, a1, a2, a3); return this; }
    @Override public FriendlyByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { source.setBytes(a0, a1, a2); return this; }
    @Override public FriendlyByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) { source.setBytes(a0, a1); return this; }
    @Override public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    @Override public FriendlyByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { source.setBytes(a0, a1); return this; }
    @Override public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.setBytes(a0, a1, a2, a3); }
    @Override public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    @Override public FriendlyByteBuf setChar(int a0, int a1) { source.setChar(a0, a1); return this; }
    @Override public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) { return source.setCharSequence(a0, a1, a2); }
    @Override public FriendlyByteBuf setDouble(int a0, double a1) { source.setDouble(a0, a1); return this; }
    @Override public FriendlyByteBuf setFloat(int a0, float a1) { source.setFloat(a0, a1); return this; }
    @Override public FriendlyByteBuf setIndex(int a0, int a1) { source.setIndex(a0, a1); return this; }
    @Override public FriendlyByteBuf setInt(int a0, int a1) { source.setInt(a0, a1); return this; }
    @Override public FriendlyByteBuf setIntLE(int a0, int a1) { source.setIntLE(a0, a1); return this; }
    @Override public FriendlyByteBuf setLong(int a0, long a1) { source.setLong(a0, a1); return this; }
    @Override public FriendlyByteBuf setLongLE(int a0, long a1) { source.setLongLE(a0, a1); return this; }
    @Override public FriendlyByteBuf setMedium(int a0, int a1) { source.setMedium(a0, a1); return this; }
    @Override public FriendlyByteBuf setMediumLE(int a0, int a1) { source.setMediumLE(a0, a1); return this; }
    @Override public FriendlyByteBuf setShort(int a0, int a1) { source.setShort(a0, a1); return this; }
    @Override public FriendlyByteBuf setShortLE(int a0, int a1) { source.setShortLE(a0, a1); return this; }
    @Override public FriendlyByteBuf setZero(int a0, int a1) { source.setZero(a0, a1); return this; }
    @Override public FriendlyByteBuf skipBytes(int a0) { source.skipBytes(a0); return this; }
    @Override public io.netty.buffer.ByteBuf slice() { return source.slice(); }
    @Override public io.netty.buffer.ByteBuf slice(int a0, int a1) { return source.slice(a0, a1); }
    @Override public java.lang.String toString() { return source.toString(); }
    @Override public java.lang.String toString(java.nio.charset.Charset a0) { return source.toString(a0); }
    @Override public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) { return source.toString(a0, a1, a2); }
    @Override public FriendlyByteBuf touch() { source.touch(); return this; }
    @Override public FriendlyByteBuf touch(java.lang.Object a0) { source.touch(a0); return this; }
    @Override public io.netty.buffer.ByteBuf unwrap() { return source.unwrap(); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public FriendlyByteBuf writeBoolean(boolean a0) { source.writeBoolean(a0); return this; }
    @Override public FriendlyByteBuf writeByte(int a0) { source.writeByte(a0); return this; }
    @Override public FriendlyByteBuf writeBytes(byte[] a0, int a1, int a2) { source.writeBytes(a0, a1, a2); return this; }
    @Override public FriendlyByteBuf writeBytes(byte[] a0) { source.writeBytes(a0); return this; }
    @Override public FriendlyByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { source.writeBytes(a0, a1, a2); return this; }
    @Override public FriendlyByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) { source.writeBytes(a0, a1); return this; }
    @Override public FriendlyByteBuf writeBytes(io.netty.buffer.ByteBuf a0) { source.writeBytes(a0); return this; }
    @Override public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    @Override public FriendlyByteBuf writeBytes(java.nio.ByteBuffer a0) { source.writeBytes(a0); return this; }
    @Override public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.writeBytes(a0, a1, a2); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    @Override public FriendlyByteBuf writeChar(int a0) { source.writeChar(a0); return this; }
    @Override public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) { return source.writeCharSequence(a0, a1); }
    @Override public FriendlyByteBuf writeDouble(double a0) { source.writeDouble(a0); return this; }
    @Override public FriendlyByteBuf writeFloat(float a0) { source.writeFloat(a0); return this; }
    @Override public FriendlyByteBuf writeInt(int a0) { source.writeInt(a0); return this; }
    @Override public FriendlyByteBuf writeIntLE(int a0) { source.writeIntLE(a0); return this; }
    @Override public FriendlyByteBuf writeLong(long a0) { source.writeLong(a0); return this; }
    @Override public FriendlyByteBuf writeLongLE(long a0) { source.writeLongLE(a0); return this; }
    @Override public FriendlyByteBuf writeMedium(int a0) { source.writeMedium(a0); return this; }
    @Override public FriendlyByteBuf writeMediumLE(int a0) { source.writeMediumLE(a0); return this; }
    @Override public FriendlyByteBuf writeShort(int a0) { source.writeShort(a0); return this; }
    @Override public FriendlyByteBuf writeShortLE(int a0) { source.writeShortLE(a0); return this; }
    @Override public FriendlyByteBuf writeZero(int a0) { source.writeZero(a0); return this; }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public FriendlyByteBuf writerIndex(int a0) { source.writerIndex(a0); return this; }
    @Override public int refCnt() { return source.refCnt(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int a0) { return source.release(a0); }
}
