/* Stand-in for Minecraft (net.minecraft.client), which cannot be had here: one option value. */
package net.minecraft.client;

import java.util.function.Consumer;

public class OptionInstance<T> {
    private T value;
    private final Consumer<T> onSet;

    public OptionInstance(T value) {
        this(value, v -> {});
    }

    public OptionInstance(T value, Consumer<T> onSet) {
        this.value = value;
        this.onSet = onSet;
    }

    public T m_231551_() { return value; }

    public void m_231514_(T value) {
        this.value = value;
        onSet.accept(value);
    }
}
