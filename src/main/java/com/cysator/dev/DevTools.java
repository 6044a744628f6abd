/*
 * Handles right-clicks with the dev items on the server side, looks up the player's stats
 * capability and dispatches on which item was used. The one-shot items call skills, mastery,
 * techniques or restore, which return counts for a chat message. The cycling items keep their
 * position in the stack's tag through next(). A successful use sends a stats sync to the player
 * and anyone tracking them and then cancels the event with SUCCESS. Any throwable is logged and
 * reported in red chat instead, without syncing or cancelling.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.SparkingItems;
import com.cysator.divine.DestroyerPlanetUnlock;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Stats;
import com.dragonminez.common.stats.extras.FormMasteries;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.dragonminez.common.stats.techniques.Techniques;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Dev test items: five one-shot items (skills / mastery / techniques / restore / everything) and two that cycle through steps (power and alignment, backwards while sneaking). */
@Mod.EventBusSubscriber(modid = "cysator")
public final class DevTools {

    /* Thirteen stat levels, one per saga, Super Hero last. */
    private static final int[] POWER = {100, 360, 1380, 1580, 2340, 2700, 3210, 3430, 3640, 3880, 4360, 5360, 5790};
    /**
     * Indexed in step with POWER, so both arrays must keep the same length of 13.
     */
    private static final String[] POWER_NAMES = {
            "Saiyan Saga", "Frieza Saga", "Android Saga", "Future Saga", "Buu Saga",
            "Classic Saga", "GT Saga", "Beerus Saga", "Resurrection F", "Universe 6",
            "Goku Black", "Tournament of Power", "Super Hero"};
    /**
     * Index-aligned with ALIGNMENT_NAMES; with two steps, every click flips the value whichever
     * way it cycles.
     */
    private static final int[] ALIGNMENT = {100, 0};
    private static final String[] ALIGNMENT_NAMES = {"Good", "Evil"};
    private static final String STEP = "cysator_step"; // item tag holding the current cycle step

