/* Stand-in for Mojang brigadier (com.mojang.brigadier), which cannot be had here: a text that a command message or tooltip carries. */
package com.mojang.brigadier;

public interface Message {
    String getString();
}
