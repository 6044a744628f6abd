/*
 * Registers KEY through the nested registration class on the mod bus. It then polls KEY on every
 * client tick and asks AngelPathScreen to run the OPEN action for each true result of m_90859_.
 * Polling happens only in the END phase and only while f_91074_ is set, as the defuse key does.
 */
package com.cysator.client;

import com.cysator.angelpath.AngelPath;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * The rebindable key that requests the Angel's Path menu. Presses are ignored while another screen
 * is open.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class AngelPathKey {

    /** Opens the Angel's Path menu. Bound to {@code ;} by default. */
    public static final KeyMapping KEY = new KeyMapping(
            "key.cysator.angel_path", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SEMICOLON, "key.categories.cysator");

    private AngelPathKey() {}

    @Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class AngelPathKeyRegistration {
        @SubscribeEvent
        public static void registerAngelPathKey(RegisterKeyMappingsEvent event) {
            event.register(KEY);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null) return;
        while (KEY.m_90859_()) {
            // continue instead of break keeps calling m_90859_ until it returns false. A press
            // skipped while f_91080_ is set is therefore not held over to open the menu on a later
            // tick.
            if (mc.f_91080_ != null) continue;
            AngelPathScreen.request(AngelPath.Action.OPEN);
        }
    }
}
