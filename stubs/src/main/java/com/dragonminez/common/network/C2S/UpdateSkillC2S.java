/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: the client buys, upgrades or toggles a skill; the server pays the TP price and syncs the stats. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skills;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class UpdateSkillC2S {
    public enum SkillAction { PURCHASE, UPGRADE, TOGGLE }

    private final String skillName;
    private final SkillAction action;

    public UpdateSkillC2S(String skillName, SkillAction action) { this.skillName = skillName; this.action = action; }
    public UpdateSkillC2S(FriendlyByteBuf buf) { this.skillName = buf.m_130277_(); this.action = buf.m_130066_(SkillAction.class); }

    public void encode(FriendlyByteBuf buf) { buf.m_130070_(skillName); buf.m_130068_(action); }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> apply(player, data));
        });
        ctx.setPacketHandled(true);
    }

    private void apply(ServerPlayer player, StatsData data) {
        Skills skills = data.getSkills();
        switch (action) {
            case TOGGLE -> skills.setSkillActive(skillName, !skills.isSkillActive(skillName));
            case PURCHASE, UPGRADE -> {
                int level = skills.getSkillLevel(skillName);
                if (action == SkillAction.PURCHASE && level > 0) return;
                List<Integer> prices = prices(data);
                if (prices == null || level >= prices.size()) return;
                int price = prices.get(level);
                if (data.getResources().getTrainingPoints() < price) return;
                data.getResources().removeTrainingPoints(price);
                skills.setSkillLevel(skillName, level + 1);
                if (skills.getMaxSkillLevel(skillName) < prices.size()) skills.getSkill(skillName).setMaxLevel(prices.size());
            }
        }
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }

    /** The TP price per level: the skill's, else the race's form-skill prices. */
    private List<Integer> prices(StatsData data) {
        SkillsConfig.SkillCosts costs = ConfigManager.getSkillsConfig().getSkillCosts(skillName);
        if (costs != null && ConfigManager.getSkillsConfig().isSkillAllowedForRace(skillName, data.getCharacter().getRaceName())) return costs.getCosts();
        var race = ConfigManager.getRaceCharacter(data.getCharacter().getRaceName());
        Integer[] form = race == null ? null : race.getFormSkillTpCosts(skillName);
        return form == null ? null : List.of(form);
    }
}
