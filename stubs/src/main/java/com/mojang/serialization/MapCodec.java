/* Stand-in for Mojang DataFixerUpper serialization (com.mojang.serialization), which cannot be had here:
   plain, a named field of a record codec. */
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public class MapCodec<A> {
    private final String name;

    public MapCodec(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(name, getter);
    }
}
