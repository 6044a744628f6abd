/* Stand-in for Minecraft (net.minecraft.sounds), which cannot be had here: sounds as plain named holders (nothing is played). */
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE;
}
