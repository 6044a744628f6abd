/*
 * Filters skill purchase, upgrade and toggle packets on the server before the handler body named
 * lambda$handle$0 acts on them. The head injection first repairs form skills, then applies a chain
 * of rejections in order: genome groups, god forms for angels without god ki, god ki enhancement
 * when not purchasable, forced spirit fission and true ultra instinct prerequisites, stack-skill
 * purchases, and evil-only Rose upgrades. Every rejection sends the player a reason, resyncs their
 * stats and cancels the handler. The tail injection adds feedback only when the handler ran to
 * completion.
 */
package com.cysator.dmz.mixin;

import com.cysator.divine.GodChamber;
import com.cysator.form.FormLocks;
import com.cysator.form.FormSkillRepair;
import com.cysator.form.SparkingServerConfig;
import com.cysator.form.StackSkillPurchase;
import com.cysator.form.TrueUltraInstinct;
import com.cysator.genome.GenomeSources;
import com.cysator.moro.ForcedSpiritFission;
import com.cysator.race.AngelRace;
import com.dragonminez.common.alignment.AlignmentBand;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = UpdateSkillC2S.class, remap = false)
public abstract class SkillPurchaseGateMixin {

    /**
     * Shadowed from the packet so the gates can see which skill and which action were requested.
     */
    @Shadow @Final private String skillName;
    @Shadow @Final private UpdateSkillC2S.SkillAction action;

    @Inject(method = "lambda$handle$0", at = @At("HEAD"), cancellable = true, remap = false)
    private void cysator$gateRosePurchase(ServerPlayer player, StatsData data, CallbackInfo ci) {
        // Runs before any gate, so every check below sees the repaired form skill data, including
        // on toggles.
        FormSkillRepair.ensure(player, data);
        boolean purchase = action == UpdateSkillC2S.SkillAction.PURCHASE
                || action == UpdateSkillC2S.SkillAction.UPGRADE;
        // Genome groups are blocked for both purchase and upgrade, so they can never be bought
        // through this packet.
        if (purchase && GenomeSources.isGenomeGroup(skillName)) {
            player.m_213846_(Component.m_237115_("message.cysator.genome.not_for_sale"));
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            ci.cancel();
            return;
        }

        // Only the first purchase is gated here; an upgrade of godforms passes this check.
        if (action == UpdateSkillC2S.SkillAction.PURCHASE
                && "godforms".equalsIgnoreCase(skillName)
                && AngelRace.is(data) && !GodChamber.hasGodKi(data)) {
            player.m_213846_(Component.m_237115_("message.cysator.angel.godforms_need_god_ki"));
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            ci.cancel();
            return;
        }

        if (action == UpdateSkillC2S.SkillAction.PURCHASE
                && "godkienhancement".equalsIgnoreCase(skillName)
                && !SparkingServerConfig.godKiPurchasable()) {
            player.m_213846_(Component.m_237115_("message.cysator.god_ki.chamber_only"));
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            ci.cancel();
            return;
        }

        // whyNot returns null when the purchase is allowed; any non-null component is both the
        // refusal and the message text.
        if (action == UpdateSkillC2S.SkillAction.PURCHASE
                && "forcedspiritfission".equalsIgnoreCase(skillName)) {
            Component why = ForcedSpiritFission.whyNot(data);
            if (why != null) {
                player.m_213846_(why);
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
                ci.cancel();
                return;
            }
        }

        boolean buy = action == UpdateSkillC2S.SkillAction.PURCHASE
                || action == UpdateSkillC2S.SkillAction.UPGRADE;
        // Unlike the checks above this covers upgrades too, and only runs while the stored
        // trueultrainstinct level is at least 0.
        if (buy && "trueultrainstinct".equalsIgnoreCase(skillName)
                && data.getSkills().getSkillLevel("trueultrainstinct") >= 0) {
            Component why = TrueUltraInstinct.whyNot(player, data);
            if (why != null) {
                player.m_213846_(why);
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
                ci.cancel();
                return;
            }
        }

        // A true return means StackSkillPurchase took over the purchase itself, so the original
        // handler is cancelled without a resync from here.
        if (action == UpdateSkillC2S.SkillAction.PURCHASE
                && StackSkillPurchase.handle(player, data, skillName)) {
            ci.cancel();
            return;
        }

        // Toggles and plain purchases that passed every gate above continue to the original
        // handler unchanged.
        if (action == UpdateSkillC2S.SkillAction.TOGGLE) return;
        if (action != UpdateSkillC2S.SkillAction.UPGRADE) return;

        Component reason = null;
        if ("evildivineforms".equalsIgnoreCase(skillName)) {
            int alignment = data.getResources().getAlignment();
            // Only an upgrade of the Rose group is held to the EVIL band, matching the band test
            // BlackRoseEvents uses on each tick.
            if (AlignmentBand.fromValue(alignment) != AlignmentBand.EVIL) {
                reason = Component.m_237110_("message.cysator.rose.evil_required", alignment);
            }
        }
        if (reason != null) {
            player.m_213846_(reason);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            ci.cancel();
        }
    }

    /* Chat feedback after a buy or upgrade. Runs at the TAIL of lambda$handle$0,
       so it is skipped when the purchase was cancelled above. */
    @Inject(method = "lambda$handle$0", at = @At("TAIL"), require = 0, remap = false)
    private void cysator$explainHeldBackForms(ServerPlayer player, StatsData data, CallbackInfo ci) {
        // Toggles get no feedback; only purchases and upgrades that reached the end of the handler
        // are reported.
        if (action == UpdateSkillC2S.SkillAction.PURCHASE
                || action == UpdateSkillC2S.SkillAction.UPGRADE) {
            FormLocks.afterPurchase(player, data, skillName);
        }
    }
}
