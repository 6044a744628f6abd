/*
 * Turns one key press into a timed transformation. press checks the form DragonMineZ would take,
 * using the same gates and messages DragonMineZ uses, stores a Run for the player in RUNS under
 * their UUID, and sends a cutscene packet to players nearby. On every server tick, onServerTick
 * calls advance for each run: it keeps DragonMineZ' charge stopped, raises the power release every
 * second tick, and at the burst tick calls burst, which asks DragonMineZ to take the form and
 * checks what was taken. After the taking, the run stays in RUNS until its end tick, so busy still
 * blocks new presses; callOff, forget, logout and server stop remove it earlier. Every twentieth
 * tick, each player is told whether one press is on, but only when that changes.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.cysator.command.PlayerSwitches;
import com.cysator.net.SceneCancelS2CPacket;
import com.cysator.net.SceneFormS2CPacket;
import com.cysator.net.SceneModeS2CPacket;
import com.cysator.net.TransformCutsceneS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.area.ScenePackets;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationItemCostHelper;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.events.players.IActionModeHandler;
import com.dragonminez.server.events.players.TickHandler;
import com.dragonminez.server.events.players.actionmode.FormModeHandler;
import com.dragonminez.server.events.players.actionmode.StackFormModeHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Takes a transformation with one press: the press starts the scene of the form that would be
 * taken, and at the scene's burst tick DragonMineZ' own action handler takes the form.
 * <p>
 * A form refused at the press is refused with DragonMineZ' own messages, and no scene starts.
 * A form refused at the burst calls the scene off, and nothing is taken.
 * </p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class OnePress {

    /**
     * The result of press. Only STARTED leaves a Run in RUNS, REFUSED has already sent its
     * messages to the player, and every other answer changes nothing except the trace log.
     */
    public enum Answer {
        /** The scene begins. */
        STARTED,
        /** A scene of this player is already playing. */
        BUSY,
        /** One press is not allowed for this player. */
        OFF,
        /** The selected action is taken by holding, not by one press. */
        HOLD,
        /** Nothing to be done. */
        NOTHING,
        /** The form does not pass its gates: the refusal was said, nothing was taken. */
        REFUSED
    }

    /** One press in flight. */
    private static final class Run {
        /** Server tick of the press, and of the burst. */
        int start;
        /**
         * The absolute server tick at which advance calls burst; burstTick reports it only while
         * done is false.
         */
        int burst;
        /** Server tick at which the scene ends. */
        int end;
        /** The form that was asked for, and the form that was answered; a stale press is called off. */
        boolean stack;
        /**
         * burst rewrites group and form when DragonMineZ takes a different form than the one asked
         * for, so after the burst they name what was taken, not what was pressed for.
         */
        String group;
        String form;
        /** The scene key (race/group/form); the first time a form is seen, the scene plays in full. */
        String key;
        /**
         * True when PlayerSwitches.sceneFull reports the key as not yet seen. It picks the full
         * timing and, in press, a keepSafe window of the scene length plus 10 ticks.
         */
        boolean first;
        /** Where the fighter stood at the press, to call the scene off if they are carried away. */
        ResourceKey<Level> world;
        /**
         * The position at the press. advance calls the scene off once the level key differs from
         * world or the m_82557_ value against this point exceeds 64.
         */
        Vec3 at;
        /** The form has been taken; the scene plays on until its end. */
        boolean done;
    }

    /**
     * One run per player UUID. onServerTick iterates over a copy of the entries, because advance,
     * burst and callOff remove entries while it runs.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();
    /**
     * The last one-press state sent to each player by tell; an absent entry means nothing has been
     * sent or decided for that player yet.
     */
    private static final Map<UUID, Boolean> TOLD = new HashMap<>();

    /** Whether every decision is logged to the console. */
    public static volatile boolean trace = false;

    /** Set by the self test: no packets are sent, and registered scene packets are not required. */
    private static boolean silent = false;

    /** The handful of DragonMineZ checks there is no public door to, looked up once and used. */
    private static Method validCost, countItems;
    /**
     * Set before the lookup is tried, so a failed lookup is never retried; validCost and
     * countItems then stay null, and triggerItemAt lets every item check pass.
     */
    private static boolean costLooked;
    private static Method perform;
    private static Field handlers;
    /**
     * Like costLooked, this is set before the lookup so it runs once; handlers is looked up only
     * if perform could not be found.
     */
    private static boolean performLooked;
    private static Method release;
    /**
     * Set once the chargePowerRelease lookup has been tried; windUp also clears release for good
     * when a call throws.
     */
    private static boolean releaseLooked;

    private OnePress() {}

    /** Tests only: turns network traffic off. */
    public static void selfTest(boolean to) {
        silent = to;
    }

    private static StatsData stats(ServerPlayer p) {
        // Null when the player has no stats capability. press answers NOTHING on null, and advance
        // calls the scene off.
        return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    private static void say(String line, Object... a) {
        if (trace) CysaTor.LOGGER.info("[Scenes] " + line, a);
    }

    /** May this fighter use one press: their choice, and the server's consent, both. */
    public static boolean allowed(ServerPlayer sp) {
        // All four conditions must hold: the scene packets are registered (or silent is set), the
        // server config allows one press, and the player's own cutscene switch is on. tell sends
        // this same value to the client.
        return sp != null
                && (ScenePackets.registered() || silent)
                && SparkingServerConfig.onePressTransform()
                && PlayerSwitches.transformCutscenes(sp);
    }

    /** Is a form being taken by this fighter right now — the scene plays, the burst is not reached? */
    public static boolean pending(ServerPlayer sp) {
        Run run = RUNS.get(sp.m_20148_());
        // A run marked done stays in RUNS until its end tick, so pending turns false at the taking
        // while busy stays true.
        return run != null && !run.done;
    }

    /** Is this fighter inside a scene at all — playing, or in the ticks after the taking? */
    public static boolean busy(ServerPlayer sp) {
        return RUNS.containsKey(sp.m_20148_());
    }

    /** The game-time of the burst while the fighter is waiting for it; otherwise {@code -1}. */
    public static int burstTick(ServerPlayer sp) {
        Run run = RUNS.get(sp.m_20148_());
        // Returns -1 both when there is no run and after the taking, so a caller cannot tell those
        // two cases apart from this value.
        return run == null || run.done ? -1 : run.burst;
    }

    private static Answer answer(ServerPlayer sp, Answer a, String why) {
        // Logs only when trace is on, and hands the answer straight back so each early exit in
        // press is a single return.
        say("{} pressed: {} - {}", sp.m_36316_().getName(), a, why);
        return a;
    }

    /**
     * Handles one press: checks the form DragonMineZ would take and, if it may be taken,
     * starts its scene.
     */
    public static Answer press(ServerPlayer sp) {
        // A null player becomes null stats here and gets NOTHING before allowed or answer could
        // use it.
        StatsData d = sp == null ? null : stats(sp);
        if (d == null || !d.getStatus().isHasCreatedCharacter()) return Answer.NOTHING;
        // OFF is checked before BUSY, so a player whose switch is turned off during a scene is
        // answered OFF.
        if (!allowed(sp)) return answer(sp, Answer.OFF,
                "one press is not for this player (their scenes are off, or the server does not allow it)");
        if (busy(sp)) return answer(sp, Answer.BUSY, "their scene is playing");
        // The player must be alive, not stunned and not strike-locked. advance checks stun and
        // strike lock again each tick and calls the scene off if either appears later.
        if (!sp.m_6084_() || sp.m_21023_(MainEffects.STUN.get()) || d.getStatus().isStrikeLocked())
            return answer(sp, Answer.NOTHING, "the fighter cannot act now");

        // -- Only the two transformations have a scene; everything else the press was held for remains untouched.
        ActionMode mode = d.getStatus().getSelectedAction();
        if (mode != ActionMode.FORM && mode != ActionMode.STACK)
            return answer(sp, Answer.HOLD, "the selected action is " + mode + ", which is held");
        boolean stack = mode == ActionMode.STACK;

        // -- DragonMineZ' own check whether the selected action may be charged.
        if (!TickHandler.canChargeSelectedAction(sp, d))
            return answer(sp, Answer.NOTHING, "DragonMineZ would not charge the selected action");

        // -- The form that DragonMineZ itself would take, and the conditions it asks for.
        FormConfig.FormData next = stack
                ? TransformationsHelper.getNextAvailableStackForm(d)
                : TransformationsHelper.getNextAvailableForm(d);
        if (next == null) return answer(sp, Answer.NOTHING, "there is no form to take");

        // -- The Oozaru is left to DragonMineZ' own charge.
        if (!stack && TransformationsHelper.isOozaruForm(next))
            return answer(sp, Answer.HOLD, "the Oozaru is taken under its moon, by DragonMineZ' own charge");

        // Stack forms and base forms have different gates. For a base form, a failed mastery check
        // ends the list with that single message.
        List<Component> noes = stack ? stackRefusals(sp, d, next) : formRefusals(sp, d, next);
        if (!noes.isEmpty()) {
            // Each refusal is sent through m_5661_ in list order; the trace logs only the last
            // one.
            for (Component no : noes) sp.m_5661_(no, true);
            say("{} pressed: refused, no scene ({})", sp.m_36316_().getName(), noes.get(noes.size() - 1).getString());
            return Answer.REFUSED;
        }

        com.dragonminez.common.stats.character.Character ch = d.getCharacter();
        // For stack forms the race is the fixed word stack, so their keys read stack/group/form. A
        // null race name becomes an empty segment.
        String race = stack ? "stack"
                : ch.getRaceName() == null ? "" : ch.getRaceName();
        String group = stack ? stackGroup(ch) : TransformationsHelper.getTransformTargetGroup(d);
        // A null or empty group returns NOTHING without going through answer, so nothing is
        // logged.
        if (group == null || group.isEmpty()) return Answer.NOTHING;

        Run run = new Run();
        run.stack = stack;
        run.group = group;
        run.form = next.getName();
        run.key = race + "/" + group + "/" + run.form;
        // seen is the negation of sceneFull, so first is true exactly when sceneFull says the key
        // still needs its full scene.
        run.first = !seen(sp, run.key);
        SceneTiming.Kind kind = SceneTiming.kindOf(race, group, run.form);
        run.start = sp.f_8924_.m_129921_();
        // burst and end are offsets from the press tick. For example, with a press at tick 1000,
        // burst ticks of 60 and length ticks of 100, the burst is at 1060 and the end at 1100;
        // advance removes the run at tick 1100.
        run.burst = run.start + SceneTiming.ticks(SceneTiming.burst(kind, run.first));
        run.end = run.start + SceneTiming.ticks(SceneTiming.length(kind, run.first));
        run.world = sp.m_9236_().m_46472_();
        run.at = sp.m_20182_();
        // The run is stored whether or not silent blocks the packet below, so tests can drive it
        // through advanceTo with no network traffic.
        RUNS.put(sp.m_20148_(), run);
        // Only a first, full scene gets the safety window, covering the whole scene plus 10 ticks;
        // callOff and forget end it early through endSafety.
        if (run.first) TransformCutscenes.keepSafe(sp, run.end - run.start + 10);

        // -- The scene is started on the clients around the player. DragonMineZ is not touched.
        String beforeGroup = stack ? ch.getActiveStackFormGroup() : ch.getActiveFormGroup();
        // The form worn before the change goes to the clients so the scene can start from it; a
        // null group or form is sent as an empty string.
        String beforeForm = stack ? ch.getActiveStackForm() : ch.getActiveForm();
        if (!silent) UltraNetwork.aroundPlayer(sp, new TransformCutsceneS2CPacket(sp.m_19879_(),
                race, group, run.form, TransformCutscenes.auraOf(ch, next), run.first, stack,
                beforeGroup == null ? "" : beforeGroup, beforeForm == null ? "" : beforeForm, true));
        say("{} pressed at tick {}: accepted, the {} scene of {} begins ({}); the form is taken at tick {}",
                sp.m_36316_().getName(), run.start, run.first ? "full" : "brief", run.key, kind, run.burst);
        return Answer.STARTED;
    }

    private static String stackGroup(com.dragonminez.common.stats.character.Character ch) {
        // The active stack group while a stack form is worn, otherwise the selected one. press,
        // stackRefusals and burst all use this, so their groups agree.
        return ch.hasActiveStackForm() ? ch.getActiveStackFormGroup() : ch.getSelectedStackFormGroup();
    }

    /**
     * The conditions DragonMineZ checks before a transformation, as the messages it would show;
     * an empty list means the form may be taken.
     */
    private static List<Component> formRefusals(ServerPlayer sp, StatsData d, FormConfig.FormData next) {
        List<Component> why = new ArrayList<>();
        String group = TransformationsHelper.getTransformTargetGroup(d);
        // A failed free-transform mastery check returns at once with one message, so energy,
        // stamina, health and item are neither checked nor reported with it.
        if (TransformationsHelper.needsFreeTransformMastery(d)
                && !TransformationsHelper.meetsFreeTransformMastery(d)) {
            Component name = Component.m_237115_("race.dragonminez." + d.getCharacter().getRaceName()
                    + ".form." + group + "." + next.getName());
            // The mastery level is rounded to an int for the message; for example, 49.6 is shown
            // as 50.
            why.add(Component.m_237110_("message.dragonminez.form.free_transform_mastery",
                    (int) Math.round(next.getAllowFreeTransformOnMastery()), name));
            return why;
        }
        // Base forms need a tenth of the drain times the maximum. With max energy 2000 and energy
        // drain 1.5, the ki needed is (int)(2000 × 0.1 × 1.5) = 300; the cast drops any fraction.
        thresholds(sp, d, (int) (d.getMaxEnergy() * 0.1 * next.getEnergyDrain()),
                (int) (d.getMaxStamina() * 0.1 * next.getStaminaDrain()),
                (int) (d.getMaxHealth() * 0.1 * next.getHealthDrain()), why);
        // The item is checked only when every threshold passed, so an item refusal never appears
        // next to a threshold refusal.
        if (why.isEmpty() && !triggerItemAt(sp, next))
            why.add(Component.m_237115_("message.dragonminez.form.no_trigger_item"));
        return why;
    }

    private static List<Component> stackRefusals(ServerPlayer sp, StatsData d, FormConfig.FormData next) {
        List<Component> why = new ArrayList<>();
        com.dragonminez.common.stats.character.Character ch = d.getCharacter();
        // With no active base form there is no pairing to check, and only the thresholds and the
        // item are tested.
        if (ch.hasActiveForm()) {
            FormConfig.FormData current = ch.getActiveFormData();
            if (current != null) {
                String group = stackGroup(ch);
                // Both forms must be flagged stackable as Boolean.TRUE, so a null flag counts as
                // not stackable, and the pair must also be compatible for the stack group.
                boolean fits = Boolean.TRUE.equals(current.getFormStackable())
                        && Boolean.TRUE.equals(next.getFormStackable())
                        && TransformationsHelper.areFormsCompatible(current, ch.getActiveFormGroup(), next, group);
                if (fits) {
                    double baseMastery = ch.getFormMasteries().getMastery(ch.getActiveFormGroup(), ch.getActiveForm());
                    double stackMastery = ch.getStackFormMasteries().getMastery(group, next.getName());
                    // Each mastery must reach its own stack-on level: the base form's mastery in
                    // its group and the stack form's mastery in the stack group.
                    fits = baseMastery >= current.getStackOnMastery()
                            && stackMastery >= next.getStackOnMastery();
                }
                if (!fits) {
                    why.add(StackFailure.explain(sp, Component.m_237115_("message.dragonminez.form.not_stackable")));
                    return why;
                }
            }
        }
        // Stack forms compare against the full drain times the maximum, with no tenth: max stamina
        // 500 and stamina drain 0.2 need 100 stamina.
        thresholds(sp, d, (int) (d.getMaxEnergy() * next.getEnergyDrain()),
                (int) (d.getMaxStamina() * next.getStaminaDrain()),
                (int) (d.getMaxHealth() * next.getHealthDrain()), why);
        if (why.isEmpty() && !triggerItemAt(sp, next))
            why.add(Component.m_237115_("message.dragonminez.form.no_trigger_item"));
        return why;
    }

    /**
     * The three checks are independent, so one press can collect up to three messages, each
     * carrying the amount needed.
     */
    private static void thresholds(ServerPlayer sp, StatsData d, int ki, int st, int hp, List<Component> why) {
        if (d.getResources().getCurrentEnergy() < ki)
            why.add(Component.m_237110_("message.dragonminez.form.no_ki", ki));
        if (d.getResources().getCurrentStamina() < st)
            why.add(Component.m_237110_("message.dragonminez.form.no_stamina", st));
        // Health is read from the player entity through m_21223_, not from the stats resources.
        if (sp.m_21223_() < hp)
            why.add(Component.m_237110_("message.dragonminez.form.no_health", hp));
    }

    /**
     * DragonMineZ' own check of the trigger item, reached by reflection: one valid cost the player
     * can pay is enough. When the check cannot be run, the item is left to DragonMineZ at the burst.
     */
    private static boolean triggerItemAt(ServerPlayer sp, FormConfig.FormData next) {
        // When m_7500_ is true, or the form has no trigger item costs, the check passes without
        // any reflective lookup.
        if (sp.m_7500_() || !next.hasTriggerItemCosts()) return true;
        if (!costLooked) {
            costLooked = true;
            try {
                Method valid = TransformationItemCostHelper.class.getDeclaredMethod("isValidTriggerCost",
                        FormConfig.FormData.TriggerItemCost.class);
                Method count = TransformationItemCostHelper.class.getDeclaredMethod("countMatchingItems",
                        Player.class, String.class, String.class, String.class);
                valid.setAccessible(true);
                count.setAccessible(true);
                validCost = valid;
                countItems = count;
            } catch (ReflectiveOperationException | RuntimeException e) {
                CysaTor.LOGGER.warn("[Scenes] DragonMineZ' trigger item check could not be read"
                        + " beforehand ({}); it is left to the burst.", e.toString());
            }
        }
        // If either lookup failed, the item check passes here; DragonMineZ may still refuse at the
        // burst, and burst then calls the scene off.
        if (validCost == null || countItems == null) return true;
        try {
            // Costs are alternatives. The first cost that is valid and whose matching item count
            // reaches its count accepts; counts are not added up across costs.
            for (FormConfig.FormData.TriggerItemCost cost : next.getTriggerItemCosts())
                if ((boolean) validCost.invoke(null, cost) && (int) countItems.invoke(null, sp,
                        cost.getItemId(), cost.getItemTag(), cost.getNbt()) >= cost.getCount())
                    return true;
            // Also reached when the list of costs is empty.
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A check that did not run does not decide against the fighter; DragonMineZ decides.
            return true;
        }
    }

    private static boolean seen(ServerPlayer sp, String key) {
        return !PlayerSwitches.sceneFull(sp, key);
    }

    // ---------------------------------------------------------------------------------------
    // The continuation. The scene synchronises; the taking is done by DragonMineZ itself.
    // ---------------------------------------------------------------------------------------

    /** Asks DragonMineZ itself for the taking: the same code path that takes the form otherwise. */
    private static void completeHold(ServerPlayer sp, StatsData d, ActionMode mode) {
        // The lookup runs once. The handler map is looked up only if performAction could not be
        // found, and if both fail, the form handlers are built directly below.
        if (!performLooked) {
            performLooked = true;
            try {
                Method m = TickHandler.class.getDeclaredMethod("performAction",
                        ServerPlayer.class, StatsData.class, ActionMode.class);
                m.setAccessible(true);
                perform = m;
            } catch (ReflectiveOperationException | RuntimeException e) {
                try {
                    Field f = TickHandler.class.getDeclaredField("ACTION_MODE_HANDLERS");
                    f.setAccessible(true);
                    handlers = f;
                } catch (ReflectiveOperationException | RuntimeException e2) {
                    CysaTor.LOGGER.warn("[Scenes] DragonMineZ' action handlers could not be reached ({});"
                            + " its form handlers are used directly.", e2.toString());
                }
            }
        }
        try {
            if (perform != null) {
                // The method is invoked with a null target, so it is used as static; when the call
                // succeeds nothing else runs.
                perform.invoke(null, sp, d, mode);
                return;
            }
            // The map is read on every call and keyed by the mode's enum name; a missing entry
            // falls through to the direct handlers below instead of failing.
            IActionModeHandler handler = handlers == null ? null
                    : ((Map<String, IActionModeHandler>) handlers.get(null)).get(mode.name());
            if (handler != null) {
                handler.performAction(sp, d);
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A reflective call that threw is logged and not retried with the direct handlers. If
            // the form did not change, burst then calls the scene off.
            CysaTor.LOGGER.error("[Scenes] DragonMineZ' transformation could not be run for {}",
                    sp.m_36316_().getName(), e);
            return;
        }
        // New handler instances are made on each call when neither reflective path is available.
        IActionModeHandler handler = mode == ActionMode.STACK ? new StackFormModeHandler() : new FormModeHandler();
        handler.performAction(sp, d);
    }

    private static boolean wears(com.dragonminez.common.stats.character.Character ch, Run run) {
        String group = run.stack ? ch.getActiveStackFormGroup() : ch.getActiveFormGroup();
        String form = run.stack ? ch.getActiveStackForm() : ch.getActiveForm();
        // Reads the stack slot or the base slot, as the run says. equals is called on the run's
        // values, so a null active group or form just gives false.
        return run.group.equals(group) && run.form.equals(form);
    }

    /** The moment of the burst: the form is taken, and the scene is re-pointed at the form that was taken. */
    private static void burst(ServerPlayer sp, StatsData d, Run run) {
        ActionMode mode = d.getStatus().getSelectedAction();
        // If the asked form is already worn at the burst tick, the run is marked done without
        // asking DragonMineZ again.
        if (wears(d.getCharacter(), run)) {
            taken(sp, d, run, "it was taken meanwhile");
            return;
        }
        FormConfig.FormData next = run.stack ? TransformationsHelper.getNextAvailableStackForm(d)
                : TransformationsHelper.getNextAvailableForm(d);
        String group = run.stack ? stackGroup(d.getCharacter()) : TransformationsHelper.getTransformTargetGroup(d);
        // The selected action, the next form and its group are worked out again and must all match
        // the press; any change calls the scene off rather than taking something else.
        if (mode != (run.stack ? ActionMode.STACK : ActionMode.FORM) || next == null
                || !run.form.equals(next.getName()) || !run.group.equals(group)) {
            callOff(sp, run, "what would be taken has changed");
            return;
        }

        com.dragonminez.common.stats.character.Character ch = d.getCharacter();
        // The slot is read before the taking so a change can be detected afterwards.
        String beforeGroup = run.stack ? ch.getActiveStackFormGroup() : ch.getActiveFormGroup();
        String beforeForm = run.stack ? ch.getActiveStackForm() : ch.getActiveForm();
        completeHold(sp, d, mode);
        if (wears(ch, run)) {
            taken(sp, d, run, "DragonMineZ' own transformation");
            return;
        }
        // DragonMineZ answered with another form: the scene follows the form that was taken.
        String afterGroup = run.stack ? ch.getActiveStackFormGroup() : ch.getActiveFormGroup();
        String afterForm = run.stack ? ch.getActiveStackForm() : ch.getActiveForm();
        // A taking counts only if a non-empty form is now worn and it differs from before in form
        // or in group; for example, before g/a and after g/a means nothing was taken.
        boolean took = afterForm != null && !afterForm.isEmpty() && afterGroup != null
                && (!afterForm.equals(beforeForm) || !afterGroup.equals(beforeGroup));
        if (!took) {
            callOff(sp, run, "DragonMineZ refused it at the burst");
            return;
        }
        String race = run.stack ? "stack" : ch.getRaceName() == null ? "" : ch.getRaceName();
        String asked = run.key;
        run.group = afterGroup;
        run.form = afterForm;
        // The key is rebuilt from the answered form, so taken marks that form's scene as seen, not
        // the one pressed for.
        run.key = race + "/" + afterGroup + "/" + afterForm;
        if (!silent) {
            // Stack forms are looked up without a race; the looked-up data is used only to pick
            // the aura sent with the new form.
            FormConfig.FormData f = run.stack ? ConfigManager.getStackForm(afterGroup, afterForm)
                    : ConfigManager.getForm(race, afterGroup, afterForm);
            UltraNetwork.aroundPlayer(sp, new SceneFormS2CPacket(sp.m_19879_(), race, afterGroup, afterForm,
                    TransformCutscenes.auraOf(ch, f)));
        }
        taken(sp, d, run, "asked for " + asked + ", answered with this form");
    }

    private static void taken(ServerPlayer sp, StatsData d, Run run, String how) {
        // With done set, the run stays in RUNS, and busy stays true, until its end tick, while
        // advance returns early on every tick.
        run.done = true;
        PlayerSwitches.sceneSeen(sp, run.key);
        // DragonMineZ' charge is cleared, so the hold does not go on after the taking.
        d.getStatus().setActionCharging(false);
        d.getResources().setActionCharge(0);
        sp.m_6210_();
        // Stats are sent to the player and to those tracking them, except in silent mode.
        if (!silent) NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(sp), sp);
        say("{}: form {} taken at tick {} ({} ticks after the press; {})",
                sp.m_36316_().getName(), run.key, sp.f_8924_.m_129921_(),
                sp.f_8924_.m_129921_() - run.start, how);
    }

    private static void callOff(ServerPlayer sp, Run run, String why) {
        // The run is removed first, so busy and pending turn false at once and the player can
        // press again in the same tick.
        RUNS.remove(sp.m_20148_());
        TransformCutscenes.endSafety(sp);
        if (!silent) UltraNetwork.aroundPlayer(sp, new SceneCancelS2CPacket(sp.m_19879_()));
        say("{}: the scene of {} is called off at tick {} ({})",
                sp.m_36316_().getName(), run.key, sp.f_8924_.m_129921_(), why);
    }

    /**
     * Another way has taken a form while a scene runs: the scene follows what was done, and is
     * called off if another form took its place.
     *
     * @return whether the form taken is the one the scene plays
     */
    public static boolean claims(ServerPlayer sp, String group, String form, boolean stack) {
        // Only a run of the same kind, stack or base, is affected; a base form taken during a
        // stack scene returns false and leaves the run alone.
        Run run = RUNS.get(sp.m_20148_());
        if (run == null || run.stack != stack) return false;
        if (run.group.equals(group) && run.form.equals(form)) {
            // A run already done is left as it is and still reports true, so further claims after
            // the burst change nothing.
            if (!run.done) {
                StatsData d = stats(sp);
                if (d != null) taken(sp, d, run, "taken by another way before the burst");
            }
            return true;
        }
        // A different form ends a scene still waiting for its burst; a scene already done plays on
        // to its end. false is returned either way.
        if (!run.done) callOff(sp, run, "another form was taken");
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // The server tick: advances every scene, and tells the players whether one press is on.
    // ---------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each run advances once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        int now = server.m_129921_();
        if (!RUNS.isEmpty()) {
            for (Map.Entry<UUID, Run> entry : new ArrayList<>(RUNS.entrySet())) {
                ServerPlayer sp = server.m_6846_().m_11259_(entry.getKey());
                Run run = entry.getValue();
                if (sp == null) {
                    // A UUID with no online player drops the run without callOff, so no cancel
                    // packet is sent and endSafety is not called.
                    RUNS.remove(entry.getKey());
                    continue;
                }
                advance(sp, run, now);
            }
        }
        // Every 20 ticks, each online player's one-press state is compared with what they were
        // last told.
        if (now % 20 == 0) {
            for (ServerPlayer sp : server.m_6846_().m_11314_()) tell(sp);
        }
    }

    /** Advances one scene to the given tick. */
    static void advance(ServerPlayer sp, Run run, int now) {
        // Ignores a Run that has been replaced or removed; advanceTo passes the stored run, so
        // there the check always holds.
        if (RUNS.get(sp.m_20148_()) != run) return;
        // Ticks outside the range from start up to but not including end drop the run without a
        // cancel packet. With start 1000 and end 1100, tick 1099 still advances and tick 1100
        // removes the run.
        if (now >= run.end || now < run.start) {
            RUNS.remove(sp.m_20148_());
            return;
        }
        // After the taking, only the end-tick removal above still applies.
        if (run.done) return;
        StatsData d = stats(sp);
        // Missing stats, or either check on the player failing, ends the scene with a cancel.
        if (d == null || !sp.m_6084_() || sp.m_213877_()) {
            callOff(sp, run, "the fighter is gone");
            return;
        }
        if (sp.m_21023_(MainEffects.STUN.get()) || d.getStatus().isStrikeLocked()) {
            callOff(sp, run, "the fighter was stunned");
            return;
        }
        if (sp.m_9236_().m_46472_() != run.world || sp.m_20182_().m_82557_(run.at) > 64) {
            callOff(sp, run, "the fighter was carried away");
            return;
        }
        // DragonMineZ' own charge is kept stopped while the scene plays.
        if (d.getStatus().isActionCharging() || d.getResources().getActionCharge() > 0) {
            d.getStatus().setActionCharging(false);
            d.getResources().setActionCharge(0);
        }
        // The burst runs on the first tick at or after run.burst, so a late tick or a jump through
        // advanceTo still takes the form exactly once.
        if (now >= run.burst) {
            burst(sp, d, run);
            return;
        }
        // Until the burst, the power release is raised as DragonMineZ' own charge would raise it.
        windUp(d, now - run.start);
    }

    /**
     * Raises the power release through DragonMineZ' own chargePowerRelease on every second tick
     * of the wind-up; if it cannot be reached, the power release stays where it was.
     */
    private static void windUp(StatsData d, int ticksAgo) {
        // ticksAgo counts ticks since the press, and only positive even values call through: 2, 4
        // and 6 do, while 0, 1 and 3 do not.
        if (ticksAgo <= 0 || ticksAgo % 2 != 0) return;
        if (!releaseLooked) {
            releaseLooked = true;
            try {
                Method m = TickHandler.class.getDeclaredMethod("chargePowerRelease",
                        StatsData.class, int.class, boolean.class);
                m.setAccessible(true);
                release = m;
            } catch (ReflectiveOperationException | RuntimeException e) {
                CysaTor.LOGGER.warn("[Scenes] DragonMineZ' power release could not be raised"
                        + " through a scene's wind-up ({}); it stays where it was.", e.toString());
            }
        }
        if (release == null) return;
        try {
            // The growing tick count and false are passed as chargePowerRelease's int and boolean
            // arguments.
            release.invoke(null, d, ticksAgo, false);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failed call clears release for good, because releaseLooked stays true and the
            // lookup is never tried again.
            release = null;
        }
    }

    /**
     * Advances the player's scene to the given tick, for tests that run at their own pace instead
     * of at the pace of the server clock.
     */
    public static void advanceTo(ServerPlayer sp, int til) {
        Run run = RUNS.get(sp.m_20148_());
        // advance removes the run if til is before its start or at or past its end, so a test that
        // jumps past the end skips the burst entirely.
        if (run != null) advance(sp, run, til);
    }

    /** The skip key: a form still pending is taken at once, as at its burst, and the scene ends on both sides. */
    public static void skip(ServerPlayer sp) {
        Run run = RUNS.get(sp.m_20148_());
        if (run != null && !run.done) advance(sp, run, run.burst);
        RUNS.remove(sp.m_20148_());
        TransformCutscenes.endSafety(sp);
        if (!silent) UltraNetwork.aroundPlayer(sp, new SceneCancelS2CPacket(sp.m_19879_()));
    }

    public static void forget(ServerPlayer sp) {
        // Unlike onLogout, this also ends the safety window.
        RUNS.remove(sp.m_20148_());
        TOLD.remove(sp.m_20148_());
        TransformCutscenes.endSafety(sp);
    }

    // ---------------------------------------------------------------------------------------
    // Whether one press is on, told to each player when it changes.
    // ---------------------------------------------------------------------------------------

    private static void tell(ServerPlayer sp) {
        // Silent mode neither sends nor stores, so a change made meanwhile is sent once it ends.
        if (silent) return;
        boolean on = allowed(sp);
        Boolean told = TOLD.get(sp.m_20148_());
        // A player with nothing told yet gets a packet only when one press is on. After that,
        // every change is sent: with nothing told and on false, no packet goes out but false is
        // stored.
        if (told == null ? on : told != on) {
            UltraNetwork.toPlayer(sp, new SceneModeS2CPacket(on));
        }
        // The state is stored only when it is new or has changed, so the next check compares
        // against what was last decided.
        if (told == null || told != on) TOLD.put(sp.m_20148_(), on);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the run and the told state, but does not end the safety window or send a
        // cancel packet.
        RUNS.remove(event.getEntity().m_20148_());
        TOLD.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both maps are cleared, so a later server in the same process starts empty; the cached
        // reflection and the trace flag are left as they were.
        RUNS.clear();
        TOLD.clear();
    }
}
