/* Stand-in for Mojang brigadier (com.mojang.brigadier.exceptions), which cannot be had here: the kind of a command error. */
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