    private DevTools() {}

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        // Client-side events and players without the stats capability fall through untouched, and
        // so do items that are not one of the seven.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = event.getItemStack();
        Item item = stack.m_41720_();
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !ours(item)) return;

        try {
            if (item == SparkingItems.DEV_SKILLS.get()) {
                say(player, "Unlocked " + skills(data) + " skills.");
            } else if (item == SparkingItems.DEV_MASTERY.get()) {
                say(player, "Filled " + mastery(data) + " form masteries.");
            } else if (item == SparkingItems.DEV_TECHNIQUES.get()) {
                say(player, "Unlocked " + techniques(data) + " techniques.");
            } else if (item == SparkingItems.DEV_RESTORE.get()) {
                restore(player, data);
                say(player, "Health, energy, stamina and poise are full.");
            } else if (item == SparkingItems.DEV_POWER.get()) {
                // Sneaking moves the step backwards; the message shows it 1-based, for example
                // 13/13 for Super Hero.
                int step = next(stack, POWER.length, player.m_6144_());
                power(player, data, POWER[step]);
                say(player, "Power " + (step + 1) + "/" + POWER.length + ": " + POWER_NAMES[step] + ", " + POWER[step] + " per stat. Sneak and click to go back.");
            } else if (item == SparkingItems.DEV_ALIGNMENT.get()) {
                int step = next(stack, ALIGNMENT.length, player.m_6144_());
                data.getResources().setAlignment(ALIGNMENT[step]);
                say(player, "Alignment: " + ALIGNMENT_NAMES[step] + " (" + ALIGNMENT[step] + ").");
            } else if (item == SparkingItems.DEV_EVERYTHING.get()) {
                /* Everything at once: the highest power step, all skills, techniques and masteries, fully restored, Beerus' planet unlocked. */
                power(player, data, POWER[POWER.length - 1]);
                int s = skills(data);
                int t = techniques(data);
                int m = mastery(data);
                restore(player, data);
                // Checked before grant() runs, so the message mentions the planet only when the
                // player lacked that entry beforehand.
                boolean planet = !player.m_19880_().contains("cysator.beerus_planet_unlocked");
                DestroyerPlanetUnlock.grant(player);
                say(player, "Dragon Ball Super power, " + s + " skills, " + t + " techniques, " + m + " masteries, fully restored" + (planet ? ", Beerus' planet unlocked." : "."));
            } else {
                return;
            }
        } catch (Throwable t) {
            // The return skips the sync and the cancel, so a failed use changes nothing else about
            // the event.
            CysaTor.LOGGER.error("[DevTools] {} failed.", item, t);
            player.m_213846_(Component.m_237113_("That failed - see the server log.").m_130940_(ChatFormatting.RED));
            return;
        }
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static boolean ours(Item item) {
        return item == SparkingItems.DEV_SKILLS.get() || item == SparkingItems.DEV_MASTERY.get()
                || item == SparkingItems.DEV_TECHNIQUES.get() || item == SparkingItems.DEV_RESTORE.get()
                || item == SparkingItems.DEV_POWER.get() || item == SparkingItems.DEV_ALIGNMENT.get()
                || item == SparkingItems.DEV_EVERYTHING.get();
    }

    private static int next(ItemStack stack, int count, boolean backwards) {
        // The stored step moves by one and is then wrapped. With 13 steps, going back from 0 gives
        // -1, and ((-1 % 13) + 13) % 13 = 12; going forward from 12 gives 13, which wraps to 0.
        int step = stack.m_41784_().m_128451_(STEP) + (backwards ? -1 : 1);
        step = ((step % count) + count) % count;
        stack.m_41784_().m_128405_(STEP, step);
        return step;
    }

    /** Unlocks every skill allowed for the race and raises each one to its maximum level. */
    public static int skills(StatsData data) {
        // Without a skills config there is nothing to unlock, and the method reports 0.
        SkillsConfig sc = ConfigManager.getSkillsConfig();
        if (sc == null || sc.getSkills() == null) return 0;
        String race = data.getCharacter().getRaceName();

        // Collects skill ids in three passes: skills allowed for the race, the race's form skills
        // (added without the race check), then stack skills that pass the race check. contains()
        // keeps each id to one entry.
        List<String> wanted = new ArrayList<>();
        for (String id : sc.getSkills().keySet()) {
            if (sc.isSkillAllowedForRace(id, race)) wanted.add(id);
        }
        RaceCharacterConfig rc = ConfigManager.getRaceCharacter(race);
        if (rc != null && rc.getFormSkills() != null) {
            for (String id : rc.getFormSkills()) {
                if (!wanted.contains(id)) wanted.add(id);
            }
        }
        if (sc.getStackSkills() != null) {
            for (String id : sc.getStackSkills()) {
                if (!wanted.contains(id) && sc.isSkillAllowedForRace(id, race)) wanted.add(id);
            }
        }

        for (String id : wanted) {
            // Missing skills are added at level 0 before the transformation limits are updated, so
            // the maximum read below also covers the new ones.
            if (!data.getSkills().hasSkill(id)) data.getSkills().setSkillLevel(id, 0);
        }
        data.updateTransformationSkillLimits(race);
        int touched = 0;
        for (String id : wanted) {
            int max = data.getSkills().getMaxSkillLevel(id);
            // Counts only skills actually raised, so a second use right after the first reports 0
            // even though every skill is present.
            if (max > 0 && data.getSkills().getSkillLevel(id) != max) {
                data.getSkills().setSkillLevel(id, max);
                touched++;
            }
        }
        return touched;
    }

    /** Sets every form of the character's race and every stack form to its maximum mastery (100 when none is configured). */
    public static int mastery(StatsData data) {
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        int touched = fill(character.getFormMasteries(), ConfigManager.getAllFormsForRace(character.getRaceName()));
        touched += fill(character.getStackFormMasteries(), ConfigManager.getAllStackForms());
        return touched;
    }

    /**
     * Counts every form it sets, whether or not its mastery changed; null groups or form maps are
     * skipped.
     */
    private static int fill(FormMasteries masteries, Map<String, FormConfig> groups) {
        if (masteries == null || groups == null) return 0;
        int touched = 0;
        for (Map.Entry<String, FormConfig> group : groups.entrySet()) {
            if (group.getValue() == null || group.getValue().getForms() == null) continue;
            for (Map.Entry<String, FormConfig.FormData> form : group.getValue().getForms().entrySet()) {
                Double max = form.getValue().getMaxMastery();
                double target = max == null ? 100.0 : max;
                // The target is passed in both value positions, 100.0 when the form has no maximum
                // configured.
                masteries.setMastery(group.getKey(), form.getKey(), target, target);
                touched++;
            }
        }
        return touched;
    }

    /** Every predefined technique and strike, copied in through a save/load round-trip. */
    public static int techniques(StatsData data) {
        Techniques owned = data.getTechniques();
        int touched = 0;
        for (TechniqueData source : PredefinedTechniques.REGISTRY.values()) touched += copy(owned, source);
        for (TechniqueData source : PredefinedTechniques.STRIKE_REGISTRY.values()) touched += copy(owned, source);
        return touched;
    }

    /**
     * Builds a fresh instance through the source's no-argument constructor and loads it from the
     * source's saved data. The player therefore gets a separate object, not the registry entry
     * itself. Any failure is logged at debug level and counts as 0.
     */
    private static int copy(Techniques owned, TechniqueData source) {
        if (source == null) return 0;
        try {
            TechniqueData copy = source.getClass().getDeclaredConstructor().newInstance();
            copy.load(source.save());
            owned.unlockTechnique(copy);
            return 1;
        } catch (Throwable t) {
            CysaTor.LOGGER.debug("[DevTools] {} could not be copied: {}", source.getClass().getSimpleName(), t.toString());
            return 0;
        }
    }

    private static void power(ServerPlayer player, StatsData data, int value) {
        Stats stats = data.getStats();
        stats.setStrength(value);
        stats.setStrikePower(value);
        stats.setResistance(value);
        stats.setVitality(value);
        stats.setKiPower(value);
        stats.setEnergy(value);
        /* Training points scale with the stat value; pending points are cleared and resources refilled. */
        Resources resources = data.getResources();
        // Training points are the larger of 100000 and twenty times the stat: 5790 gives 115800,
        // while 100 gives 2000, so the floor applies. Every step below 5000 gets the floor.
        resources.setTrainingPoints(Math.max(100000f, value * 20f));
        resources.setPendingAttributePoints(0);
        // Runs after the stats are written, so the refill uses the maxima for the new values.
        restore(player, data);
    }

    public static void restore(ServerPlayer player, StatsData data) {
        Resources resources = data.getResources();
        // Each current value is set to the maximum the stats data reports; health is set on the
        // player entity.
        resources.setCurrentEnergy(data.getMaxEnergy());
        resources.setCurrentStamina(data.getMaxStamina());
        resources.setCurrentPoise(data.getMaxPoise());
        player.m_21153_(data.getMaxHealth());
    }

    private static void say(ServerPlayer player, String message) {
        // Every success message goes out as aqua chat; failures use red text in onUse instead.
        player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.AQUA));
    }
}
