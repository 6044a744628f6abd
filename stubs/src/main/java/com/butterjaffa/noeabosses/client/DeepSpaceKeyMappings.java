/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: its key mappings (the galaxy map on M, the Destroyer menu on K), registered into the game's options, and what they open. */
package com.butterjaffa.noeabosses.client;

import com.butterjaffa.noeabosses.DestroyerAction;
import com.butterjaffa.noeabosses.V095Network;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;

public final class DeepSpaceKeyMappings {
    public static final KeyMapping GALAXY_MAP = new KeyMapping("key.noeabosses.galaxy_map", 77, "key.categories.noeabosses");
    public static final KeyMapping DESTROYER_MENU = new KeyMapping("key.noeabosses.destroyer_menu", 75, "key.categories.noeabosses");

    private DeepSpaceKeyMappings() {}

    /** Puts the mappings into the game's options (on the mod bus). */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(GALAXY_MAP);
        event.register(DESTROYER_MENU);
    }

    /** Each client tick in play: the galaxy map key opens the map; the Destroyer menu key asks the server for the path screen. */
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null) return;
        if (GALAXY_MAP.m_90859_() && mc.f_91080_ == null) mc.m_91152_(new GalaxyMapScreen());
        if (DESTROYER_MENU.m_90859_() && mc.f_91080_ == null)
            V095Network.requestDestroyer(DestroyerAction.OPEN, -1, V095ClientDestroyerState.nextSequence());
    }
}
