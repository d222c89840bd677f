// Stand-in for the host (Minecraft 1.21): the packet buffer, big-endian like the game's, with its
// var-ints, capped strings and byte arrays, UUIDs and NBT.
package net.minecraft.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Backs the buffer with a plain byte array that doubles in size when full, where the game's buffer
 * wraps a Netty ByteBuf and carries registry access; the public constructors and toByteArray exist
 * only in this stub.
 */
public class RegistryFriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public RegistryFriendlyByteBuf() {
        this(new byte[64], 0);
    }

    /** A buffer to read what another side wrote. */
    public RegistryFriendlyByteBuf(byte[] bytes) {
        this(bytes.clone(), bytes.length);
    }

    private RegistryFriendlyByteBuf(byte[] data, int writerIndex) {
        this.data = data;
        this.writerIndex = writerIndex;
    }

    /** What has been written so far. */
    public byte[] toByteArray() {
        return Arrays.copyOf(data, writerIndex);
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    private void put(int b) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) b;
    }

    private int take() {
        if (readerIndex >= writerIndex)
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(1) exceeds writerIndex(" + writerIndex + ")");
        return data[readerIndex++] & 0xFF;
    }

    public void writeBoolean(boolean v) { put(v ? 1 : 0); }
    public boolean readBoolean() { return take() != 0; }

    public void writeInt(int v) { for (int s = 24; s >= 0; s -= 8) put(v >>> s); }
    public int readInt() { int v = 0; for (int i = 0; i < 4; i++) v = v << 8 | take(); return v; }

    public void writeLong(long v) { writeInt((int) (v >>> 32)); writeInt((int) v); }
    public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }

    public void writeFloat(float v) { writeInt(Float.floatToIntBits(v)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }

    public void writeDouble(double v) { writeLong(Double.doubleToLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public void writeVarInt(int v) { writeVarLong(v & 0xFFFFFFFFL); }

    public int readVarInt() {
        int v = 0;
        for (int i = 0; ; i++) {
            if (i == 5) throw new IllegalStateException("VarInt too big");
            int b = take();
            v |= (b & 0x7F) << 7 * i;
            if ((b & 0x80) == 0) return v;
        }
    }

    public void writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) {
            put((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        put((int) v);
    }

    public long readVarLong() {
        long v = 0;
        for (int i = 0; ; i++) {
            if (i == 10) throw new IllegalStateException("VarLong too big");
            int b = take();
            v |= (long) (b & 0x7F) << 7 * i;
            if ((b & 0x80) == 0) return v;
        }
    }

    public void writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public void writeUtf(String s, int maxLength) {
        if (s.length() > maxLength)
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3)
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeByteArray(bytes);
    }

    public String readUtf(int maxLength) {
        int n = readVarInt();
        if (n > maxLength * 3)
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = new String(readBytes(n), StandardCharsets.UTF_8);
        if (s.length() > maxLength)
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public void writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        for (byte b : bytes) put(b);
    }

    public byte[] readByteArray(int maxLength) {
        int n = readVarInt();
        if (n > maxLength || n < 0)
            throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        return readBytes(n);
    }

    private byte[] readBytes(int n) {
        if (n > readableBytes())
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n + ") exceeds writerIndex(" + writerIndex + ")");
        byte[] out = Arrays.copyOfRange(data, readerIndex, readerIndex + n);
        readerIndex += n;
        return out;
    }

    public void writeNbt(CompoundTag tag) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.writeAnyTag(tag, new DataOutputStream(bytes));
            for (byte b : bytes.toByteArray()) put(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads at most 2 MiB of NBT, as the game's network does. */
    public CompoundTag readNbt() {
        ByteArrayInputStream in = new ByteArrayInputStream(data, readerIndex, readableBytes());
        try {
            var tag = NbtIo.readAnyTag(new DataInputStream(in), new NbtAccounter(2_097_152L));
            readerIndex = writerIndex - in.available();
            if (tag != null && !(tag instanceof CompoundTag)) throw new IllegalStateException("Not a compound tag: " + tag);
            return (CompoundTag) tag;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
