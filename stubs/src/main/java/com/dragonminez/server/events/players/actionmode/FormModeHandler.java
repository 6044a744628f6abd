/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.events.players.actionmode), which cannot be had here: the action key in form mode: takes the next unlocked form (FormChange events are posted, cancelable) when one of its trigger item costs is carried
   (creative passes), uses up that cost's items, and syncs the stats. */
package com.dragonminez.server.events.players.actionmode;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.config.FormConfig.FormData.TriggerItemCost;
import com.dragonminez.common.util.TransformationItemCostHelper;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.events.players.IActionModeHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

public class FormModeHandler implements IActionModeHandler {
    @Override
    public void performAction(ServerPlayer player, StatsData data) {
        Character c = data.getCharacter();
        FormConfig.FormData next = TransformationsHelper.getNextAvailableForm(data);
        if (next == null) return;
        // A base form asks a tenth of its drains times the maximum of ki, stamina and health.
        int ki = next.getEnergyDrain() == null ? 0 : (int) (data.getMaxEnergy() * 0.1 * next.getEnergyDrain());
        int st = next.getStaminaDrain() == null ? 0 : (int) (data.getMaxStamina() * 0.1 * next.getStaminaDrain());
        int hp = (int) (data.getMaxHealth() * 0.1 * next.getHealthDrain());
        String lacking = data.getResources().getCurrentEnergy() < ki ? "no_ki" : data.getResources().getCurrentStamina() < st ? "no_stamina"
                : player.m_21223_() < hp ? "no_health" : null;
        if (lacking != null) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237110_("message.dragonminez.form." + lacking,
                    lacking.equals("no_ki") ? ki : lacking.equals("no_stamina") ? st : hp), true);
            return;
        }
        TriggerItemCost cost = next.hasTriggerItemCosts() ? TransformationItemCostHelper.payableCost(player, next) : null;
        if (next.hasTriggerItemCosts() && cost == null) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.dragonminez.form.no_trigger_item"), true);
            return;
        }
        String group = TransformationsHelper.getTransformTargetGroup(data);
        DMZEvent.FormChangeEvent event = new DMZEvent.FormChangeEvent(player, c.getActiveFormGroup(), c.getActiveForm(), group, next.getName());
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        c.setActiveForm(group, next.getName());
        TransformationItemCostHelper.consume(player, cost);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }
}
