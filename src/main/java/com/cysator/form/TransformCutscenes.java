/*
 * Broadcasts a transformation cutscene when a player's form or stack form actually changes, and
 * protects the player from attacks while a first-time scene plays. Both change events feed play.
 * play throttles scenes per player through LAST, resolves the race key, form data and aura colour,
 * and sends the packet to nearby players. A first-time scene writes a deadline into SAFE_UNTIL,
 * and onAttack cancels attacks until that deadline passes. Both maps are static and keyed by
 * player UUID, and they are emptied when the server stops.
 */
package com.cysator.form;

import com.cysator.command.PlayerSwitches;
import com.cysator.net.TransformCutsceneS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sends the transformation cutscene to the players around someone whose form
 * or stack form changes, and keeps that player safe from attacks while a
 * first-time scene plays.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TransformCutscenes {

    /** Minimum server ticks between two cutscenes for the same player. */
    private static final int PAUSE_TICKS = 100;

    /** Upper bound, in ticks, of the safe window. */
    private static final int LONGEST_SAFE = 400;

    /**
     * Fallback colour when neither the form nor the character supplies a parsable aura or hair
     * colour.
     */
    private static final int DEFAULT_AURA = 0xFFE27A;

    /**
     * Server tick of the last scene played, or change claimed, per player, used for the
     * PAUSE_TICKS throttle.
     */
    private static final Map<UUID, Integer> LAST = new HashMap<>();
    /** Server ticks until which someone transforming is safe. */
    private static final Map<UUID, Integer> SAFE_UNTIL = new HashMap<>();

    private TransformCutscenes() {
    }

    /**
     * A change counts when the new form is non-empty and differs in form or group. The same form
     * name moved to another group still counts, and Objects.equals tolerates null groups.
     */
    private static boolean taken(String oldGroup, String oldForm, String group, String form) {
        if (form == null || form.isEmpty()) {
            return false;
        }
        return !form.equals(oldForm) || !Objects.equals(group, oldGroup);
    }

    @SubscribeEvent
    public static void onForm(DMZEvent.FormChangeEvent event) {
        if (!taken(event.getOldGroup(), event.getOldForm(), event.getNewGroup(), event.getNewForm())) {
            return;
        }
        play(event.getPlayer(), event.getOldGroup(), event.getOldForm(),
                event.getNewGroup(), event.getNewForm(), false);
    }

    @SubscribeEvent
    public static void onStackForm(DMZEvent.StackFormChangeEvent event) {
        if (!taken(event.getOldGroup(), event.getOldForm(), event.getNewGroup(), event.getNewForm())) {
            return;
        }
        play(event.getPlayer(), event.getOldGroup(), event.getOldForm(),
                event.getNewGroup(), event.getNewForm(), true);
    }

    private static void play(ServerPlayer player, String oldGroup, String oldForm,
                             String group, String form, boolean stack) {
        if (player == null || group == null || form == null
                || group.isEmpty() || form.isEmpty()) {
            return;
        }
        // With the player's switch off, no scene plays and LAST is left untouched.
        if (!PlayerSwitches.transformCutscenes(player)) {
            return;
        }
        int now = player.f_8924_.m_129921_();

        // A change claimed by OnePress plays no scene here but still starts the pause.
        if (OnePress.claims(player, group, form, stack)) {
            LAST.put(player.m_20148_(), now);
            return;
        }

        Integer last = LAST.get(player.m_20148_());
        // For example, last 1000 and now 1050 gives 50 < 100, so the scene is dropped. LAST is not
        // refreshed then, so the pause counts from the last scene actually played.
        if (last != null && now - last < PAUSE_TICKS) {
            return;
        }
        LAST.put(player.m_20148_(), now);

        Character character = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(value -> value.getCharacter()).orElse(null);
        // Stack forms use the fixed key "stack" in place of a race, so the seen-scene key becomes
        // stack/group/form.
        String race = stack ? "stack"
                : (character == null || character.getRaceName() == null ? "" : character.getRaceName());
        FormConfig.FormData data = stack ? ConfigManager.getStackForm(group, form)
                : ConfigManager.getForm(race, group, form);

        boolean first = !PlayerSwitches.sceneSeen(player, race + "/" + group + "/" + form);

        // A first-time scene plays at full length; the player is kept safe for it.
        if (first) {
            // Two ticks are added beyond the scene length; keepSafe still caps the total at
            // LONGEST_SAFE.
            keepSafe(player, SceneTiming.ticks(
                    SceneTiming.length(SceneTiming.kindOf(race, group, form), true)) + 2);
        }

        // A null old group or old form is sent as an empty string.
        UltraNetwork.aroundPlayer(player, new TransformCutsceneS2CPacket(
                player.m_19879_(), race, group, form,
                auraOf(character, data), first, stack,
                oldGroup == null ? "" : oldGroup, oldForm == null ? "" : oldForm));
    }

    /**
     * Precedence runs form aura colour first, then form hair colour, then character aura colour,
     * then DEFAULT_AURA. Each inner call is the fallback for the one around it.
     */
    static int auraOf(Character character, FormConfig.FormData form) {
        return colour(form == null ? null : form.getAuraColor(),
                colour(form == null ? null : form.getHairColor(),
                        colour(character == null ? null : character.getAuraColor(), DEFAULT_AURA)));
    }

    // Transformation invulnerability (server time)
    static void keepSafe(ServerPlayer player, int ticks) {
        // The window is capped, e.g. a request of 600 ticks yields now + 400.
        int until = player.f_8924_.m_129921_() + Math.min(ticks, LONGEST_SAFE);
        SAFE_UNTIL.put(player.m_20148_(), until);
    }

    /** Ends someone's safety at once. */
    static void endSafety(ServerPlayer player) {
        SAFE_UNTIL.remove(player.m_20148_());
    }

    /** Whether the player is inside their safe window right now. */
    public static boolean safe(ServerPlayer player) {
        Integer until = SAFE_UNTIL.get(player.m_20148_());
        int now = player.f_8924_.m_129921_();
        // An entry more than LONGEST_SAFE ticks ahead is treated as not safe, e.g. until 1500 and
        // now 1000 gives 500 > 400.
        return until != null && now < until
                && until - now <= LONGEST_SAFE;
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Cheap exit when nobody is protected, since this event fires for every living entity
        // attacked.
        if (SAFE_UNTIL.isEmpty()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!SAFE_UNTIL.containsKey(player.m_20148_())) {
            return;
        }

        // Expired entries are removed only here, lazily, when an attack reaches the player.
        if (safe(player)) {
            event.setCanceled(true);
        } else {
            SAFE_UNTIL.remove(player.m_20148_()); // stale: drop it
        }
    }

    private static int colour(String colour, int otherwise) {
        if (colour == null) {
            return otherwise;
        }
        // Exactly six hex digits are accepted after an optional '#', e.g. "#FFE27A" gives
        // 0xFFE27A, while "FFF" falls back to otherwise.
        String hex = colour.startsWith("#") ? colour.substring(1) : colour;
        if (hex.length() != 6) {
            return otherwise;
        }
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException ignored) {
            return otherwise;
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static maps outlive a server, so clearing them keeps a stopped server's tick values
        // out of the next server started in the same process.
        LAST.clear();
        SAFE_UNTIL.clear();
    }
}
