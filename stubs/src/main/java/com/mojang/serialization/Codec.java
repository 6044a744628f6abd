/* Stand-in for Mojang DataFixerUpper serialization (com.mojang.serialization), which cannot be had here:
   plain, a codec here only names its fields; nothing is encoded with it. */
package com.mojang.serialization;

public interface Codec<A> {
    Codec<Integer> INT = new Codec<>() {
    };
    Codec<Float> FLOAT = new Codec<>() {
    };
    Codec<String> STRING = new Codec<>() {
    };

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name);
    }
}
