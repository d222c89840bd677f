// Stand-in for the host (Minecraft 1.21): reads and writes gzip-compressed NBT in Minecraft's binary format.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            byte type = in.readByte();
            if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
            in.readUTF();
            return (CompoundTag) read(in, type, accounter, 0);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            tag.write(out);
        }
    }

    /** An unnamed tag: its type id, then its payload (TAG_END alone for null), as the network carries it. */
    public static void writeAnyTag(Tag tag, java.io.DataOutput out) throws IOException {
        out.writeByte(tag == null ? Tag.TAG_END : tag.getId());
        if (tag != null) tag.write(out);
    }

    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // An end byte gives null here, whereas the game returns EndTag.INSTANCE.
        return type == Tag.TAG_END ? null : read(in, type, accounter, 0);
    }

    private static Tag read(DataInput in, byte type, NbtAccounter acc, int depth) throws IOException {
        // The game throws NbtAccounterException from its accounter at this depth, not a checked
        // IOException.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case Tag.TAG_BYTE: acc.accountBytes(9); return new ByteTag(in.readByte());
            case Tag.TAG_INT: acc.accountBytes(12); return new IntTag(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return new LongTag(in.readLong());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(36 + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + (long) n);
                byte[] b = new byte[n];
                in.readFully(b);
                return new ByteArrayTag(b);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + 4L * n);
                int[] v = new int[n];
                for (int i = 0; i < n; i++) v[i] = in.readInt();
                return new IntArrayTag(v);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + 8L * n);
                long[] v = new long[n];
                for (int i = 0; i < n; i++) v[i] = in.readLong();
                return new LongArrayTag(v);
            }
            case Tag.TAG_LIST: {
                byte element = in.readByte();
                int n = in.readInt();
                acc.accountBytes(37 + 4L * n);
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(in, element, acc, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                acc.accountBytes(48);
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) c.put(in.readUTF(), read(in, t, acc, depth + 1));
                return c;
            }
            // Short, float and double tags land here and fail, though the game reads them.
            default: throw new IOException("Unsupported NBT tag type " + type);
        }
    }
}
