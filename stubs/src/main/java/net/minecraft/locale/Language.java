/* Stand-in for Minecraft (net.minecraft.locale), which cannot be had here: the English texts by language key, read from the en_us.json files on the class path
   (the other mods' and Minecraft's stand-in ones ship with the stubs). */
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Language {
    /** Namespaces whose assets/NS/lang/en_us.json are read; the mod's own (cysator) wins over the others. */
    private static final List<String> NAMESPACES = List.of("minecraft", "dragonminez", "noeabosses", "geckolib", "curios",
            "dmzlockedtransformations", "cysator");

    private static volatile Language instance;

    private final Map<String, String> texts;

    protected Language(Map<String, String> texts) { this.texts = Collections.unmodifiableMap(texts); }

    /** The language in use, loaded on first call. */
    public static Language m_128107_() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = load();
                l = instance;
            }
        }
        return l;
    }

    /** Loads the texts again from the class path (e.g. after the mod's jar was added). */
    public static synchronized void reload() { instance = load(); }

    private static Language load() {
        Map<String, String> texts = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Language.class.getClassLoader();
        for (String ns : NAMESPACES) {
            try {
                Enumeration<URL> urls = loader.getResources("assets/" + ns + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                        if (!root.isJsonObject()) continue;
                        for (Map.Entry<String, JsonElement> e : ((JsonObject) root).entrySet())
                            if (e.getValue().isJsonPrimitive()) texts.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                // an unreadable file leaves its keys out
            }
        }
        return new Language(texts);
    }

    public boolean m_6722_(String key) { return texts.containsKey(key); }

    /** The text for key, or the key itself when there is none. */
    public String m_6834_(String key) { return texts.getOrDefault(key, key); }
}
