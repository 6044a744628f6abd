/* Stand-in for Mojang DataFixerUpper serialization (com.mojang.serialization.codecs), which cannot be had here:
   plain, a record codec is built from its fields and getters and the record's constructor, and does nothing more. */
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.Codec;
import java.util.function.Function;

public class RecordCodecBuilder<O, F> {
    private final String name;
    private final Function<O, F> getter;

    public RecordCodecBuilder(String name, Function<O, F> getter) {
        this.name = name;
        this.getter = getter;
    }

    public String getName() {
        return name;
    }

    public Function<O, F> getGetter() {
        return getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        builder.apply(new Instance<>());
        return new Codec<>() {
        };
    }

    public static final class Instance<O> {
        public <T1, T2, T3> Group3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3) {
            return new Group3<>();
        }
    }

    public static final class Group3<O, T1, T2, T3> {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<T1, T2, T3, O> constructor) {
            return new RecordCodecBuilder<>("", o -> o);
        }
    }
}
