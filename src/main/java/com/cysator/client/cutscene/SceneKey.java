/*
 * Turns the mod's action key into a one-press transform request when the server allows it.
 * Key-handling code calls filter with each state of a mapping. For the action key it tracks press
 * edges and, when armed and the player is in form or stack mode with a next form available,
 * swallows the key and sends a SceneTransformC2SPacket on each fresh press, throttled by
 * REPEAT_GUARD_MS. All state is static and shared across calls; serverSays sets the permission and
 * loggingOut clears it.
 */
package com.cysator.client.cutscene;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.TransformCutsceneClient;
import com.cysator.net.SceneTransformC2SPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import com.dragonminez.common.util.TransformationsHelper;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The subscriber annotation registers the static loggingOut handler on the client event bus.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class SceneKey {

    /** Whether the server allows one-press form changes; reset on logout. */
    private static boolean serverAllows;
    /**
     * Holds the key state from the previous filter call, used for edge detection.
     */
    private static boolean wasDown;
    /** The last press actually sent, throttling an accidental roll. */
    private static long lastSent;
    /** Whether the action key has been seen by {@link #filter} yet. */
    private static boolean hooked;

    /**
     * A fresh press within this interval of the last sent one is still swallowed but not sent.
     */
    private static final long REPEAT_GUARD_MS = 250L;

    /** Whether to log what this key is doing. */
    public static volatile boolean trace;

    private SceneKey() {}

    /**
     * The value stays as set until loggingOut clears it.
     */
    public static void serverSays(boolean allow) { serverAllows = allow; }

    /** Whether the action key has reached {@link #filter}. */
    public static boolean hooked() { return hooked; }

    /** Whether the server allows a one-press form change and the client switch for it is on. */
    public static boolean armed() {
        // Both the server permission and the client switch must be on.
        return serverAllows && UltraClientConfig.switchOn("scenes.onePress");
    }

    /**
     * Filters the action key's state. In form or stack mode with a next form to reach, the key is
     * swallowed and a fresh press sends a one-press transform to the server; anything else passes the
     * state through unchanged.
     */
    public static boolean filter(KeyMapping key, boolean state) {
        // Other mappings pass through untouched and do not mark the key as hooked.
        if (key != KeyBinds.ACTION_KEY) return state;

        hooked = true;
        // pressed is true only on a false-to-true change. A held key reports true on consecutive
        // calls and so counts once.
        boolean pressed = state && !wasDown;
        // wasDown is updated before the armed check, so a press begun while disarmed is not
        // treated as fresh once armed.
        wasDown = state;

        // When disarmed the state passes through, though edge tracking above still ran.
        if (!armed()) return state;

        // A press that is part of a chord on the same key is left alone; releases are not checked.
        if (state && chorded(key)) return state;

        // Without a local player or stats data, the key behaves normally.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        StatsData data = player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return state;

        ActionMode mode = data.getStatus().getSelectedAction();
        if (mode != ActionMode.FORM && mode != ActionMode.STACK) return state;

        // Nothing to transform into, or an oozaru form next in form mode: the key does what it normally does.
        FormConfig.FormData next = mode == ActionMode.STACK ? TransformationsHelper.getNextAvailableStackForm(data)
                : TransformationsHelper.getNextAvailableForm(data);
        // The oozaru exclusion applies only in form mode; an oozaru as the next stack form is
        // still handled.
        if (next == null || (mode == ActionMode.FORM && TransformationsHelper.isOozaruForm(next))) return state;

        // Stun, a restricted ki attack or a playing cutscene blocks the send but not the
        // swallowing below.
        if (pressed && !data.getStatus().isStunned()
                && !TechniqueDispatcher.isActionRestrictedKiAttack(player, data)
                // No new press while a cutscene is playing.
                && !TransformCutsceneClient.playing()) {
            long now = Util.m_137550_();
            // lastSent starts at 0, so the first press after start-up passes the guard unless the
            // clock reads below 250.
            if (now - lastSent >= REPEAT_GUARD_MS) {
                lastSent = now;
                UltraNetwork.toServer(new SceneTransformC2SPacket());
                if (trace) CysaTor.LOGGER.info("[Scenes] key pressed: one press sent to the server ({} mode, next form {})",
                        mode, next.getName());
            }
        }
        // Every state that reaches here, including holds and releases, is reported as up, so the
        // rest of the game never sees the action key pressed.
        return false;
    }

    /** Whether another chorded binding on the same key, or the descend chord, is currently held. */
    private static boolean chorded(KeyMapping key) {
        // A match is a different mapping with a modifier, bound to the same key, whose m_90857_()
        // is true.
        for (KeyMapping other : Minecraft.m_91087_().f_91066_.f_92059_) {
            if (other != key && other.getKeyModifier() != KeyModifier.NONE
                    && other.getKey().equals(key.getKey()) && other.m_90857_())
                return true;
        }
        return KeyBinds.isChordDown(KeyBinds.DESCEND) && KeyBinds.DESCEND.getKey().equals(key.getKey());
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The next server must allow the feature again. Resetting wasDown makes the first press
        // after rejoining count as fresh; lastSent and hooked are left as they are.
        serverAllows = false;
        wasDown = false;
    }
}
