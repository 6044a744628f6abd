/* Stand-in for Minecraft (net.minecraft.world.level), which cannot be had here: the four game modes, by name. */
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    private final String name;

    GameType(String name) { this.name = name; }

    public String m_46405_() { return name; }

    public static GameType m_46402_(String name, GameType fallback) {
        for (GameType t : values()) if (t.name.equals(name)) return t;
        return fallback;
    }

    /** Flying and invulnerability go with the mode: creative and spectator may fly (spectators always do) and take no
     *  blows, the others may not fly and take them. */
    public void updateAbilities(Abilities abilities) {
        abilities.f_35934_ = this == CREATIVE || this == SPECTATOR;
        abilities.f_35936_ = this == CREATIVE || this == SPECTATOR;
        abilities.f_35935_ = this == SPECTATOR || (this == CREATIVE && abilities.f_35935_);
    }
}
