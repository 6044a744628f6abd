/* Stand-in for Minecraft (net.minecraft.client), which cannot be had here: key mappings the host can press. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping implements Comparable<KeyMapping> {
    /** Every mapping made, in making order (the host lists and presses these). */
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private IKeyConflictContext context = KeyConflictContext.UNIVERSAL;
    private KeyModifier modifier = KeyModifier.NONE;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type.m_84895_(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, context, type.m_84895_(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type, int keyCode, String category) {
        this(name, context, modifier, type.m_84895_(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Key key, String category) {
        this(name, context, KeyModifier.NONE, key, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Key key, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = key;
        this.key = key;
        this.context = context;
        this.modifier = modifier;
        synchronized (ALL) { ALL.add(this); }
    }

    // ---- host-facing ----

    /** All key mappings made so far (vanilla ones of Options and the mod's). */
    public static List<KeyMapping> all() {
        synchronized (ALL) { return Collections.unmodifiableList(new ArrayList<>(ALL)); }
    }

    /** The mapping with this name (e.g. "key.cysator.journal"), or null. */
    public static KeyMapping byName(String name) {
        for (KeyMapping k : all()) if (k.name.equals(name)) return k;
        return null;
    }

    /** Press and hold: one click is counted (consumeClick gives true once) and isDown is true. */
    public void press() {
        down = true;
        clickCount++;
    }

    /** Let go: isDown is false again. */
    public void release() {
        down = false;
    }

    /** Press and let go at once (one click). */
    public void tap() {
        clickCount++;
    }

    /** Whether a pressed mapping is bound to this keyboard key. */
    public static boolean isKeyHeld(int keyCode) {
        for (KeyMapping k : all())
            if (k.down && k.key.m_84868_() != InputConstants.Type.MOUSE && k.key.m_84873_() == keyCode) return true;
        return false;
    }

    // ---- what the mod calls ----

    /** A press of this key counted once (as the game does when the key goes down). */
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping k : all()) if (k.key.equals(key)) k.clickCount++;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90857_() { return down; }

    public void m_7249_(boolean held) { down = held; }

    public String m_90860_() { return name; }

    public boolean m_90862_() { return key.m_84873_() == InputConstants.f_84822_.m_84873_() && key.m_84868_() == InputConstants.Type.KEYSYM; }

    public boolean m_90832_(int keyCode, int scanCode) {
        if (keyCode == InputConstants.f_84822_.m_84873_())
            return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode;
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    public Component m_90863_() { return key.m_84875_(); }

    public InputConstants.Key getKey() { return key; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public KeyModifier getKeyModifier() { return modifier; }

    public IKeyConflictContext getKeyConflictContext() { return context; }

    public void setKeyConflictContext(IKeyConflictContext context) { this.context = context; }

    public boolean isActiveAndMatches(InputConstants.Key key) { return this.key.equals(key); }

    @Override public int compareTo(KeyMapping o) { return name.compareTo(o.name); }

    @Override public String toString() { return name; }
}
