/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.events.players.actionmode), which cannot be had here: the action key in form mode: takes the next unlocked form (FormChange events are posted, cancelable) and syncs the stats. */
package com.dragonminez.server.events.players.actionmode;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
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
        String group = TransformationsHelper.getTransformTargetGroup(data);
        DMZEvent.FormChangeEvent event = new DMZEvent.FormChangeEvent(player, c.getActiveFormGroup(), c.getActiveForm(), group, next.getName());
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        c.setActiveForm(group, next.getName());
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }
}
