/* Stand-in for Mojang brigadier (com.mojang.brigadier), which cannot be had here: turns one source into the one source a redirect goes on with. */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface SingleRedirectModifier<S> {
    S apply(CommandContext<S> context) throws CommandSyntaxException;
}
