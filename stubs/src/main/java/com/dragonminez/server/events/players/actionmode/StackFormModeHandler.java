/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.events.players.actionmode), which cannot be had here: the action key in stackform mode: takes the next unlocked stackform (FormChange events are posted, cancelable) and syncs the stats. */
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

public class StackFormModeHandler implements IActionModeHandler {
    @Override
    public void performAction(ServerPlayer player, StatsData data) {
        Character c = data.getCharacter();
        FormConfig.FormData next = TransformationsHelper.getNextAvailableStackForm(data);
        if (next == null) return;
        String group = c.getSelectedStackFormGroup().isEmpty() ? c.getActiveStackFormGroup() : c.getSelectedStackFormGroup();
        DMZEvent.StackFormChangeEvent event = new DMZEvent.StackFormChangeEvent(player, c.getActiveStackFormGroup(), c.getActiveStackForm(), group, next.getName(), true);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        c.setActiveStackForm(group, next.getName());
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }
}
