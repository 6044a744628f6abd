/*
 * Swaps divine forms on Saiyan players by alignment: evil players cannot use god forms and get the
 * matching Rose form selected instead, and non-evil players lose any Rose form. On every
 * INTERVAL-th value of f_19797_, onPlayerTick reads the race, alignment band, Rose skill level and
 * the selected and active form pairs, and hands them to the pure decide function. It then applies
 * the Decision: it ends the active form, rewrites the selection, resyncs stats to the player and
 * trackers, and shows a message keyed on the outcome.
 */
package com.cysator.dmz;

import com.cysator.CysaTor;
import com.cysator.form.NoeaCompat;
import com.dragonminez.common.alignment.AlignmentBand;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class BlackRoseEvents {

    /**
     * Divisor applied to f_19797_, so the check runs on one server tick in ten per player.
     */
    private static final int INTERVAL = 10;

    static final String ROSE_GROUP = "evildivineforms";

    static final String GOD_GROUP = "godforms";

    /**
     * Indexed by Rose skill level minus one, so level 1 maps to index 0 and level 4 to index 3.
     */
    static final String[] ROSE_BY_LEVEL = {
            "supersaiyanrose", "supersaiyanroseevolved", "supersaiyanrose3", "supersaiyanrosefullpower"};

    private BlackRoseEvents() {}

    /**
     * An empty selectGroup means the selection should be cleared and reset to the default, while
     * null means the selection is left alone.
     */
    public record Decision(boolean endActive, String selectGroup, String selectForm, boolean roseInstead) {
        public boolean acts() { return endActive || selectGroup != null; }
    }

    /**
     * Pure and side-effect free. Example: evil, roseLevel 2, selected
     * godforms/supersaiyanblueevolved, nothing active gives Decision(false, ROSE_GROUP,
     * "supersaiyanroseevolved", true).
     */
    public static Decision decide(boolean evil, int roseLevel,
                                  String selG, String selF, String actG, String actF) {
        boolean selRose = ROSE_GROUP.equalsIgnoreCase(selG) && isRose(selF);
        boolean actRose = ROSE_GROUP.equalsIgnoreCase(actG) && isRose(actF);
        boolean selGod  = GOD_GROUP.equalsIgnoreCase(selG)  && isGod(selF);
        boolean actGod  = GOD_GROUP.equalsIgnoreCase(actG)  && isGod(actF);

        // A non-evil player keeps god forms but loses Rose: an active Rose form is ended and a
        // selected one is cleared.
        if (!evil) {
            if (!selRose && !actRose) return new Decision(false, null, null, false);
            return new Decision(actRose, selRose ? "" : null, selRose ? "" : null, false);
        }
        // An evil player without the Rose skill is treated like a non-evil one for any Rose form
        // already held.
        if (roseLevel < 1 && (selRose || actRose)) {
            return new Decision(actRose, selRose ? "" : null, selRose ? "" : null, false);
        }
        if (!selGod && !actGod) return new Decision(false, null, null, false);
        String godName = selGod ? selF : actF;
        // With roseLevel 0 this is null, so the god selection is cleared to "" rather than
        // swapped, and roseInstead stays false.
        String rose = roseFor(godName, roseLevel);
        return new Decision(actGod, rose == null ? "" : ROSE_GROUP, rose == null ? "" : rose, rose != null);
    }

    static String roseFor(String godForm, int roseLevel) {
        String g = godForm == null ? "" : godForm.toLowerCase(Locale.ROOT);
        // Example: "supersaiyanblueperfected" needs 4, so roseLevel 3 gives min(4,3)=3 and
        // "supersaiyanrose3", while plain "supersaiyangod" needs 1 and always maps to the first
        // Rose form.
        int need = g.equals("supersaiyanblueperfected") ? 4 : (g.equals("supersaiyanblueevolved") ? 2 : 1);
        int use = Math.min(need, roseLevel);
        return use >= 1 ? ROSE_BY_LEVEL[use - 1] : null;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (NoeaCompat.skip(ROSE_GROUP)) return;
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // The cheap gates come first so the capability lookup is skipped on most ticks.
        if (player.f_19797_ % INTERVAL != 0) return;

        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null) return;
            com.dragonminez.common.stats.character.Character c = stats.getCharacter();
            String race = c.getRace();
            // Accepts the bare id "saiyan" or any namespaced id ending in ":saiyan".
            if (race == null || (!"saiyan".equals(race) && !race.endsWith(":saiyan"))) return;

            int alignment = stats.getResources().getAlignment();
            boolean evil = AlignmentBand.fromValue(alignment) == AlignmentBand.EVIL;
            int roseLevel = stats.getSkills().getSkillLevel(ROSE_GROUP);

            Decision d = decide(evil, roseLevel,
                    c.getSelectedFormGroup(), c.getSelectedForm(),
                    c.getActiveFormGroup(), c.getActiveForm());
            if (!d.acts()) return;

            // The active form is ended before the selection is rewritten, so the cleared form is
            // the one that was active.
            if (d.endActive()) c.clearActiveForm(player);
            if (d.selectGroup() != null) {
                c.setSelectedFormGroup(d.selectGroup());
                c.setSelectedForm(d.selectForm());
                // An empty group came from decide as a "clear" signal, so the default selection is
                // restored here.
                if (d.selectGroup().isEmpty()) TransformationsHelper.ensureSelectedFormDefault(stats);
            }
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);

            // Evil with a swap gives rose_instead, evil without a swap gives good_required, and
            // non-evil gives evil_required; the alignment value is passed as the message argument.
            String key = evil
                    ? (d.roseInstead() ? "message.cysator.blue.rose_instead" : "message.cysator.blue.good_required")
                    : "message.cysator.rose.evil_required";
            player.m_5661_(Component.m_237110_(key, alignment), true);
        } catch (Throwable t) {
            CysaTor.LOGGER.debug("[Rose] Form check skipped: {}", t.toString());
        }
    }

    static boolean isRose(String form) {
        // The prefix matches every entry of ROSE_BY_LEVEL, whatever its case.
        return form != null && form.toLowerCase(Locale.ROOT).startsWith("supersaiyanrose");
    }

    static boolean isGod(String form) {
        String f = form == null ? "" : form.toLowerCase(Locale.ROOT);
        // Matches "supersaiyangod" exactly, plus any Blue variant by prefix.
        return f.equals("supersaiyangod") || f.startsWith("supersaiyanblue");
    }
}
