// Stand-in for the host (Minecraft 1.21): a payload's codec, an encoder and a decoder over one buffer type.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamEncoder<B, V>, StreamDecoder<B, V> {

    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public void encode(B buf, V value) { encoder.encode(buf, value); }
            @Override public V decode(B buf) { return decoder.decode(buf); }
        };
    }
}
