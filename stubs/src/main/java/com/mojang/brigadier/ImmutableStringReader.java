/* Stand-in for Mojang brigadier (com.mojang.brigadier), which cannot be had here: the reading side of a command line. */
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getRemainingLength();

    int getTotalLength();

    int getCursor();

    String getRead();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();

    char peek(int offset);
}
