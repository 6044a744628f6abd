/* Stand-in for Minecraft (net.minecraft.client), which cannot be had here: the client's options and vanilla key mappings. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

public class Options {
    private static final String MOVEMENT = "key.categories.movement";
    private static final String GAMEPLAY = "key.categories.gameplay";
    private static final String MULTIPLAYER = "key.categories.multiplayer";

    /**
     * The stub has only these ten vanilla mappings, each with its default key. The game's own list
     * also holds the inventory, drop, hotbar and other mappings, so a lookup for any of those
     * finds nothing here.
     */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, MOVEMENT);
    public final KeyMapping f_92086_ = new KeyMapping("key.left", GLFW.GLFW_KEY_A, MOVEMENT);
    public final KeyMapping f_92087_ = new KeyMapping("key.back", GLFW.GLFW_KEY_S, MOVEMENT);
    public final KeyMapping f_92088_ = new KeyMapping("key.right", GLFW.GLFW_KEY_D, MOVEMENT);
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final KeyMapping f_92098_ = new KeyMapping("key.chat", GLFW.GLFW_KEY_T, MULTIPLAYER);
    public final KeyMapping f_92100_ = new KeyMapping("key.command", GLFW.GLFW_KEY_SLASH, MULTIPLAYER);
    /** Every key mapping of the game; the mod's are added as they are registered (addKeyMapping). */
    public KeyMapping[] f_92059_ = {f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_, f_92095_, f_92096_, f_92098_, f_92100_};

    /** Host-facing (Forge's key mapping registration calls it): adds a mapping to f_92059_ once. */
    public void addKeyMapping(KeyMapping mapping) {
        for (KeyMapping k : f_92059_) if (k == mapping) return;
        KeyMapping[] more = java.util.Arrays.copyOf(f_92059_, f_92059_.length + 1);
        more[f_92059_.length] = mapping;
        f_92059_ = more;
    }

    public boolean f_92062_;
    public boolean f_92063_;
    public boolean f_92126_;

    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>(GraphicsStatus.FANCY);
    private final OptionInstance<Double> notificationDisplayTime = new OptionInstance<>(1.0);
    /**
     * This is a fixed 12 that nothing can change. In the game, render distance is an option the
     * player sets.
     */
    private final int renderDistance = 12;

    public CameraType m_92176_() { return cameraType; }
    public void m_92157_(CameraType type) { cameraType = type; }

    public OptionInstance<Integer> m_231837_() { return fov; }
    public OptionInstance<Integer> m_231928_() { return guiScale; }
    public OptionInstance<Double> m_231924_() { return screenEffectScale; }
    public OptionInstance<GraphicsStatus> m_232060_() { return graphicsMode; }
    public OptionInstance<Double> m_264038_() { return notificationDisplayTime; }
    public int m_193772_() { return renderDistance; }
}
