// Stand-in for the host (Minecraft 1.21): counts the bytes a read allocates and refuses past its quota.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private long used;

    public NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }

    public static final class NbtAccounterException extends RuntimeException {
        public NbtAccounterException(String message) { super(message); }
    }
}
