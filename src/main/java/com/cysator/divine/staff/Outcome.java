/*
 * The result of a staff function: whether it went through, plus an optional message. `SILENT`
 * means it succeeded with nothing to show.
 */
package com.cysator.divine.staff;

import net.minecraft.network.chat.Component;

/**
 * The result of using a staff function: whether it went through, and the message to show.
 *
 * <p>{@code message} is null when there is nothing to say.
 */
public record Outcome(boolean done, Component message) {
    public static final Outcome SILENT = new Outcome(true, null);

    public static Outcome done(Component message) { return new Outcome(true, message); }
    public static Outcome refused(Component why) { return new Outcome(false, why); }
}
