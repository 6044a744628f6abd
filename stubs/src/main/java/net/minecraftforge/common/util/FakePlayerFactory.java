/* Stand-in for Minecraft Forge (net.minecraftforge.common.util), which cannot be had here: one fake player per level
 * and profile. */
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.server.level.ServerLevel;

public class FakePlayerFactory {
    private record Key(ServerLevel level, Object id, String name) {
    }

    private static final Map<Key, FakePlayer> FAKE_PLAYERS = new HashMap<>();

    public static synchronized FakePlayer get(ServerLevel level, GameProfile username) {
        Key key = new Key(level, username.getId(), username.getName());
        return FAKE_PLAYERS.computeIfAbsent(key, k -> new FakePlayer(level, username));
    }

    /** Forgets the fake players of a level (the host calls it when the level is unloaded). */
    public static synchronized void unloadLevel(ServerLevel level) {
        FAKE_PLAYERS.keySet().removeIf(k -> Objects.equals(k.level(), level));
    }
}
