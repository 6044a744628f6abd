/* Stand-in for Mojang brigadier (com.mojang.brigadier.context), which cannot be had here: the node whose children complete the word at the cursor. */
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class SuggestionContext<S> {
    public final CommandNode<S> parent;
    public final int startPos;

    public SuggestionContext(CommandNode<S> parent, int startPos) {
        this.parent = parent;
        this.startPos = startPos;
    }
}
