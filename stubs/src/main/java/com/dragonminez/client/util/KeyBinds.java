/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.util), which cannot be had here: the mod's key mappings, registered into the game's options, and what they do each client tick (the technique keys use their slot's technique, dash dashes, block and ki charge are held, instant transmission asks for its targets). */
package com.dragonminez.client.util;

import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.ActionKeyC2S;
import com.dragonminez.common.network.C2S.BlockC2S;
import com.dragonminez.common.network.C2S.DashC2S;
import com.dragonminez.common.network.C2S.InstantTransmissionTargetsC2S;
import com.dragonminez.common.network.C2S.KiChargeC2S;
import com.dragonminez.common.network.C2S.UseTechniqueC2S;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import org.lwjgl.glfw.GLFW;

public class KeyBinds {
    public static final String CATEGORY = "key.categories.dragonminez";
    public static final KeyMapping KI_CHARGE = new KeyMapping("key.dragonminez.ki_charge", GLFW.GLFW_KEY_C, CATEGORY);
    public static final KeyMapping ACTION_KEY = new KeyMapping("key.dragonminez.action_key", GLFW.GLFW_KEY_G, CATEGORY);
    public static final KeyMapping DESCEND = new KeyMapping("key.dragonminez.descend", GLFW.GLFW_KEY_LEFT_ALT, CATEGORY);
    public static final KeyMapping STATS_MENU = new KeyMapping("key.dragonminez.stats_menu", GLFW.GLFW_KEY_V, CATEGORY);
    public static final KeyMapping UTILITY_MENU = new KeyMapping("key.dragonminez.utility_menu", GLFW.GLFW_KEY_X, CATEGORY);
    public static final KeyMapping DASH = new KeyMapping("key.dragonminez.dash", GLFW.GLFW_KEY_R, CATEGORY);
    public static final KeyMapping BLOCK = new KeyMapping("key.dragonminez.block", GLFW.GLFW_KEY_B, CATEGORY);
    public static final KeyMapping INSTANT_TRANSMISSION = new KeyMapping("key.dragonminez.instant_transmission", GLFW.GLFW_KEY_I, CATEGORY);
    /** The eight technique slots: the first four on the bar, the last four behind the fifth slot's modifier. */
    public static final KeyMapping[] TECHNIQUE_SLOTS = new KeyMapping[8];
    /** The action key's, block's and ki charge's states the server was last told. */
    private static boolean actionHeld, blockHeld, kiChargeHeld;

    static {
        for (int i = 0; i < TECHNIQUE_SLOTS.length; i++) {
            TECHNIQUE_SLOTS[i] = new KeyMapping("key.dragonminez.technique_" + (i + 1), GLFW.GLFW_KEY_1 + i, CATEGORY);
        }
    }

    /** Puts the mappings into the game's options (on the mod bus). */
    public static void register(RegisterKeyMappingsEvent event) {
        for (KeyMapping mapping : new KeyMapping[]{KI_CHARGE, ACTION_KEY, DESCEND, STATS_MENU, UTILITY_MENU, DASH, BLOCK, INSTANT_TRANSMISSION}) event.register(mapping);
        for (KeyMapping mapping : TECHNIQUE_SLOTS) event.register(mapping);
    }

    /** Each client tick in play: the menu keys open their screens (instant transmission's once the server lists its targets), and the server is told when the action key, block or ki charge is held or
     *  let go, when a technique key is pressed (with the entity under the crosshair) and when dash is. */
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null) return;
        boolean held = mc.f_91080_ == null && ACTION_KEY.m_90857_();
        if (held != actionHeld) NetworkHandler.sendToServer(new ActionKeyC2S(held));
        actionHeld = held;
        boolean blocking = mc.f_91080_ == null && BLOCK.m_90857_();
        if (blocking != blockHeld) NetworkHandler.sendToServer(new BlockC2S(blocking));
        blockHeld = blocking;
        boolean charging = mc.f_91080_ == null && KI_CHARGE.m_90857_();
        if (charging != kiChargeHeld) NetworkHandler.sendToServer(new KiChargeC2S(charging));
        kiChargeHeld = charging;
        for (int i = 0; i < TECHNIQUE_SLOTS.length; i++)
            if (TECHNIQUE_SLOTS[i].m_90859_() && mc.f_91080_ == null)
                NetworkHandler.sendToServer(new UseTechniqueC2S(i, mc.f_91076_ == null ? -1 : mc.f_91076_.m_19879_()));
        if (DASH.m_90859_() && mc.f_91080_ == null) NetworkHandler.sendToServer(new DashC2S());
        if (STATS_MENU.m_90859_() && mc.f_91080_ == null) mc.m_91152_(new CharacterStatsScreen());
        if (UTILITY_MENU.m_90859_() && mc.f_91080_ == null) mc.m_91152_(new UtilityMenuScreen());
        if (INSTANT_TRANSMISSION.m_90859_() && mc.f_91080_ == null) NetworkHandler.sendToServer(new InstantTransmissionTargetsC2S());
    }

    /** Whether the mapping is held (its modifier included). */
    public static boolean isChordDown(KeyMapping mapping) {
        return mapping != null && mapping.m_90857_() && isBarModifierActive(mapping.getKeyModifier());
    }

    /** Whether a modifier key is held; NONE always is. The stand-in has no keyboard, so only NONE counts. */
    public static boolean isBarModifierActive(KeyModifier modifier) {
        return modifier == null || modifier == KeyModifier.NONE;
    }
}
