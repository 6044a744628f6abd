/* Stand-in for Mojang brigadier (com.mojang.brigadier), which cannot be had here: a cursor over a command line that reads words, quoted strings, numbers and booleans. */
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader implements ImmutableStringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    @Override
    public String getString() {
        return string;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    @Override
    public int getRemainingLength() {
        return string.length() - cursor;
    }

    @Override
    public int getTotalLength() {
        return string.length();
    }

    @Override
    public int getCursor() {
        return cursor;
    }

    @Override
    public String getRead() {
        return string.substring(0, cursor);
    }

    @Override
    public String getRemaining() {
        return string.substring(cursor);
    }

    @Override
    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    @Override
    public boolean canRead() {
        return canRead(1);
    }

    @Override
    public char peek() {
        return string.charAt(cursor);
    }

    @Override
    public char peek(int offset) {
        return string.charAt(cursor + offset);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public static boolean isAllowedNumber(char c) {
        return c >= '0' && c <= '9' || c == '.' || c == '-';
    }

    public static boolean isQuotedStringStart(char c) {
        return c == '"' || c == '\'';
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) skip();
    }

    private String readNumber(String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.expected(kind).createWithContext(this);
        return number;
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber("integer");
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException bad) {
            cursor = start;
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.invalid("integer", number).createWithContext(this);
        }
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber("long");
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException bad) {
            cursor = start;
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.invalid("long", number).createWithContext(this);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber("double");
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException bad) {
            cursor = start;
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.invalid("double", number).createWithContext(this);
        }
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber("float");
        try {
            return Float.parseFloat(number);
        } catch (NumberFormatException bad) {
            cursor = start;
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.invalid("float", number).createWithContext(this);
        }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (!isQuotedStringStart(quote)) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.expected("quote to start a string").createWithContext(this);
        }
        skip();
        return readStringUntil(quote);
    }

    public String readStringUntil(char terminator) throws CommandSyntaxException {
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != terminator && c != '\\') {
                    cursor--;
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.invalid("escape sequence in quoted string", String.valueOf(c)).createWithContext(this);
                }
                out.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == terminator) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.expected("quote to end a string").createWithContext(this);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char next = peek();
        if (isQuotedStringStart(next)) {
            skip();
            return readStringUntil(next);
        }
        return readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String value = readString();
        if (value.isEmpty()) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.expected("bool").createWithContext(this);
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        cursor = start;
        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.invalid("bool", value).createWithContext(this);
    }

    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.expected("'" + c + "'").createWithContext(this);
        }
        skip();
    }
}
