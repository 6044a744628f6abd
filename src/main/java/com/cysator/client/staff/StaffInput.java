/*
 * Turns key input into staff actions while the staff is held. Registration on the mod bus adds
 * RING. Each client tick at the END phase, presses of RING open the ring at once. A press begun
 * through pressed() is then followed tick by tick across the static press state until it turns
 * into a hold, a tap or a cancel. The ring screen reports choices back through chosen(). Page
 * openings leave a focus in pendingFocus for the page to collect once through takeFocus().
 */
package com.cysator.client.staff;

import com.cysator.net.StaffView;
import com.cysator.sound.UltraSounds;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client input for the staff.
 *
 * <p>The ring key opens the ring screen while the staff is held. A press of
 * the use key is tracked separately: held long enough it opens the ring, a
 * short tap repeats the last action, and a crouched tap opens the staff
 * page.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class StaffInput {

    /** The ring key, active only in game. */
    public static final KeyMapping RING = new KeyMapping("key.cysator.staff_ring",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(), "key.categories.cysator");

    /** How long the key has to be down before it reads as a hold, in ticks. */
    private static final int HOLD_TICKS = 5;

    /**
     * True from pressed() until the press resolves or is cancelled; while set, a second pressed()
     * call is ignored.
     */
    private static boolean pressing;

    /**
     * Ticks the tracked key has been seen down since the press began, reset to 0 by pressed().
     */
    private static int heldFor;

    /** Id of the entity looked at when the press started, or 0. */
    private static long target;

    /** Whether the player was crouching when the press started. */
    private static boolean crouched;

    /** The page to focus once the staff page opens, read once. */
    private static String pendingFocus = "";

    private StaffInput() {}

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Keys {

        private Keys() {}

        @SubscribeEvent
        public static void registerStaffKeys(final RegisterKeyMappingsEvent event) {
            event.register(RING);
        }
    }

    /**
     * Starts tracking a press: records the looked-at entity and whether the
     * player is crouching.
     */
    public static void pressed() {
        final Minecraft mc = Minecraft.m_91087_();
        // A press is only tracked when none is in progress, the first field is set and no screen
        // is open, so a press never starts over an open screen.
        if (pressing || mc.f_91074_ == null || mc.f_91080_ != null) return;
        pressing = true;
        heldFor = 0;
        // Target and crouch are captured once at the start, so turning or standing up mid-press
        // does not change which entity or branch the press uses.
        target = lookedAt(mc);
        crouched = mc.f_91074_.m_6144_();
    }

    /** Returns the entity id of whatever is looked at, or {@code 0} for nothing. */
    private static long lookedAt(final Minecraft mc) {
        // A direct entity hit wins; the second field is only consulted when the hit result is not
        // an entity hit.
        if (mc.f_91077_ instanceof final EntityHitResult hit) {
            return hit.m_82443_().m_19879_();
        }
        final Entity aimed = mc.f_91076_;
        return aimed == null ? 0L : aimed.m_19879_();
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        final Minecraft mc = Minecraft.m_91087_();
        // Only the END phase runs, so each tick counts once toward HOLD_TICKS.
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null) return;

        // The ring key only opens the ring while the staff is held and no screen is open.
        final boolean holding = StaffClient.holding(mc.f_91074_);
        // Loops until RING's call returns false, so its queued results are used up even when the
        // staff isn't held or a screen is open, and none carry over to a later tick.
        while (RING.m_90859_()) {
            if (holding && mc.f_91080_ == null) openRing(mc, RING.getKey().m_84873_(), lookedAt(mc));
        }

        // The ring key above is handled before this check so it works even when no tracked press
        // exists.
        if (!pressing) return;
        // Putting the staff away or any screen opening cancels the press silently, with no tap or
        // hold action.
        if (!holding || mc.f_91080_ != null) {
            pressing = false;
            return;
        }

        // Still down: with HOLD_TICKS at 5, the fifth ticked END with heldFor reaching 5 opens the
        // ring with release key -1 and the target captured at press start. A crouched press never
        // opens the ring however long it is held, and falls through to the page on release.
        if (mc.f_91066_.f_92095_.m_90857_()) {
            heldFor++;
            if (heldFor >= HOLD_TICKS && !crouched) {
                pressing = false;
                openRing(mc, -1, target);
            }
            return;
        }

        // Released: the press ends here whatever its length, so a crouched hold of any length also
        // opens the page.
        pressing = false;
        // Released before the hold: a crouched tap opens the staff page, a plain one repeats.
        if (crouched) openPage(""); else again(target);
    }

    /**
     * Plays the ring sound, swaps to the ring screen and asks for fresh state, so the screen can
     * draw before the state reply arrives. releaseKey is -1 from the hold path and the ring key's
     * value from the ring key path.
     */
    private static void openRing(final Minecraft mc, final int releaseKey, final long aimedAt) {
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(UltraSounds.STAFF_RING.get(), 1.0F, 0.5F));
        mc.m_91152_(new StaffRingScreen(releaseKey, aimedAt));
        StaffClient.ask("state", "", 0L);
    }

    /**
     * Asks for the staff page to open.
     *
     * @param focus the page to land on, or empty for none
     */
    public static void openPage(final String focus) {
        // Null is stored as empty, so takeFocus never returns null.
        pendingFocus = focus == null ? "" : focus;
        StaffClient.ask("open", "", 0L);
    }

    /** Returns the pending page focus and clears it. */
    public static String takeFocus() {
        // Read-and-clear means the focus applies to one page opening only; a second call returns
        // empty.
        final String focus = pendingFocus;
        pendingFocus = "";
        return focus;
    }

    /** Whether the choice for this action is made on its page rather than from the ring. */
    public static boolean choosesOnPage(final String id) {
        // Unknown or null ids return false, so those actions can be asked straight from the ring.
        return "insight".equals(id) || "passage".equals(id)
                || "word".equals(id) || "restoration".equals(id);
    }

    /**
     * Answer one ring choice: ask straight away when it is unlocked and
     * needs no page, otherwise open the page it names.
     */
    public static void chosen(final int index, final long aimedAt) {
        final StaffView view = StaffClient.view();
        // Index -1 is the ring's own page entry and opens the page with no focus, before any state
        // check.
        if (index == -1) {
            openPage("");
        } else if (view == null || index < 0 || index >= view.rows().size()) {
            // No state yet or the index is out of range: nothing to do.
        } else {
            final StaffView.Row row = view.rows().get(index);
            // A locked row also opens its page, with the page focused on that row's id, rather
            // than asking for an action that cannot run.
            if (!row.unlocked() || choosesOnPage(row.id())) {
                openPage(row.id());
            } else {
                // Only stillness takes the aimed-at target.
                StaffClient.ask(row.id(), "", "stillness".equals(row.id()) ? aimedAt : 0L);
            }
        }
    }

    /**
     * Repeats the last action where that can be done without its page;
     * otherwise opens the page of the last action.
     */
    private static void again(final long aimedAt) {
        // An empty last action, or word or restoration, always opens the page. Insight repeats
        // only with a remembered key, and passage only with a key starting with "mark:" or equal
        // to "sanctuary". For example, passage with key "mark:2" repeats, while passage with an
        // empty key opens the passage page.
        final String action = StaffClient.lastAction();
        final String key = StaffClient.lastKey();
        if (action.isEmpty() || "word".equals(action) || "restoration".equals(action)
                || ("insight".equals(action) && key.isEmpty())
                || ("passage".equals(action) && !key.startsWith("mark:") && !"sanctuary".equals(key))) {
            openPage(action);
        } else {
            // Repeating insight while watching ends the sight.
            if ("insight".equals(action) && StaffSightClient.watching()) {
                StaffClient.ask("insight", "end", 0L);
                return;
            }
            // As in chosen, only stillness sends the aimed-at entity id; all other actions send 0.
            StaffClient.ask(action, key, "stillness".equals(action) ? aimedAt : 0L);
        }
    }
}
