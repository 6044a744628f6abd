/* Stand-in for Minecraft Forge (net.minecraftforge.client.settings), which cannot be had here: when a key mapping is active: UNIVERSAL always, GUI with a screen open, IN_GAME without. */
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    /** Active everywhere. */
    UNIVERSAL {
        @Override
        public boolean isActive() {
            return true;
        }
    },
    /** Active while a screen is open. */
    GUI {
        @Override
        public boolean isActive() {
            Minecraft mc = Minecraft.m_91087_();
            return mc != null && mc.f_91080_ != null;
        }
    },
    /** Active while no screen is open. */
    IN_GAME {
        @Override
        public boolean isActive() {
            Minecraft mc = Minecraft.m_91087_();
            return mc == null || mc.f_91080_ == null;
        }
    };

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        return this == other || this == UNIVERSAL || other == UNIVERSAL;
    }
}
