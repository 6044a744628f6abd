/* Stand-in for Minecraft (net.minecraft.network.chat), which cannot be had here: text with its contents, arguments and formatting kept. */
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** A piece of text: its own contents, a style, and following sibling texts. */
public interface Component extends Message, FormattedText {
    Style m_7383_();

    ComponentContents m_214077_();

    List<Component> m_7360_();

    /** The plain text: own contents, then the siblings'. */
    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().text());
        for (Component c : m_7360_()) b.append(c.getString());
        return b.toString();
    }

    /** A changeable copy (the siblings list is copied, the siblings themselves are shared). */
    default MutableComponent m_6881_() {
        return new MutableComponent(m_214077_(), new ArrayList<>(m_7360_()), m_7383_());
    }

    /** The characters with their resolved styles, for drawing. */
    default FormattedCharSequence m_7532_() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        collect(this, Style.f_131099_, parts);
        return FormattedCharSequence.composite(parts);
    }

    private static void collect(Component c, Style parent, List<FormattedCharSequence> parts) {
        Style style = c.m_7383_().applyTo(parent);
        parts.add(FormattedCharSequence.m_13714_(c.m_214077_().text(), style));
        for (Component s : c.m_7360_()) collect(s, style, parts);
    }

    // ---- making text
    static MutableComponent m_237113_(String text) { return new MutableComponent(new LiteralContents(text == null ? "null" : text)); }

    static MutableComponent m_237119_() { return m_237113_(""); }

    static MutableComponent m_237115_(String key) { return m_237110_(key); }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatable(String key, Object... args) { return m_237110_(key, args); }

    static MutableComponent m_264568_(String key, String fallback) { return m_264642_(key, fallback); }

    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

    /** Text to and from JSON, the form it is sent and stored in. */
    class Serializer {
        private static final Gson GSON = new Gson();

        private Serializer() {}

        public static String m_130703_(Component c) { return GSON.toJson(toJsonTree(c)); }

        /** The text read from JSON; null for JSON null. */
        public static MutableComponent fromJson(String json) { return fromJsonTree(JsonParser.parseString(json)); }

        public static JsonElement toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.m_214077_();
            if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.m_237523_()) {
                        if (a instanceof Component ac) with.add(toJsonTree(ac));
                        else if (a instanceof Number n) with.add(new JsonPrimitive(n));
                        else if (a instanceof Boolean b) with.add(new JsonPrimitive(b));
                        else with.add(new JsonPrimitive(String.valueOf(a)));
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", contents.text());
            }
            Style s = c.m_7383_();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.boldRaw() != null) o.addProperty("bold", s.boldRaw());
            if (s.italicRaw() != null) o.addProperty("italic", s.italicRaw());
            if (s.underlinedRaw() != null) o.addProperty("underlined", s.underlinedRaw());
            if (s.strikethroughRaw() != null) o.addProperty("strikethrough", s.strikethroughRaw());
            if (s.obfuscatedRaw() != null) o.addProperty("obfuscated", s.obfuscatedRaw());
            if (s.getFont() != null) o.addProperty("font", s.getFont().toString());
            if (s.getClickEvent() != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.getClickEvent().getAction().getName());
                e.addProperty("value", s.getClickEvent().getValue());
                o.add("clickEvent", e);
            }
            if (s.getHoverEvent() != null) {
                Component shown = s.getHoverEvent().getValue(HoverEvent.Action.f_130831_);
                if (shown != null) {
                    JsonObject e = new JsonObject();
                    e.addProperty("action", "show_text");
                    e.add("contents", toJsonTree(shown));
                    o.add("hoverEvent", e);
                }
            }
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.m_7360_()) extra.add(toJsonTree(sib));
                o.add("extra", extra);
            }
            return o;
        }

        public static MutableComponent fromJsonTree(JsonElement e) {
            if (e == null || e.isJsonNull()) return null;
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    MutableComponent c = fromJsonTree(part);
                    if (out == null) out = c;
                    else out.m_7220_(c);
                }
                // An empty JSON array gives an empty literal here, whereas Minecraft's serializer
                // throws a JsonParseException for it.
                return out == null ? m_237119_() : out;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (o.has("with")) {
                    for (JsonElement a : o.getAsJsonArray("with")) {
                        if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()) args.add(number(a.getAsString()));
                        else if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isBoolean()) args.add(a.getAsBoolean());
                        else if (a.isJsonPrimitive()) args.add(a.getAsString());
                        else args.add(fromJsonTree(a));
                    }
                }
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                c = m_264642_(o.get("translate").getAsString(), fallback, args.toArray());
            } else {
                // Any object without "translate" is read as literal text, empty when "text" is
                // absent; Minecraft also reads keybind, score, selector and nbt contents, and
                // throws when none of its known keys is present.
                c = m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style s = Style.f_131099_;
            if (o.has("color")) s = s.m_131148_(TextColor.parse(o.get("color").getAsString()));
            if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("font")) s = s.m_131150_(ResourceLocation.m_135820_(o.get("font").getAsString()));
            if (o.has("clickEvent")) {
                JsonObject ce = o.getAsJsonObject("clickEvent");
                String action = ce.get("action").getAsString();
                // Every action name, open_file included, is accepted here; Minecraft's style
                // reader keeps only actions allowed from a server, so it drops open_file.
                for (ClickEvent.Action a : ClickEvent.Action.values())
                    if (a.getName().equals(action)) s = s.m_131142_(new ClickEvent(a, ce.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject he = o.getAsJsonObject("hoverEvent");
                // Only show_text hover events survive, while Minecraft also reads show_item and
                // show_entity; the "insertion" style key is never read here either.
                if ("show_text".equals(he.get("action").getAsString()) && he.has("contents"))
                    s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, fromJsonTree(he.get("contents"))));
            }
            c.m_6270_(s);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.m_7220_(fromJsonTree(x));
            return c;
        }

        private static Object number(String s) {
            try {
                long l = Long.parseLong(s);
                return l == (int) l ? (Object) (int) l : (Object) l;
            } catch (NumberFormatException e) {
                return Double.parseDouble(s);
            }
        }
    }
}
