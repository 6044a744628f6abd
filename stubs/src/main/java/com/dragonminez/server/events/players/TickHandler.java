/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.events.players), which cannot be had here: the per-player server logic the add-on reaches: a character's maximum health, the first available form selected when none is, the ki charge and the action key's charge, action modes (forms, stack forms, the racial skill) and the Potara pair. */
package com.dragonminez.server.events.players;

import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.events.players.actionmode.FormModeHandler;
import com.dragonminez.server.events.players.actionmode.RacialModeHandler;
import com.dragonminez.server.events.players.actionmode.StackFormModeHandler;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;

public class TickHandler {
    private static final Map<String, IActionModeHandler> ACTION_MODE_HANDLERS = new LinkedHashMap<>();

    static {
        ACTION_MODE_HANDLERS.put(ActionMode.FORM.name(), new FormModeHandler());
        ACTION_MODE_HANDLERS.put(ActionMode.STACK.name(), new StackFormModeHandler());
        ACTION_MODE_HANDLERS.put(ActionMode.RACIAL.name(), new RacialModeHandler());
    }

    /** A player's server tick: the maximum health follows the stats; while ki is charged the release and the ki rise; while the action key is held (ActionKeyC2S) and the action can be charged, the charge
     *  rises by 5; at 100 the action is performed (the selected form is taken) and the charge ends. */
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            // A character's maximum health follows its stats (and forms).
            data.followMaxHealth();
            // A fighter with a form to take and none selected has the first available one selected, and its client told.
            if (data.getCharacter().getSelectedFormGroup().isEmpty()) {
                TransformationsHelper.ensureSelectedFormDefault(data);
                if (!data.getCharacter().getSelectedFormGroup().isEmpty())
                    com.dragonminez.common.network.NetworkHandler.sendToTrackingEntityAndSelf(new com.dragonminez.common.network.S2C.StatsSyncS2C(player), player);
            }
            // While ki is charged (KiChargeC2S) the release rises and the ki fills by a tenth of its maximum, and the clients are told.
            if (data.getStatus().isChargingKi()) {
                chargePowerRelease(data, 1, false);
                data.getResources().setCurrentEnergy(Math.min(data.getMaxEnergy(), data.getResources().getCurrentEnergy() + data.getMaxEnergy() * 0.1f));
                com.dragonminez.common.network.NetworkHandler.sendToTrackingEntityAndSelf(new com.dragonminez.common.network.S2C.StatsSyncS2C(player), player);
            }
            if (!data.getStatus().isActionCharging() || !canChargeSelectedAction(player, data)) return;
            int charge = data.getResources().getActionCharge() + 5;
            if (charge < 100) {
                data.getResources().setActionCharge(charge);
                return;
            }
            data.getResources().setActionCharge(0);
            data.getStatus().setActionCharging(false);
            performAction(player, data, data.getStatus().getSelectedAction());
        });
    }

    /** Runs the action key's work for the mode (nothing for a mode without a handler). */
    private static void performAction(ServerPlayer player, StatsData data, ActionMode mode) {
        IActionModeHandler handler = ACTION_MODE_HANDLERS.get(mode.name());
        if (handler != null) handler.performAction(player, data);
    }

    /** Charging the action does something: a next form (or stack form) is there to take. */
    public static boolean canChargeSelectedAction(ServerPlayer player, StatsData data) {
        ActionMode mode = data.getStatus().getSelectedAction();
        if (mode == ActionMode.FORM) return TransformationsHelper.getNextAvailableForm(data) != null;
        if (mode == ActionMode.STACK) return TransformationsHelper.getNextAvailableStackForm(data) != null;
        return true;
    }

    /** Charging raises the power release by 5 (up to the release limit) every call. */
    private static void chargePowerRelease(StatsData data, int ticks, boolean fast) {
        int release = data.getResources().getPowerRelease();
        int limit = data.getResources().getReleaseLimit();
        if (release < limit) data.getResources().setPowerRelease(Math.min(limit, release + (fast ? 10 : 5)));
    }

    /** The left earring that pairs with a right one; null for anything else. */
    private static Item pothalaLeftCounterpart(Item right) {
        return MainItems.POTHALA_RIGHT.isPresent() && right == MainItems.POTHALA_RIGHT.get() ? MainItems.POTHALA_LEFT.get() : null;
    }

    /** Each tick's drains of the active form (ki, stamina, the SSJ4 tail rule); the tail is asked, nothing is drained here. */
    private static void handleActiveFormDrains(ServerPlayer player, StatsData data) { data.getCharacter().isHasSaiyanTail(); }
}
