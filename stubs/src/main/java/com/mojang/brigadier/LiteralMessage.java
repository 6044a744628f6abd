/* Stand-in for Mojang brigadier (com.mojang.brigadier), which cannot be had here: a message made of a plain string. */
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
