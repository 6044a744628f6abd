/*
 * Removes a lesson grant from players who are not Majin. The login handler and an end-phase player
 * tick every 200 ticks both call stripIfNotMajin. It reads the race reflectively from the stats
 * capability and checks six markers: two entity tags, two boolean flags under the PlayerPersisted
 * compound and two advancements. If any marker is present, it removes them all. Everything lives
 * on the player or the server's advancement tree, and the class keeps no state of its own.
 */
package com.cysator.majin;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Strips the "Witnessed Saiyan Power" lesson from any player who holds it without being a Majin.
 *
 * <p>The lesson is detected through entity tags, persisted NBT flags, or the lesson
 * advancements. When a non-Majin holds any of them, the tags and flags are cleared and both
 * advancements are revoked.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class MajinLessonGuard {

    // -- Entity tags marking the lesson.
    private static final String TAG = "noeabosses.majin_mimic_learned";
    /**
     * Marks the advanced lesson; it is checked and removed alongside TAG.
     */
    private static final String SSJ3_TAG = "noeabosses.majin_mimic_ssj3_learned";

    // -- Boolean flags in the player's persisted NBT.
    private static final String NBT_LESSON = "NoeaMajinMimicLearned";
    /**
     * Both flags sit inside the "PlayerPersisted" compound of the player's persistent data, not at
     * its top level.
     */
    private static final String NBT_SSJ3 = "NoeaMajinMimicSsj3Learned";

    // -- Lesson advancements
    private static final ResourceLocation LESSON = ResourceLocation.fromNamespaceAndPath("noeabosses", "witnessed_saiyan_power");
    /**
     * Each advancement is revoked by undoing every completed criterion, see revoke.
     */
    private static final ResourceLocation ADVANCED = ResourceLocation.fromNamespaceAndPath("noeabosses", "witnessed_saiyan_power_3");

    private MajinLessonGuard() {
    }

    /** Checks the player on login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The instanceof check skips any player that is not a ServerPlayer, so the strip only runs
        // server side.
        if (event.getEntity() instanceof ServerPlayer player) {
            stripIfNotMajin(player);
        }
    }

    // Every 200 ticks, catch a player who stopped being a Majin without relogging.
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase passes, so each player is checked at most once per tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // With tickCount counting up from 0, the check fires at 0, 200, 400 and so on, every ten
        // seconds at 20 ticks per second.
        if (player.tickCount % 200 == 0) {
            stripIfNotMajin(player);
        }
    }

    /** If the player isn't a Majin but carries a lesson grant on any path, revoke them all. */
    private static void stripIfNotMajin(ServerPlayer player) {
        // A player without the capability, or whose race cannot be read, counts as non-Majin and
        // goes on to be checked for markers.
        boolean majin = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> isRace(stats, "majin"))
                .orElse(false);
        if (majin) {
            return;
        }

        // Tag and flag are OR'd, so either record alone counts as holding the lesson.
        boolean learned = player.getTags().contains(TAG) || hasData(player, NBT_LESSON);
        boolean advanced = player.getTags().contains(SSJ3_TAG) || hasData(player, NBT_SSJ3);
        // Through short-circuiting, the advancement lookups only run when neither tag nor flag was
        // found.
        if (!learned && !advanced && !hasAdvancement(player, LESSON) && !hasAdvancement(player, ADVANCED)) {
            return;
        }

        // Strip all records: entity tags, NBT flags, and advancements
        player.removeTag(TAG);
        player.removeTag(SSJ3_TAG);
        clearData(player, NBT_LESSON);
        clearData(player, NBT_SSJ3);
        revoke(player, LESSON);
        revoke(player, ADVANCED);
    }

    /** Reads {@code getCharacter().getRace()} reflectively. */
    private static boolean isRace(Object data, String race) {
        try {
            // getMethod finds only public methods by name. The race value is compared through
            // String.valueOf, so a non-string race works as long as its text equals "majin"
            // ignoring case.
            Object character = data.getClass().getMethod("getCharacter").invoke(data);
            if (character == null) {
                return false;
            }
            Object r = character.getClass().getMethod("getRace").invoke(character);
            return r != null && race.equalsIgnoreCase(String.valueOf(r));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false; // can't determine -> treated as not a Majin
        }
    }

    private static boolean hasData(ServerPlayer player, String key) {
        // A missing compound reads as empty and a missing key as false, so a player with no data
        // counts as not holding the flag.
        return player.getPersistentData().getCompound("PlayerPersisted").getBoolean(key);
    }

    private static void clearData(ServerPlayer player, String key) {
        CompoundTag persistent = player.getPersistentData();
        CompoundTag nbt = persistent.getCompound("PlayerPersisted");
        // The write-back happens only when the key existed, so a player without the flag gets no
        // empty PlayerPersisted entry added.
        if (nbt.contains(key)) {
            nbt.remove(key);
            persistent.put("PlayerPersisted", nbt);
        }
    }

    private static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
        // Without a server there is no advancement tree to consult, so the player is treated as
        // not holding it.
        if (player.getServer() == null) {
            return false;
        }
        Advancement advancement = player.getServer().getAdvancements().getAdvancement(id);
        // isDone is true only once every requirement of the advancement is met.
        return advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    private static void revoke(ServerPlayer player, ResourceLocation id) {
        if (player.getServer() == null) {
            return;
        }
        Advancement advancement = player.getServer().getAdvancements().getAdvancement(id);
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
        // Revoking every completed criterion leaves the advancement not done after the loop.
        for (String criterion : progress.getCompletedCriteria()) {
            player.getAdvancements().revoke(advancement, criterion);
        }
    }
}
