/* Stand-in for Mojang brigadier (com.mojang.brigadier.exceptions), which cannot be had here: the errors the dispatcher, the reader and the plain argument types raise. */
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private static final DynamicCommandExceptionType EXPECTED =
            new DynamicCommandExceptionType(what -> new LiteralMessage("Expected " + what));
    private static final Dynamic2CommandExceptionType INVALID =
            new Dynamic2CommandExceptionType((what, value) -> new LiteralMessage("Invalid " + what + " '" + value + "'"));
    private static final DynamicCommandExceptionType LITERAL_INCORRECT =
            new DynamicCommandExceptionType(literal -> new LiteralMessage("Expected literal " + literal));

    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return UNKNOWN_COMMAND;
    }

    public SimpleCommandExceptionType dispatcherUnknownArgument() {
        return UNKNOWN_ARGUMENT;
    }

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return EXPECTED_SEPARATOR;
    }

    public DynamicCommandExceptionType literalIncorrect() {
        return LITERAL_INCORRECT;
    }

    /** "Expected <what>", e.g. expected("integer"). */
    public SimpleCommandExceptionType expected(String what) {
        return new SimpleCommandExceptionType(EXPECTED.create(what).getRawMessage());
    }

    /** "Invalid <what> '<value>'". */
    public SimpleCommandExceptionType invalid(String what, String value) {
        return new SimpleCommandExceptionType(INVALID.create(what, value).getRawMessage());
    }

    /** "<Kind> must not be less than <min>, found <found>", made with (found, min). */
    public Dynamic2CommandExceptionType tooLow(String kind) {
        return new Dynamic2CommandExceptionType((found, min) -> new LiteralMessage(kind + " must not be less than " + min + ", found " + found));
    }

    /** "<Kind> must not be more than <max>, found <found>", made with (found, max). */
    public Dynamic2CommandExceptionType tooHigh(String kind) {
        return new Dynamic2CommandExceptionType((found, max) -> new LiteralMessage(kind + " must not be more than " + max + ", found " + found));
    }
}
