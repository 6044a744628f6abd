/* Stand-in for Minecraft (net.minecraft.nbt), which cannot be had here: a real tree of NBT values. */
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes the binary NBT form: a named root compound, gzip-compressed or plain. */
public class NbtIo {
    /** Reads a gzip-compressed root compound from the stream. */
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))));
    }

    /** Reads a gzip-compressed root compound from a file. */
    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return m_128939_(in);
        }
    }

    /** Writes the root compound gzip-compressed to the stream. */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    /** Writes the root compound gzip-compressed to a file. */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    /** Reads a plain (uncompressed) root compound. */
    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        // A lone end byte gives an empty compound in this stub; Minecraft's NbtIo reads it as an
        // end tag and throws "Root tag must be a named compound tag".
        if (type == Tag.TAG_END) return new CompoundTag();
        in.readUTF();
        Tag tag = readPayload(type, in, 0);
        if (!(tag instanceof CompoundTag c)) throw new IOException("Root tag must be a named compound tag");
        return c;
    }

    /** Writes a plain (uncompressed) root compound. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        writeNamed("", tag, out);
    }

    static void writeNamed(String name, Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() == Tag.TAG_END) return;
        out.writeUTF(name);
        tag.write(out);
    }

    /** Reads one tag's payload of the given type. */
    public static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: return new ByteTag(in.readByte());
            case Tag.TAG_SHORT: return new ShortTag(in.readShort());
            case Tag.TAG_INT: return new IntTag(in.readInt());
            case Tag.TAG_LONG: return new LongTag(in.readLong());
            case Tag.TAG_FLOAT: return new FloatTag(in.readFloat());
            case Tag.TAG_DOUBLE: return new DoubleTag(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_STRING: return new StringTag(in.readUTF());
            case Tag.TAG_LIST: {
                byte elem = in.readByte();
                int n = in.readInt();
                if (elem == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                List<Tag> list = new ArrayList<>(Math.min(n, 1024));
                for (int i = 0; i < n; i++) list.add(readPayload(elem, in, depth + 1));
                return new ListTag(list, elem);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> map = new LinkedHashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String name = in.readUTF();
                    map.put(name, readPayload(t, in, depth + 1));
                }
                return new CompoundTag(map);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            default: throw new IOException("Invalid tag id " + type);
        }
    }
}
