/*
 * The five cinematic scenes as one settings page: 0 transformations, 1 pod voyage, 2 fold through
 * a wormhole, 3 fall through a black hole, 4 conquest. Each scene's choice is stored in the player
 * switch that PlayerSwitches keeps for it, so the page, the /cysator animations commands and the
 * scenes themselves read one value. The client page asks and changes through
 * CutsceneSettingC2SPacket and is answered with CutsceneStateS2CPacket.
 */
package com.cysator.cutscenes;

import com.cysator.command.PlayerSwitches;
import com.cysator.multiverse.BlackHoleRift;
import com.cysator.multiverse.MultiverseService;
import com.cysator.multiverse.PodUniverseJump;
import com.cysator.net.CutsceneStateS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class CutsceneSettings {

    /** Page requests: 0 report, 1 choose, 2 toggle the length, 3 preview, 4 again. */
    private static final int REPORT = 0;
    private static final int CHOOSE = 1;
    private static final int LENGTH = 2;
    private static final int PREVIEW = 3;
    private static final int AGAIN = 4;

    /** The word of each choice, by scene; the index is the stored value. */
    private static final String[][] WORDS = {
            {"off", "first", "quick", "full"},
            {"brief", "full", "off"},
            {"first", "full", "brief", "off"},
            {"first", "full", "brief", "off"},
            {"plain", "on"}};

    /** The server tick of each player's last page request; one is listened to per tick. */
    private static final Map<UUID, Integer> LAST_REQUEST = new HashMap<>();

    private CutsceneSettings() {}

    /** The values a scene offers, in page order; none for an unknown scene. */
    public static int[] options(int scene) {
        if (scene < 0 || scene >= WORDS.length) return new int[0];
        int[] values = new int[WORDS[scene].length];
        for (int i = 0; i < values.length; i++) values[i] = i;
        return values;
    }

    public static boolean allowed(int scene, int value) {
        return scene >= 0 && scene < WORDS.length && value >= 0 && value < WORDS[scene].length;
    }

    /** The word for a choice, e.g. "quick"; "" for a choice the scene does not have. */
    public static String word(int scene, int value) {
        return allowed(scene, value) ? WORDS[scene][value] : "";
    }

    /** The translation key naming a choice on the page and in the report. */
    public static String modeKey(int scene, int value) {
        return "gui.cysator.cutscenes.mode." + word(scene, value);
    }

    /** The player's current choice for a scene; 0 for an unknown scene. */
    public static int get(Player player, int scene) {
        return switch (scene) {
            case 0 -> PlayerSwitches.transformMode(player);
            case 1 -> PlayerSwitches.podVoyage(player);
            case 2 -> PlayerSwitches.wormhole(player);
            case 3 -> PlayerSwitches.blackHoleFall(player);
            case 4 -> PlayerSwitches.conquestScene(player) ? 1 : 0;
            default -> 0;
        };
    }

    /**
     * Stores a choice; false, with nothing changed, for a scene or value that does not exist.
     * Changing the fold or the fall to "the first time" forgets that it was seen, so the next one
     * is whole.
     */
    public static boolean set(Player player, int scene, int value) {
        if (!allowed(scene, value)) return false;
        int before = get(player, scene);
        switch (scene) {
            case 0 -> PlayerSwitches.setTransformMode(player, value);
            case 1 -> PlayerSwitches.setPodVoyage(player, value);
            case 2 -> {
                PlayerSwitches.setWormhole(player, value);
                if (value == 0 && before != 0) PlayerSwitches.setWormholeSeen(player, false);
            }
            case 3 -> {
                PlayerSwitches.setBlackHoleFall(player, value);
                if (value == 0 && before != 0) PlayerSwitches.setBlackHoleSeen(player, false);
            }
            default -> PlayerSwitches.setConquestScene(player, value == 1);
        }
        return true;
    }

    /** Opens the page on the player's client; false when the player has no client to open it on. */
    public static boolean open(ServerPlayer player) {
        if (player.f_8906_ == null) return false;
        send(player, true);
        return true;
    }

    /** Sends the player every scene's choice, opening the page when asked. */
    public static void send(ServerPlayer player, boolean open) {
        int[] modes = new int[WORDS.length];
        for (int scene = 0; scene < modes.length; scene++) modes[scene] = get(player, scene);
        UltraNetwork.toPlayer(player, new CutsceneStateS2CPacket(modes, open));
    }

    /** Switches the transformation scenes between quick and full, says so, and returns the new mode. */
    public static int toggleLength(ServerPlayer player) {
        int now = PlayerSwitches.toggleSceneLength(player);
        player.m_5661_(Component.m_237115_("message.cysator.switch.transforms.set_" + word(0, now))
                .m_130940_(ChatFormatting.AQUA), true);
        send(player, false);
        return now;
    }

    /**
     * Shows a scene without travelling: null when the preview began, "off" when the scene is
     * switched off, and a reason for a scene that has no preview or cannot show one now.
     */
    public static String preview(ServerPlayer player, int scene) {
        if (scene != 2 && scene != 3) return "none";
        int mode = get(player, scene);
        if (mode == PlayerSwitches.FALL_OFF) return "off";
        boolean begun = scene == 2
                ? PodUniverseJump.preview(player, MultiverseService.here(player), mode)
                : BlackHoleRift.preview(player, mode);
        return begun ? null : "busy";
    }

    /** A request from the page; one is listened to per tick, and unknown ones are ignored. */
    public static void handle(ServerPlayer player, int action, int scene, int value) {
        int now = player.f_8924_.m_129921_();
        Integer last = LAST_REQUEST.put(player.m_20148_(), now);
        if (last != null && last == now) return;
        switch (action) {
            case REPORT -> send(player, false);
            case CHOOSE -> {
                if (set(player, scene, value)) send(player, false);
            }
            case LENGTH -> toggleLength(player);
            case PREVIEW -> preview(player, scene);
            case AGAIN -> {
                PlayerSwitches.forgetScenes(player);
                player.m_5661_(Component.m_237115_("message.cysator.switch.transforms.again")
                        .m_130940_(ChatFormatting.AQUA), true);
            }
            default -> { }
        }
    }

    public static void forget(UUID player) {
        LAST_REQUEST.remove(player);
    }
}
