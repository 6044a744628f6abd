/* Stand-in for Minecraft (net.minecraft.nbt), which cannot be had here: a parser of NBT text (SNBT) into a real tree. */
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;

public class TagParser {
    private final String s;
    private int at;

    private TagParser(String s) { this.s = s; }

    /** Parses a compound written as text, e.g. {a:1b,b:"x",c:[1,2]}. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        Tag t = p.value();
        p.skip();
        if (p.at < p.s.length()) throw p.error("Unexpected trailing data");
        if (!(t instanceof CompoundTag c)) throw p.error("Expected compound tag");
        return c;
    }

    private CommandSyntaxException error(String msg) {
        LiteralMessage m = new LiteralMessage(msg);
        return new CommandSyntaxException(new SimpleCommandExceptionType(m), m, s, at);
    }

    private void skip() { while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++; }

    private boolean peek(char c) { skip(); return at < s.length() && s.charAt(at) == c; }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        at++;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (at >= s.length()) throw error("Expected value");
        char c = s.charAt(at);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return new StringTag(quoted());
        return scalar(unquoted());
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) { at++; return tag; }
        while (true) {
            skip();
            String key = at < s.length() && (s.charAt(at) == '"' || s.charAt(at) == '\'') ? quoted() : unquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, value());
            if (peek(',')) { at++; continue; }
            expect('}');
            return tag;
        }
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        skip();
        if (at + 1 < s.length() && s.charAt(at + 1) == ';' && "BIL".indexOf(s.charAt(at)) >= 0) {
            char kind = s.charAt(at);
            at += 2;
            List<Number> nums = new ArrayList<>();
            if (!peek(']')) {
                while (true) {
                    Tag t = scalar(unquoted());
                    // Any number is taken and converted here, so [I;1b,2L] parses; Minecraft's
                    // parser requires each element to have the array's own type, such as the L
                    // suffix in a long array, and rejects others.
                    if (!(t instanceof NumericTag n)) throw error("Expected number in array");
                    nums.add(n.getAsNumber());
                    if (peek(',')) { at++; continue; }
                    break;
                }
            }
            expect(']');
            if (kind == 'B') {
                byte[] a = new byte[nums.size()];
                for (int i = 0; i < a.length; i++) a[i] = nums.get(i).byteValue();
                return new ByteArrayTag(a);
            }
            if (kind == 'I') return new IntArrayTag(nums.stream().mapToInt(Number::intValue).toArray());
            return new LongArrayTag(nums.stream().mapToLong(Number::longValue).toArray());
        }
        ListTag list = new ListTag();
        if (peek(']')) { at++; return list; }
        while (true) {
            try {
                list.add(value());
            } catch (UnsupportedOperationException e) {
                throw error("Mixed element types in list");
            }
            if (peek(',')) { at++; continue; }
            expect(']');
            return list;
        }
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(at++);
        StringBuilder b = new StringBuilder();
        while (at < s.length()) {
            char c = s.charAt(at++);
            if (c == '\\' && at < s.length()) b.append(s.charAt(at++));
            else if (c == q) return b.toString();
            else b.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String unquoted() {
        skip();
        int from = at;
        while (at < s.length() && (Character.isLetterOrDigit(s.charAt(at)) || "._+-".indexOf(s.charAt(at)) >= 0)) at++;
        return s.substring(from, at);
    }

    private Tag scalar(String w) throws CommandSyntaxException {
        if (w.isEmpty()) throw error("Expected value");
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String body = w.substring(0, w.length() - 1);
            if (w.matches("[-+]?\\d+[bBsSlL]")) {
                if (last == 'b') return new ByteTag(Byte.parseByte(body));
                if (last == 's') return new ShortTag(Short.parseShort(body));
                return new LongTag(Long.parseLong(body));
            }
            if (w.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fFdD]")) {
                return last == 'f' ? new FloatTag(Float.parseFloat(body)) : new DoubleTag(Double.parseDouble(body));
            }
            if (w.matches("[-+]?\\d+")) return new IntTag(Integer.parseInt(w));
            // A bare 1e5 becomes a double here; Minecraft's parser needs a dot or a suffix to read
            // a double and keeps 1e5 as a string.
            if (w.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+[eE][-+]?\\d+)([eE][-+]?\\d+)?")) return new DoubleTag(Double.parseDouble(w));
        } catch (NumberFormatException e) {
            // out of range: kept as text
        }
        if (w.equalsIgnoreCase("true")) return new ByteTag((byte) 1);
        if (w.equalsIgnoreCase("false")) return new ByteTag((byte) 0);
        return new StringTag(w);
    }
}
